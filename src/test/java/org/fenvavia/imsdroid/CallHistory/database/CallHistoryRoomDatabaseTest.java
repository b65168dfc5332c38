/*
 * Exercises the Room call-history DAO through the LiveData it returns. Rows are written on a
 * worker thread and read back from the observed LiveData once the main looper has delivered the
 * query result. The test checks that rows come in descending dateTime order, that one entry can be
 * deleted and that all entries can be erased.
 */
package org.fenvavia.imsdroid.CallHistory.database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LiveData;

import org.fenvavia.imsdroid.CallHistory.model.CallHistoryEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryRoomDatabaseTest {

    /**
     * The call number is built from the date, so dateTime 300 gives "0100300". Only sessionId is
     * compared by the assertions.
     */
    private static CallHistoryEvent event(String sessionId, int dateTime) {
        CallHistoryEvent e = new CallHistoryEvent();
        e.setSessionId(sessionId);
        e.setDateTime(dateTime);
        e.setCallNumber("0100" + dateTime);
        return e;
    }

    /** Room refuses the main thread: writes go through a worker as the app's repository does. */
    private static void write(Runnable r) throws InterruptedException {
        Thread t = new Thread(r);
        t.start();
        t.join();
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each round so Room's
     * LiveData can post its latest result. As soon as the list has the expected size, it returns
     * the session ids in row order; otherwise it fails with the last value seen.
     */
    private static List<String> sessions(LiveData<List<CallHistoryEvent>> live, int expected) throws InterruptedException {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<CallHistoryEvent> rows = live.getValue();
            if (rows != null && rows.size() == expected) {
                for (CallHistoryEvent e : rows) ids.add(e.getSessionId());
                return ids;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("history never reached " + expected + " rows: " + live.getValue());
    }

    @Test
    public void eventsComeBackNewestFirstAndDeletesTakeEffect() throws Exception {
        CallHistoryDao dao = CallHistoryRoomDatabase.getDatabase(RuntimeEnvironment.getApplication()).callHistoryDao();
        LiveData<List<CallHistoryEvent>> live = dao.callHistory();
        // LiveData runs its query and updates getValue only while it has an active observer, so an
        // observer that does nothing is attached.
        live.observeForever(rows -> { });

        write(() -> {
            dao.insert(event("a", 100));
            dao.insert(event("c", 300));
            dao.insert(event("b", 200));
        });
        assertEquals(List.of("c", "b", "a"), sessions(live, 3));

        // This new event matches the stored "b" row only by session id: its date (0) and call
        // number differ, and the row is still removed.
        write(() -> dao.deleteEntry(event("b", 0)));
        assertEquals(List.of("c", "a"), sessions(live, 2));

        write(dao::erase);
        assertEquals(List.of(), sessions(live, 0));
    }
}
