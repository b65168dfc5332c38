/*
 * Drives the lost-password form as a user would: from the sign-in screen's link, it fills the
 * login and email fields and taps send. The first test checks that the send button follows the
 * email's validity. It then checks that a valid login and email pair adds one mail to the
 * account's ServiceStandIn mailbox and returns to sign-in with a toast. The second checks that an
 * unknown login leaves the form up, shows an error toast and keeps the button usable.
 */
package org.fenvavia.imsdroid.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import fr.drasatra.djanah.AppRule;
import fr.drasatra.djanah.AppRunner;
import fr.drasatra.djanah.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import standin.ServiceStandIn;

/** Lost password, from the sign-in form's link. */
@RunWith(AppRunner.class)
public class ScreenLostPasswordTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void loginAndEmailSendTheResetMailThenTheFormComesBack() {
        app.launch();
        app.awaitScreen(ScreenLogin.class).findViewById(R.id.view_login_v3_signin_lostpassword_text).performClick();
        final ScreenLostPassword screen = app.awaitScreen(ScreenLostPassword.class);
        final View send = screen.findViewById(R.id.view_login_v3_c_signin_btn);
        // The mail count is taken before sending so the check below is relative. Mails left by
        // earlier tests don't matter; exactly one more must arrive.
        final int mailsSent = ServiceStandIn.start().account("alice").mailsSent.size();

        final EditText email = screen.findViewById(R.id.view_login_v3_lostpassword_input_email);
        ((EditText) screen.findViewById(R.id.view_login_v3_c_input_login)).setText("alice");
        email.setText("alice@mail.example");
        assertTrue(send.isEnabled());
        // An address with nothing after the domain name disables the button. Setting the full
        // address back before the tap lets the send go through.
        email.setText("alice@mail");
        assertFalse(send.isEnabled());
        email.setText("alice@mail.example");
        send.performClick();

        app.awaitScreen(ScreenLogin.class);
        assertEquals(screen.getString(R.string.view_lost_password_email_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(mailsSent + 1, ServiceStandIn.start().account("alice").mailsSent.size());
    }

    @Test
    public void unknownEmailSaysLoginOrEmailIncorrect() {
        app.launch();
        app.awaitScreen(ScreenLogin.class).findViewById(R.id.view_login_v3_signin_lostpassword_text).performClick();
        final ScreenLostPassword screen = app.awaitScreen(ScreenLostPassword.class);

        ((EditText) screen.findViewById(R.id.view_login_v3_c_input_login)).setText("bob");
        ((EditText) screen.findViewById(R.id.view_login_v3_lostpassword_input_email)).setText("alice@mail.example");
        screen.findViewById(R.id.view_login_v3_c_signin_btn).performClick();

        // The toast only appears once the server has answered, so it is awaited rather than
        // asserted at once. The button still being enabled shows the form can be tried again.
        app.await(() -> screen.getString(R.string.view_lostpassword_login_or_email_incorrect).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.findViewById(R.id.view_login_v3_c_signin_btn).isEnabled());
    }
}
