/*
 * Drives the call history tab of the alice account on ServiceStandIn. It covers the order, names,
 * dates and icons of the rows, the periodic sync, calling back, adding a contact, swipe delete
 * with undo or server refusal, and delete through the selection mode. Each test opens the tab
 * through openHistory, then reads rows by their position among the RecyclerView's children. The
 * before and after methods save and restore the server's history, the default time zone and
 * locale, and the static sync period, since tests change all of these and they outlive a test.
 */
package org.fenvavia.imsdroid.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import fr.drasatra.djanah.AppRule;
import fr.drasatra.djanah.AppRunner;
import fr.drasatra.djanah.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.fenvavia.imsdroid.CallHistory.database.CallHistoryRoomDatabase;
import org.fenvavia.imsdroid.CallHistory.model.CallHistoryEvent;
import org.fenvavia.imsdroid.CallHistory.service.CallHistoryThreadPool;
import org.fenvavia.tinyWRAP.FarEnd;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ServiceStandIn;

/**
 * The call history tab of alice (stubs/server/accounts.txt: three calls, two of them from her
 * contacts), against the service stand-in.
 */
@RunWith(AppRunner.class)
public class ScreenTabHistorySyncTest {
    @Rule
    public final AppRule app = new AppRule();

    private ServiceStandIn.Account alice;
    /**
     * A copy of the server's history, taken before each test and written back after it, so calls
     * added or deleted by one test do not reach the next.
     */
    private List<Map<String, Object>> serverHistory;
    private TimeZone zone;
    private Locale locale;
    private ScreenTabHistorySync history;
    private RecyclerView list;

    @Before
    public void keepServerHistory() {
        alice = ServiceStandIn.start().account("alice");
        // Every access to the account's history in this class holds the account's monitor, so the
        // copy is not taken while the list is being changed.
        synchronized (alice) {
            serverHistory = new ArrayList<>(alice.history);
        }
        zone = TimeZone.getDefault();
        locale = Locale.getDefault();
        // A fixed zone and locale make each row's date text the same on every machine, which the
        // startsWith checks rely on.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.US);
    }

    @After
    public void restoreServerHistory() {
        synchronized (alice) {
            alice.history.clear();
            alice.history.addAll(serverHistory);
        }
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
        // The period is a static field shared by all tests in the run; two tests lower it to 1, so
        // it is set back to 30 here.
        CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW = 30;
    }

    /** Signs in as alice and taps the history tab; waits for her three calls. */
    private void openHistory() {
        final Activity dialer = (Activity) app.signIn("alice", "Alice2024pw");
        dialer.findViewById(R.id.history_icon_container).performClick();
        history = app.awaitScreen(ScreenTabHistorySync.class);
        list = history.findViewById(R.id.screen_tab_history_recyclerview);
        // Counts laid-out child views, so this holds only while all three rows fit on the screen.
        app.await(() -> list.getChildCount() == 3);
    }

    private String name(int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.screen_tab_history_item_av_textView_remote)).getText().toString();
    }

    private String date(int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.screen_tab_history_item_av_textView_date)).getText().toString();
    }

    private int icon(int row) {
        // The shadow reports the drawable resource id the image was made from, so the result
        // compares directly with R.drawable ids.
        return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.screen_tab_history_item_av_imageView_type)).getDrawable()).getCreatedFromResId();
    }

    private int addIcon(int row) {
        return list.getChildAt(row).findViewById(R.id.screen_tab_history_item_av_imageView_add_contact).getVisibility();
    }

    /**
     * Numbers come in the server's own list order, which is not the store's: after the middle row
     * is deleted, the server holds 33100002 then 0155555555, and the store holds the reverse.
     */
    private List<Object> serverNumbers() {
        final List<Object> numbers = new ArrayList<>();
        synchronized (alice) {
            for (Map<String, Object> call : alice.history) {
                numbers.add(call.get("call_number"));
            }
        }
        return numbers;
    }

    /** The numbers of the rows the app's store (Room) holds, newest first. */
    private List<String> storedNumbers() {
        final LiveData<List<CallHistoryEvent>> stored = CallHistoryRoomDatabase.getDatabase(app.app()).callHistoryDao().callHistory();
        // Room's LiveData loads only while observed; the empty observer keeps it active, and await
        // polls getValue until it is no longer null.
        stored.observeForever(rows -> { });
        final List<CallHistoryEvent> rows = app.await(stored::getValue);
        final List<String> numbers = new ArrayList<>();
        for (CallHistoryEvent row : rows) {
            numbers.add(row.getCallNumber());
        }
        return numbers;
    }

    /** A finger moves the row most of the list's width to the left and lifts. */
    private void swipe(int row) {
        // With a list 1000 px wide, the finger goes down at x 900, moves in ten steps of 80 px to
        // x 100 and lifts there. All event times are built from one uptime reading, spanning 120
        // ms, so no real time passes.
        final View v = list.getChildAt(row);
        final float y = v.getTop() + v.getHeight() / 2f;
        final float x = list.getWidth() * 0.9f;
        final long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x - i * list.getWidth() * 0.08f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x - list.getWidth() * 0.8f, y, 0));
    }

    /** Runs the phone for this long. */
    private void pass(long ms) {
        // Uses the wall clock; await keeps the app running until the deadline has passed.
        final long end = System.currentTimeMillis() + ms;
        app.await(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void listShowsTheServerCallsNewestFirstAndFollowsTheServer() {
        CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW = 1; // the sync every second, not every 30 s
        openHistory();

        // Row 0 has no contact, so its raw number shows; rows 1 and 2 are contacts, shown last
        // name first.
        assertEquals("0155555555", name(0));
        assertEquals("Leroy Chloe", name(1));
        assertEquals("Durand Bob", name(2));
        assertTrue(date(0), date(0).startsWith("6/3/24, 10:00"));
        assertTrue(date(1), date(1).startsWith("6/2/24, 10:00"));
        assertEquals(R.drawable.ic_picto_appel_sortant, icon(0));
        assertEquals(R.drawable.ic_picto_appel_entrant_manque, icon(1));
        assertEquals(R.drawable.ic_picto_appel_entrant, icon(2));
        // The add-contact icon shows on the row whose number is not a contact and is gone on a
        // contact's row.
        assertEquals(View.VISIBLE, addIcon(0));
        assertEquals(View.GONE, addIcon(1));

        // a call made meanwhile comes at the next sync, without the user doing anything
        alice.addCall("missedOutgoingCalls", "0677777777", 1717500000, 0);
        app.await(() -> list.getChildCount() == 4 && name(0).equals("0677777777"));
        assertEquals(R.drawable.ic_picto_appel_sortant_manque, icon(0));
        // and one deleted elsewhere (on another phone) goes
        synchronized (alice) {
            // 0611223344 is the Leroy Chloe row, as the rows left afterwards show; it is removed
            // on the server only, and the next sync must drop it.
            alice.history.removeIf(call -> call.get("call_number").equals("0611223344"));
        }
        app.await(() -> list.getChildCount() == 3 && name(2).equals("Durand Bob"));
        assertEquals("0155555555", name(1));
    }

    @Test
    public void tappedRowCallsTheNumberBack() {
        openHistory();

        list.getChildAt(0).performClick();

        app.awaitScreen(ScreenAV.class);
        // The call URI may be set only after the call screen is up, so it is polled.
        app.await(() -> FarEnd.getCallUri() != null);
        assertTrue(FarEnd.getCallUri(), FarEnd.getCallUri().contains("0155555555"));
    }

    @Test
    public void addIconOpensTheContactFormWithTheNumberAndTheSavedNameShowsInTheHistory() {
        openHistory();

        // The click goes to the listener container around the icon, not to the icon itself.
        list.getChildAt(0).findViewById(R.id.view_container_add_contact_listener).performClick();

        final ScreenTabContacts contacts = app.awaitScreen(ScreenTabContacts.class);
        final EditText number = app.await(() -> (EditText) contacts.findViewById(R.id.fragment_contact_detail_phonenumber1));
        assertEquals("0155555555", number.getText().toString());
        // The finally removes the saved contact, stored as last,first, from the server's contacts,
        // so later tests still find the same contacts even if a check fails.
        try {
            ((EditText) contacts.findViewById(R.id.fragment_contact_detail_lastname)).setText("Martin");
            ((EditText) contacts.findViewById(R.id.fragment_contact_detail_firstname)).setText("Zoe");
            contacts.findViewById(R.id.fragment_contact_detail_save_button).performClick();
            app.await(() -> contacts.getString(R.string.Contact_successfully_added).equals(ShadowToast.getTextOfLatestToast()));

            contacts.findViewById(R.id.history_icon_container).performClick();
            history = app.awaitScreen(ScreenTabHistorySync.class);
            list = history.findViewById(R.id.screen_tab_history_recyclerview);
            // History is opened again through the contacts screen's tab bar; the new contact's
            // name replaces the number on row 0.
            app.await(() -> list.getChildCount() == 3 && name(0).equals("Martin Zoe"));
        } finally {
            synchronized (alice) {
                alice.contacts.values().removeIf(contact -> "Martin,Zoe".equals(contact.get("name")));
            }
        }
    }

    @Test
    public void swipedRowIsDeletedOnTheServerAndInTheStoreWhenNotUndone() {
        openHistory();

        swipe(1);

        // The row leaves the list at once, while the server and store deletions are awaited, since
        // the undo test shows they wait for the message to go.
        app.await(() -> list.getChildCount() == 2);
        assertEquals("Durand Bob", name(1));
        final TextView message = app.await(() -> (TextView) history.findViewById(R.id.snackbar_text));
        assertEquals("Entry deleted", message.getText().toString());
        app.await(() -> serverNumbers().size() == 2);
        assertEquals(List.of("33100002", "0155555555"), serverNumbers());
        app.await(() -> storedNumbers().size() == 2);
        assertEquals(List.of("0155555555", "33100002"), storedNumbers());
    }

    @Test
    public void undoPutsTheSwipedRowBackAndDeletesNothing() {
        openHistory();

        swipe(1);
        app.await(() -> list.getChildCount() == 2);
        app.await(() -> (View) history.findViewById(R.id.snackbar_action)).performClick();

        app.await(() -> list.getChildCount() == 3);
        assertEquals("Leroy Chloe", name(1));
        // Four seconds of wall clock let the message time out, so any deletion still pending would
        // have reached the server and the store.
        pass(4000); // longer than the message stays
        assertEquals(3, serverNumbers().size());
        assertEquals(3, storedNumbers().size());
        assertEquals(3, list.getChildCount());
    }

    @Test
    public void swipedRowComesBackWithAMessageWhenTheServerRefusesTheDelete() {
        openHistory();

        swipe(1);
        // With the account's hashTemp expired, the server refuses the delete, so the row must come
        // back.
        ServiceStandIn.start().expireHashTemp("alice"); // before the message can go, even on a slow machine
        // The row first leaves the list as for any swipe, and only returns once the refusal is
        // handled.
        app.await(() -> list.getChildCount() == 2);

        app.await(() -> list.getChildCount() == 3); // once the message has gone
        assertEquals("Leroy Chloe", name(1));
        assertEquals("The entry could not be deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, serverNumbers().size());
        assertEquals(3, storedNumbers().size());
    }

    @Test
    public void rowDeletedThroughTheSelectionGoesAndTheListFollowsTheServerAgain() {
        CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW = 1;
        openHistory();

        list.getChildAt(1).performLongClick();
        // Lets the long click start the selection mode and its action bar before the delete action
        // is looked up in the window's decor view.
        app.idle();
        history.getWindow().getDecorView().findViewById(R.id.action_delete).performClick();

        app.await(() -> list.getChildCount() == 2);
        app.await(() -> serverNumbers().size() == 2); // once the message has gone
        assertEquals(List.of("33100002", "0155555555"), serverNumbers());
        app.await(() -> storedNumbers().size() == 2);
        // The list must follow the server again after the deletion, so the new call arrives with
        // the next one-second sync.
        alice.addCall("incomingCalls", "0677777777", 1717500000, 60);
        app.await(() -> list.getChildCount() == 3 && name(0).equals("0677777777"));
    }

    @Test
    public void deleteAllThroughTheSelectionEmptiesServerAndStore() {
        openHistory();

        list.getChildAt(0).performLongClick();
        app.idle();
        history.getWindow().getDecorView().findViewById(R.id.action_select_all).performClick();
        app.idle();
        history.getWindow().getDecorView().findViewById(R.id.action_delete).performClick();
        // Deleting everything asks for confirmation first, so nothing is deleted until the
        // positive button is clicked.
        final AlertDialog confirm = app.await(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The empty view shows once no row is left.
        app.await(() -> history.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(List.of(), serverNumbers());
        assertEquals(List.of(), storedNumbers());
    }
}
