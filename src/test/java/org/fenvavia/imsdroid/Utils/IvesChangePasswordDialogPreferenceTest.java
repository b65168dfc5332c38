/*
 * Builds the change-password view from the preference without showing any dialog, then types into
 * its three fields in turn. It checks which field each entry unlocks and which error text appears.
 * A field is enabled only while the one before it passes. The current password must equal the
 * stored one. The new one must avoid refused characters, differ from the current one and be long
 * enough. The confirmation must match the new one, and a later change to the new password can lock
 * the confirmation again.
 */
package org.fenvavia.imsdroid.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fr.drasatra.djanah.AppRule;
import fr.drasatra.djanah.AppRunner;
import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The change password dialog's rules, field by field. */
@RunWith(AppRunner.class)
public class IvesChangePasswordDialogPreferenceTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void eachFieldUnlocksTheNextOnlyWhenItsRuleHolds() {
        // The stored password is set before the view is built, since the first field is checked
        // against it.
        Engine.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.", "Alice2024pw", true);
        // An empty attribute set is enough to build the preference here.
        final View dialog = new IvesChangePasswordDialogPreference(app.app(), Robolectric.buildAttributeSet().build())
                .onCreateDialogView();
        final EditText current = dialog.findViewById(R.id.layout_change_password_old_password_edit);
        final EditText fresh = dialog.findViewById(R.id.layout_change_password_new_password_edit);
        final EditText confirm = dialog.findViewById(R.id.layout_change_password_confirm_password_edit);
        final TextView error = dialog.findViewById(R.id.layout_change_password_error_display);

        // A wrong current password keeps the new-password field disabled and shows the
        // check-current-password text.
        current.setText("Alice2023pw");
        assertFalse(fresh.isEnabled());
        assertEquals(app.app().getString(R.string.settings_check_current_password), error.getText().toString());
        current.setText("Alice2024pw");
        assertTrue(fresh.isEnabled());
        // Once the current password matches, the error line is hidden with GONE rather than
        // emptied.
        assertEquals(View.GONE, error.getVisibility());

        // The '%' in "Alice%2025" is among the refused characters.
        fresh.setText("Alice%2025");
        assertEquals(app.app().getString(R.string.settings_password_unauthorized_characters), error.getText().toString());
        // Reusing the current password gets its own message, and the confirmation stays locked.
        fresh.setText("Alice2024pw");
        assertEquals(app.app().getString(R.string.settings_password_old_and_new_different), error.getText().toString());
        assertFalse(confirm.isEnabled());
        // "Short25" has seven characters and still leaves the confirmation locked.
        fresh.setText("Short25");
        assertFalse(confirm.isEnabled());
        fresh.setText("Alice2025pw");
        assertTrue(confirm.isEnabled());

        // A confirmation differing by one letter shows the mismatch text, and the error line is
        // visible.
        confirm.setText("Alice2025px");
        assertEquals(app.app().getString(R.string.settings_password_mismatch), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        confirm.setText("Alice2025pw");
        assertEquals(View.GONE, error.getVisibility());
        // a forbidden character typed after the match locks the confirmation again
        fresh.setText("Alice2025p%");
        assertFalse(confirm.isEnabled());

        // at most 20 characters
        fresh.setText("Alice2025pwAlice2025pwAlice");
        // Of the 27 characters set, only the first 20 stay in the field.
        assertEquals(20, fresh.getText().length());
    }
}
