/*
 * Opens ScreenDeleteAccount the way a user does, through the settings icon of the signed-in tab
 * and the delete_account preference. The test then submits the password form three times. A wrong
 * password puts an error on the field. The right password brings a success dialog and sets a
 * deletion time on bob's account in ServiceStandIn. Submitting again brings the already-requested
 * dialog.
 */
package org.fenvavia.imsdroid.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import fr.drasatra.djanah.AppRule;
import fr.drasatra.djanah.AppRunner;
import fr.drasatra.djanah.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ServiceStandIn;

/** Delete account, from the settings page of a signed-in app (bob). */
@RunWith(AppRunner.class)
public class ScreenDeleteAccountTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void passwordCheckedThenRequestSentThenAlreadyRequested() {
        final ScreenDeleteAccount screen = open();
        final EditText password = screen.findViewById(R.id.textinputedittext_password_delete_account);

        password.setText("not-my-password");
        screen.findViewById(R.id.button_delete_account).performClick();
        // A wrong password is caught on the form itself, as the TextInputLayout's check-password
        // error.
        assertEquals(screen.getString(R.string.settings_check_password),
                ((TextInputLayout) screen.findViewById(R.id.textinputlayout_password_delete_account)).getError());

        password.setText("Bobby2024pw");
        screen.findViewById(R.id.button_delete_account).performClick();
        // the stand-in's deletion takes 72 hours
        assertEquals(screen.getString(R.string.delete_account_request_success_days, 3), awaitDialogMessage(null));
        // A positive deletionRequestedAt shows that the request was recorded.
        assertTrue(ServiceStandIn.start().account("bob").deletionRequestedAt > 0);

        // The success dialog is kept so that the next wait looks only for a newer one.
        final AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        password.setText("Bobby2024pw");
        screen.findViewById(R.id.button_delete_account).performClick();
        assertEquals(screen.getString(R.string.delete_account_request_exist), awaitDialogMessage(first));
    }

    private ScreenDeleteAccount open() {
        final Activity tab = (Activity) app.signIn("bob", "Bobby2024pw");
        tab.findViewById(R.id.settings_icon_container).performClick();
        // await returns once the top activity is the settings screen.
        final ScreenPreferencesFragmentV3 settings = app.await(() -> app.top() instanceof ScreenPreferencesFragmentV3 ? (ScreenPreferencesFragmentV3) app.top() : null);
        // The PreferenceFragment fills android.R.id.content; its ListView holds the preferences,
        // which are searched by key.
        final PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        final ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && "delete_account".equals(((Preference) item).getKey())) {
                // Clicking the matching row by position, with no view, opens the delete screen.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        return app.await(() -> app.top() instanceof ScreenDeleteAccount ? (ScreenDeleteAccount) app.top() : null);
    }

    /** The message of the dialog shown after the given one. */
    private String awaitDialogMessage(AlertDialog previous) {
        // A dialog counts only if it is showing and differs from previous; with previous null, any
        // showing dialog is accepted.
        final AlertDialog dialog = app.await(() -> {
            final AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != previous && latest != null && latest.isShowing() ? latest : null;
        });
        return ((TextView) dialog.findViewById(R.id.custom_dialog_textView_msg)).getText().toString();
    }
}
