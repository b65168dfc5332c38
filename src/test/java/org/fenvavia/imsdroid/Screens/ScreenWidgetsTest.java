/*
 * Walks the tab bar through five tabs, checking on each that its container is selected and its
 * selector bar is visible, then presses back. Back from history leads to the dialer, and back on
 * the dialer opens an exit dialog: its negative button keeps the app, and its positive button ends
 * the main activity. The second test checks that the last tab shown opens again after a reboot and
 * a launch.
 */
package org.fenvavia.imsdroid.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import fr.drasatra.djanah.AppRule;
import fr.drasatra.djanah.AppRunner;
import fr.drasatra.djanah.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** The tab bar and header of the tab screens, back through the screens and the exit dialog. */
@RunWith(AppRunner.class)
public class ScreenWidgetsTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void tabBarGoesFromTabToTabAndBackLeadsToTheDialerThenAsksBeforeLeaving() {
        Activity tab = (Activity) app.signIn("alice", "Alice2024pw");
        assertSelected(tab, R.id.dialpad_icon_container, R.id.tabbar_dialpad_button_selector);
        // The dialer is the first tab, and its header shows no back button.
        assertEquals(View.GONE, tab.findViewById(R.id.header_back).getVisibility());

        tab = open(tab, R.id.contacts_icon_container, ScreenTabContacts.class);
        assertSelected(tab, R.id.contacts_icon_container, R.id.tabbar_contacts_button_selector);
        tab = open(tab, R.id.videomail_icon_container, ScreenTabMessaging.class);
        assertSelected(tab, R.id.videomail_icon_container, R.id.tabbar_messaging_button_selector);
        tab = open(tab, R.id.booking_icon_container, ScreenTabBooking.class);
        assertSelected(tab, R.id.booking_icon_container, R.id.tabbar_booking_button_selector);
        tab = open(tab, R.id.history_icon_container, ScreenTabHistorySync.class);
        assertSelected(tab, R.id.history_icon_container, R.id.tabbar_history_button_selector);

        // Back from history goes to the dialer, not to the booking tab shown before it.
        pressBack();
        app.awaitScreen(ScreenTabDialer.class);
        pressBack();
        final Dialog exit = app.await(ShadowDialog::getLatestDialog);
        assertTrue(exit.isShowing());
        ((AlertDialog) exit).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.idle();
        assertFalse(exit.isShowing());
        // screen() is read at once, with no wait, after idle has run the dialog's dismissal.
        assertTrue(app.screen() instanceof ScreenTabDialer);

        pressBack();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until main() returns null, which the positive button leads to.
        app.await(() -> app.main() == null);
    }

    @Test
    public void theLastTabShownComesBackAtTheNextStart() {
        final Activity dialer = (Activity) app.signIn("alice", "Alice2024pw");
        open(dialer, R.id.history_icon_container, ScreenTabHistorySync.class);

        // No signIn follows the reboot, so the history tab must come back on launch alone.
        app.reboot();
        app.launch();

        app.awaitScreen(ScreenTabHistorySync.class);
    }

    private <T extends Activity> T open(Activity tab, int container, Class<T> screen) {
        tab.findViewById(container).performClick();
        return app.awaitScreen(screen);
    }

    private static void assertSelected(Activity tab, int container, int selector) {
        assertTrue(tab.findViewById(container).isSelected());
        assertEquals(View.VISIBLE, tab.findViewById(selector).getVisibility());
    }

    /**
     * Both halves of the key press go to the main activity, then idle runs what they started.
     */
    private void pressBack() {
        app.main().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.main().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        app.idle();
    }
}
