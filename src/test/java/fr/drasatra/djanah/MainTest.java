package fr.drasatra.djanah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import fr.drasatra.engine.Engine;

import org.fenvavia.imsdroid.Fragments.HeadlessRuntimePermissionFragment;
import org.fenvavia.imsdroid.Screens.ScreenLogin;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.tinyWRAP.FarEnd;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.List;

/** The start: Main, the engine behind the splash screen, then the screen the state calls for. */
@RunWith(AppRunner.class)
public class MainTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void launcherWithNoAccountShowsLoginFormInsideMain() {
        final Main main = app.launch();
        final ScreenLogin login = app.awaitScreen(ScreenLogin.class);

        // The top activity stays Main, and the engine holds this same Main as its main activity.
        assertSame(main, app.top());
        assertSame(main, Engine.getInstance().getMainActivity());
        assertTrue(Engine.getInstance().isStarted());
        final LinearLayout principal = main.findViewById(R.id.main_linearLayout_principal);
        // The login screen's decor view is the first child of Main's principal layout, so the form
        // is embedded there.
        assertSame(login.getWindow().getDecorView(), principal.getChildAt(0));
        assertEquals(View.VISIBLE, login.findViewById(R.id.view_login_v3_c_input_login).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.view_login_v3_c_signin_btn).getVisibility());
    }

    @Test
    public void startAsksForThePermissionsAndAGrantLoadsTheContacts() {
        final Main main = app.launch();
        // The permission request is looked up among app.outside by its action; await hands back
        // the first match once one exists.
        final Intent ask = app.await(() -> app.outside.stream()
                .filter(i -> "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())).findFirst().orElse(null));
        final List<String> asked = Arrays.asList(ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        // containsAll is used, so extra permissions in the request do not fail the test; the
        // message prints what was asked.
        assertTrue(asked.toString(), asked.containsAll(Arrays.asList(Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)));

        // the user allows the contacts
        shadowOf(app.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The grant is made on the shadow application before the callback, so the app's permission
        // state matches the GRANTED result handed to Main. Only READ_CONTACTS is answered.
        main.onRequestPermissionsResult(HeadlessRuntimePermissionFragment.PERMISSION_MULTIPLE,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});

        // The grant is remembered in the configuration. The contact service's readiness is
        // awaited, not asserted, since loading may finish later.
        assertTrue(Engine.getInstance().getConfigurationService().getBoolean("READ_CONTACTS_PERMISSION", false));
        app.await(() -> Engine.getInstance().getContactService().isReady());
    }

    @Test
    public void linkOfAnotherAppStartsTheAppAndPlacesTheCall() {
        app.signIn("alice", "Alice2024pw");
        app.reboot();

        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not from an activity.
        app.app().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("djanah://num=33100002")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        app.await(() -> FarEnd.getCallUri() != null);
        assertTrue(FarEnd.getCallUri(), FarEnd.getCallUri().contains("33100002"));
    }

    @Test
    public void loginLinkOfAnotherAppSignsInFromTheLoginForm() {
        app.launch();
        app.awaitScreen(ScreenLogin.class);

        app.app().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("djanah://login=bob&passwd=Bobby2024pw")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        // The exact registered URI shows that bob's credentials from the link were used.
        app.await(() -> "sip:33100002@sip.service.example".equals(FarEnd.getRegisteredUri()));
    }

    @Test
    public void exitLinkOfAnotherAppEndsTheApp() {
        app.signIn("alice", "Alice2024pw");
        final NgnEngine engine = Engine.getInstance();

        // The exit link must leave no Main and no registration, and the engine captured at sign-in
        // must report that it has stopped.
        app.app().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("djanah://exit=1")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        app.await(() -> app.main() == null && FarEnd.getRegisteredUri() == null);
        assertFalse(engine.isStarted());
    }
}
