/*
 * Covers sign-in from ScreenLogin. A good password registers the provisioned SIP URI with FarEnd
 * and opens the dialer tab. A wrong password shows its toast and keeps the form, and an empty one
 * starts no connection and leaves remember-me unset. With remember-me on, a new start after a
 * reboot signs in by itself and returns to the last tab. The privacy-policy link goes out as a
 * browser intent.
 */
package org.fenvavia.imsdroid.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import fr.drasatra.djanah.AppRule;
import fr.drasatra.djanah.AppRunner;
import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;

import org.fenvavia.tinyWRAP.FarEnd;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** The sign-in form: the provisioning request, SIP registration, its failures, remember me. */
@RunWith(AppRunner.class)
public class ScreenLoginTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void signInRegistersTheProvisionedAccountAndShowsTheDialer() {
        assertSame(ScreenTabDialer.class, app.signIn("alice", "Alice2024pw").getClass());

        // The registered URI carries the provisioned number, not the login name "alice".
        assertEquals("sip:33100001@sip.service.example", FarEnd.getRegisteredUri());
    }

    @Test
    public void wrongPasswordShowsItsMessageAndTheFormAgain() {
        app.launch();
        final ScreenLogin login = app.awaitScreen(ScreenLogin.class);
        type(login, "alice", "wrong-pw");

        app.await(() -> login.getString(R.string.view_connection_ident_error_incorrect_password).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(login.findViewById(R.id.view_login_v3_c_signin_btn));
        // With no connecting progress bar shown, no attempt is still running.
        assertNull(login.findViewById(R.id.progressBar_connecting));
        assertSame(login, app.screen());
    }

    @Test
    public void emptyPasswordIsRefused() {
        app.launch();
        final ScreenLogin login = app.awaitScreen(ScreenLogin.class);
        type(login, "alice", "");
        // Idling lets any pending sign-in work run before checking that nothing started.
        app.idle();

        assertNull(login.findViewById(R.id.progressBar_connecting));
        assertFalse(Engine.getInstance().getConfigurationService().getBoolean("IDENTITY_REMEMBER_ME.", false));
    }

    @Test
    public void rememberMeSignsInByItselfAtTheNextStartOnTheLastTab() {
        ((Activity) app.signIn("alice", "Alice2024pw")).findViewById(R.id.history_icon_container).performClick();
        app.awaitScreen(ScreenTabHistorySync.class);
        app.reboot();
        // FarEnd.reset drops the registration from the first sign-in, so the URI checked below
        // must come from the new start.
        FarEnd.reset();

        app.launch();

        app.awaitScreen(ScreenTabHistorySync.class);
        assertEquals("sip:33100001@sip.service.example", FarEnd.getRegisteredUri());
    }

    @Test
    public void privacyPolicyLinkOpensThePageInTheBrowser() {
        app.launch();
        final ScreenLogin login = app.awaitScreen(ScreenLogin.class);

        login.findViewById(R.id.view_login_v3_signin_privacy_policy).performClick();
        app.idle();

        // The last intent the app sent outside must be the browser view.
        final Intent browser = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(login.getString(R.string.privacy_policy_url), browser.getDataString());
    }

    /**
     * Fills both fields and clicks sign-in. Callers then wait for the result themselves.
     */
    private static void type(ScreenLogin login, String name, String password) {
        ((EditText) login.findViewById(R.id.view_login_v3_c_input_login)).setText(name);
        ((EditText) login.findViewById(R.id.view_login_v3_c_input_password)).setText(password);
        login.findViewById(R.id.view_login_v3_c_signin_btn).performClick();
    }
}
