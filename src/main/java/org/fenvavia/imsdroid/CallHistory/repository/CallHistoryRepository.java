/*
 * Keeps a local Room table of call events in step with a REST call-history endpoint. Retrofit
 * callbacks receive the event list and queue one AsyncTask per event to insert it. An MD5 of the
 * response's string form, and that string's length, are saved in the configuration service. When
 * the next response has a different hash and is shorter, the local table is cleared before the
 * inserts. The UI observes the DAO's LiveData, so rows appear as each task commits.
 */
package org.fenvavia.imsdroid.CallHistory.repository;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;

import fr.drasatra.engine.Engine;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.fenvavia.imsdroid.CallHistory.database.CallHistoryDao;
import org.fenvavia.imsdroid.CallHistory.database.CallHistoryRoomDatabase;
import org.fenvavia.imsdroid.CallHistory.model.CallHistoryEvent;
import org.fenvavia.imsdroid.CallHistory.model.CallHistoryResponse;
import org.fenvavia.imsdroid.CallHistory.retrofit.CallHistoryService;
import org.fenvavia.imsdroid.Utils.DateTimeUtils;
import org.fenvavia.imsdroid.Utils.RetrofitClient;
import org.fenvavia.ngn.services.INgnConfigurationService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Repository handling call history
 * data operations
 */
public class CallHistoryRepository {

    private final String TAG = CallHistoryRepository.class.getCanonicalName();
    private CallHistoryDao callHistoryDao;
    private CallHistoryService service;
    private INgnConfigurationService mConfigurationService;

    /**
     * Any failure here is only logged, so a field can remain null. A null service makes both
     * refresh methods do nothing, and a null DAO makes getCallHistory throw.
     */
    public CallHistoryRepository(Context context) {
        try {
            CallHistoryRoomDatabase historyRoomDatabase = CallHistoryRoomDatabase.getDatabase(context);
            callHistoryDao = historyRoomDatabase.callHistoryDao();
            Retrofit retrofitInstance = RetrofitClient.getRetrofitInstance();
            service = retrofitInstance.create(CallHistoryService.class);
            mConfigurationService = Engine.getInstance().getConfigurationService();
        } catch (Exception e) {
            Log.e(TAG, "Error initializing: " + e.getMessage());
        }
    }

    /**
     * Returns the DAO's LiveData at once, without waiting. The refresh started on the line above
     * fills the table asynchronously, and observers see the rows once the insert tasks finish.
     */
    public LiveData<List<CallHistoryEvent>> getCallHistory(String p_login, String p_callType, String p_hashTemp) {
        this.refreshCallHistory(p_login, p_callType, p_hashTemp);
        return callHistoryDao.callHistory();
    }

    public void refreshCallHistory(final String p_login, final String p_callType, final String p_hashTemp) {
        if (service != null) {
            Call<CallHistoryResponse> call = service.getCallHistory(p_login, p_callType, p_hashTemp);
            call.enqueue(new Callback<CallHistoryResponse>() {

                @Override
                public void onResponse(Call<CallHistoryResponse> call, Response<CallHistoryResponse> response) {

                    Log.d(TAG, "REST request url: " + call.request().url().encodedPath());

                    if (response.isSuccessful() && response.body().getResponse() != null) {
                        CallHistoryResponse r = response.body();
                        List<CallHistoryEvent> l_listOfEvents = r.getResponse();
                        String l_stringifiedResponse = r.toString();
                        // The compare runs first, so a needed clear is queued before the inserts.
                        // With AsyncTask's default serial execute, the erase therefore runs ahead
                        // of them and the new rows survive.
                        compareHashes(l_stringifiedResponse);
                        for (CallHistoryEvent l_event : l_listOfEvents) {
                            new InsertItemTask(CallHistoryRepository.this, l_event).execute();
                        }
                        // The new hash is saved only after the compare has read the old one.
                        // Reversing these two steps would make the compare always see a matching
                        // hash and never clear.
                        createCallHistoryHash(l_stringifiedResponse);
                    } else {
                        Log.d(TAG, "No response from API. Error code= " + response.code());
                        int nStatusCode = response.code();
                    }
                }

                @Override
                public void onFailure(Call<CallHistoryResponse> call, Throwable t) {
                    Log.d(TAG, "onFailure: " + t.getMessage());
                    Log.d(TAG, "REST request url: " + call.request().url().encodedPath());
                }
            });
        }
    }

    /**
     * Same flow as refreshCallHistory, plus a timestamp argument to the service. It reads and
     * writes the same hash and length keys, so its response becomes the baseline for the next
     * comparison of either kind.
     */
    public void refreshCallHistoryTimestamp(final String p_login, final String p_callType, final String p_hashTemp, final String p_timestamp) {
        if (service != null) {
            Call<CallHistoryResponse> call = service.getCallHistoryTimestamp(p_login, p_callType, p_hashTemp, p_timestamp);
            call.enqueue(new Callback<CallHistoryResponse>() {

                @Override
                public void onResponse(Call<CallHistoryResponse> call, Response<CallHistoryResponse> response) {

                    Log.d(TAG, "REST request url: " + call.request().url().encodedPath());

                    if (response.isSuccessful() && response.body().getResponse() != null) {
                        CallHistoryResponse r = response.body();
                        List<CallHistoryEvent> l_listOfEvents = r.getResponse();
                        String l_stringifiedResponse = r.toString();
                        compareHashes(l_stringifiedResponse);
                        for (CallHistoryEvent l_event : l_listOfEvents) {
                            new InsertItemTask(CallHistoryRepository.this, l_event).execute();
                        }
                        createCallHistoryHash(l_stringifiedResponse);
                    } else {
                        Log.d(TAG, "No response from API. Error code= " + response.code());
                        int nStatusCode = response.code();
                    }
                }

                @Override
                public void onFailure(Call<CallHistoryResponse> call, Throwable t) {
                    Log.d(TAG, "onFailure: " + t.getMessage());
                    Log.d(TAG, "REST request url: " + call.request().url().encodedPath());
                }
            });
        }
    }

    public void clearCallHistory() {
        new ClearHistoryTask(this).execute();
    }


    public void deleteOneEntry(CallHistoryEvent p_event) {
        new DeleteOneEntryTask(this).execute(p_event);
    }

    /**
     * Returns the 16-byte digest as 32 lowercase hex characters, or "" if MD5 is unavailable. The
     * bytes come from the default charset.
     */
    private String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // The 0xFF mask stops sign extension. Without it, byte -1 becomes "ffffffff"; with
                // it the result is "ff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Left-pads one-digit values so each byte takes exactly two characters. For
                // example, 0x0A gives "a", which becomes "0a".
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Error generating hash: " + e.getMessage());
        }
        return "";
    }

    private void createCallHistoryHash(String p_string) {
        // hash and store
        if (mConfigurationService != null) {
            String l_stringHash = md5(p_string);
            mConfigurationService.putString("IVES_CALL_HISTORY_HASH.", l_stringHash, true);
            // also save the length
            mConfigurationService.putInt("IVES_CALL_HISTORY_HASH_LENGTH.", p_string.length(), true);
        }
    }

    /**
     * Clears local history only when three things hold: a hash is already stored, it differs from
     * the new one, and the new string is shorter than the stored length. For example, stored
     * length 500 and new length 300 with a different hash queues a clear. A new length of 600
     * leaves the rows in place. On the first run the stored hash is "", so nothing is cleared.
     */
    private void compareHashes(String p_string) {
        try {
            // hash the received response
            String l_receivedStringHash = md5(p_string);
            // compare with the stored hash; clear the history if the new response is shorter
            if (mConfigurationService != null) {
                String l_hash = mConfigurationService.getString("IVES_CALL_HISTORY_HASH.", "");
                int l_storedHashLength = mConfigurationService.getInt("IVES_CALL_HISTORY_HASH_LENGTH.", 0);

                if ((!TextUtils.isEmpty(l_hash)) && (!l_receivedStringHash.equals(l_hash))) {

                    if (p_string.length() < l_storedHashLength) {
                        clearCallHistory();
                    }
                }
            }
        } catch(Exception e) {
            Log.e(TAG, "Exception occured in compareHashes: " + e.getMessage());
        }
    }

    /**
     * Holds only the DAO, so the queued task does not keep the repository alive. The DAO erase
     * runs off the main thread.
     */
    private static class ClearHistoryTask extends AsyncTask<Void, Void, Void> {
        private CallHistoryDao callHistoryDao;

        public ClearHistoryTask(CallHistoryRepository p_repo) {
            callHistoryDao = p_repo.callHistoryDao;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            callHistoryDao.erase();
            return null;
        }
    }

    /**
     * The event arrives as the execute argument. Only the first element of the varargs array is
     * deleted.
     */
    private static class DeleteOneEntryTask extends AsyncTask<CallHistoryEvent, Void, Void> {
        private CallHistoryDao callHistoryDao;

        public DeleteOneEntryTask(CallHistoryRepository p_repo) {
            callHistoryDao = p_repo.callHistoryDao;
        }

        @Override
        protected Void doInBackground(CallHistoryEvent... p_event) {
            callHistoryDao.deleteEntry(p_event[0]);
            return null;
        }
    }

    /**
     * One task per event. A failure on one event is logged and does not affect the others. Like
     * the clear task, it holds only the DAO, so a repository collected before it runs loses no row.
     */
    private static class InsertItemTask extends AsyncTask<Void, Void, Void> {
        private CallHistoryDao callHistoryDao;
        private CallHistoryEvent callHistoryEvent;

        public InsertItemTask(CallHistoryRepository p_repo, CallHistoryEvent p_event) {
            callHistoryDao = p_repo.callHistoryDao;
            callHistoryEvent = p_event;
        }

        @Override
        protected Void doInBackground(Void... p_voids) {
            try {
                // The Integer is unboxed into a long before the multiplication, so seconds become
                // milliseconds without int overflow. A null dateTime throws here, and the catch
                // then skips that event.
                Long l_epoch = new Long(callHistoryEvent.getDateTime()) * 1000;
                callHistoryEvent.setReadable_date(DateTimeUtils.getHumanReadableDateString(l_epoch));
                callHistoryDao.insert(callHistoryEvent);
            } catch (Exception e) {
                Log.e(CallHistoryRepository.class.getCanonicalName(), "Exception: " + e.getMessage());
            }
            return null;
        }
    }
}
