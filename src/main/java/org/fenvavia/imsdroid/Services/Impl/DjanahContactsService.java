/*
 * Polls the server on a timer to compare the contact list version saved in configuration with the
 * server's, and when they differ, replaces every row in DjanahContactProvider with the contacts
 * from the response and saves the new version. onStartCommand sets the slow period, resets the
 * hashTemp error count and calls startBackgroundPerform. That method's Timer task posts each
 * request to mHandler, and the TaskHttpConnection reports back through processFinishJSON. A
 * hashTemp error stops polling and creates a HashTempRenewal with this service as delegate, and
 * processFinishSuccessHashTemp then restarts polling.
 */
package org.fenvavia.imsdroid.Services.Impl;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import fr.drasatra.djanah.DjanahContactProvider;
import fr.drasatra.engine.Engine;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.fenvavia.imsdroid.Utils.HashTempRenewal;
import org.fenvavia.imsdroid.Utils.IAsyncResponseJSON;
import org.fenvavia.imsdroid.Utils.RenewHashTemp;
import org.fenvavia.imsdroid.Utils.RequestIdentifier;
import org.fenvavia.imsdroid.Utils.TaskHttpConnection;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DjanahContactsService extends Service implements IAsyncResponseJSON {
    private static String TAG = DjanahContactsService.class.getCanonicalName();
    private final Handler mHandler = new Handler();
    private final INgnConfigurationService mConfigurationService = Engine.getInstance().getConfigurationService();
    private Timer mTimer;
    private TimerTask mTimerTask;
    private TaskHttpConnection getDjanahContactListVersionHttpConnection;
    private RequestIdentifier mRequestIdentifier;
    /**
     * Polling periods in milliseconds: 5 s for FAST and 60 s for SLOW.
     */
    public static int DJANAH_CONTACTS_REQUEST_SCHEDULE_FAST = 5 * 1000;
    public static int DJANAH_CONTACTS_REQUEST_SCHEDULE_SLOW = 60 * 1000;
    /**
     * Static, so it is shared by every instance. It is read only when startBackgroundPerform
     * schedules the timer, so a new value applies only from the next restart.
     */
    private static int contactsRequestSchedule;
    /**
     * Version taken from the last server response. It starts at "0", the same default used for the
     * saved version.
     */
    private String onlineContactListVersion ="0";
    private RenewHashTemp mRenewHashTemp;
    /**
     * The count is raised before it is compared, so renewals start on failures 1 to 4 and polling
     * gives up on the fifth.
     */
    private static int MAX_ERROR_HASHTEMP_RETRY = 5;
    private int processFinishErrorHashTempCount = 0;

    private IBinder binder = new DjanahContactsBinder();
    public class DjanahContactsBinder extends Binder {
        public DjanahContactsService getService() {
            return DjanahContactsService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command returns to the slow period and clears the hashTemp failure count,
        // which undoes any earlier setTimer value.
        contactsRequestSchedule = DJANAH_CONTACTS_REQUEST_SCHEDULE_SLOW;
        processFinishErrorHashTempCount = 0;
        startBackgroundPerform();
        // START_NOT_STICKY: if the system kills the service, it is not recreated unless new start
        // intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if(mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    public void startBackgroundPerform() {

        // Cancelling the old Timer drops its scheduled task, so restarts never leave two polling
        // loops running.
        if(mTimer!=null) {
            mTimer.cancel();
        }

        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            public void run() {
                // The Timer thread only posts here. The request is built and the AsyncTask is
                // started on the thread that created the Handler with the service.
                mHandler.post(new Runnable() {
                    public void run() {
                        try {
                            // Each tick overwrites this field, and processFinishJSON checks its
                            // type instead of the identifier passed to the callback.
                            mRequestIdentifier = new RequestIdentifier(RequestIdentifier.RequestType.GET_CONTACT_LIST_VERSION);
                            String hashtemp = mConfigurationService.getString("IVES_HASHTEMP.", "");
                            String provisioningLogin = mConfigurationService.getString("PROVISIONING_LOGIN.", "");
                            String serviceApi = mConfigurationService.getString("IVES_SERVICE_API.", "");
                            String currentContactVersion = mConfigurationService.getString("IVES_DJANAH_CONTACTS_VERSION.", "0");

                            // No request is sent while the service API or the login is empty. An
                            // empty hashTemp is still sent.
                            if(serviceApi.length() > 0 && provisioningLogin.length() > 0) {
                                StringBuilder builder = new StringBuilder(serviceApi);
                                // A slash is added only when missing. For example, base "x/api",
                                // login "L", version "3" and hashTemp "H" give
                                // "x/api/accounts/L/contacts/checkSerial/3?hashTemp=H&avatar=false".
                                if (!builder.toString().endsWith("/")) {
                                    builder.append("/");
                                }
                                builder.append(String.format("accounts/%s/contacts/checkSerial/%s?hashTemp=%s&avatar=%b",provisioningLogin,currentContactVersion,hashtemp,false));

                                // URI throws URISyntaxException on illegal characters. The catch
                                // below logs it, and this tick sends nothing.
                                URI url = new URI(builder.toString());
                                // the hashTemp token is masked in the log
                                Log.d(TAG, "URI: "+ url.toString().replace("hashTemp=" + hashtemp, "hashTemp=***"));

                                getDjanahContactListVersionHttpConnection = new TaskHttpConnection(url, mRequestIdentifier);
                                getDjanahContactListVersionHttpConnection.delegate = DjanahContactsService.this;
                                getDjanahContactListVersionHttpConnection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                        } catch (Exception e) {
                            Log.e(TAG, "Exception : " + e);
                        }
                    }
                });
            }
        };

        // The first run starts at once (delay 0), then runs at a fixed rate of
        // contactsRequestSchedule ms.
        mTimer.scheduleAtFixedRate(mTimerTask, 0, contactsRequestSchedule);
    }

    @Override
    public void processFinishJSON(JSONArray output, RequestIdentifier requestIdentifier) {
        // The passed identifier is ignored. The one-argument overload checks the field instead.
        processFinishJSON(output);
    }

    @Override
    public void processFinishJSON(JSONArray output) {
        try {
            if (output == null) {
                return;
            }

            if (!mRequestIdentifier.getRequestType().equals(RequestIdentifier.RequestType.GET_CONTACT_LIST_VERSION)) {
                return;
            }

            // Only the first array element is read. An empty array throws JSONException, which is
            // caught and logged.
            JSONObject jObject = output.getJSONObject(0);

            if(jObject.has("response")) {
                JSONObject jsonResponse = jObject.getJSONObject("response");

                if(jsonResponse.has("contacts_version")) {
                    onlineContactListVersion = jsonResponse.getString("contacts_version");
                    String currentContactVersion = mConfigurationService.getString("IVES_DJANAH_CONTACTS_VERSION.", "0");

                    Log.d(TAG, "Contact List version stored in Android device: " +currentContactVersion);
                    Log.d(TAG, "Contact List version stored in IVES DB: " +onlineContactListVersion);

                    // The update runs only when the versions differ and the response holds
                    // "contacts". Without "contacts", the new version is not saved, so the next
                    // tick sees the difference again.
                    if(!currentContactVersion.equals(onlineContactListVersion) && jsonResponse.has("contacts")) {
                        // Update Contact Database
                        this.getContentResolver().delete(DjanahContactProvider.CONTENT_URI, null, null);

                        // All rows are already deleted here. If "contacts" is not an array, the
                        // table stays empty, yet the version is still saved below.
                        Object tmpObj = jsonResponse.get("contacts");

                        if(tmpObj instanceof JSONArray) {
                            JSONArray jsonArray = jsonResponse.getJSONArray("contacts");

                            for(int i =0; i < jsonArray.length(); i++) {
                                JSONObject rec = jsonArray.getJSONObject(i);

                                // Records whose name is missing, empty or JSON null are skipped.
                                if(rec.has("nom") && !rec.getString("nom").equals("") && !rec.isNull("nom")) {
                                    ContentValues contentValues = new ContentValues();

                                    // A record without "id" throws JSONException. This ends the
                                    // loop after the delete, leaves later contacts out and skips
                                    // saving the version.
                                    contentValues.put("DJANAH_CONTACT_ID", rec.getString("id"));
                                    contentValues.put("DJANAH_CONTACT_NAME", rec.getString("nom"));
                                    // The text "null", which optString returns for a JSON null, is
                                    // stored as an empty string. A missing key gives an empty
                                    // string.
                                    if(rec.optString("num_tel_fixe").equals("null")) contentValues.put("DJANAH_CONTACT_MAIN_PHONE", "");
                                    else  contentValues.put("DJANAH_CONTACT_MAIN_PHONE", rec.optString("num_tel_fixe"));

                                    if(rec.optString("num_tel_mobile").equals("null")) contentValues.put("DJANAH_CONTACT_MOBILE_PHONE", "");
                                    else contentValues.put("DJANAH_CONTACT_MOBILE_PHONE", rec.optString("num_tel_mobile"));

                                    if(rec.optString("sip").equals("null")) contentValues.put("DJANAH_CONTACT_SIP", "");
                                    else contentValues.put("DJANAH_CONTACT_SIP", rec.optString("sip"));

                                    if(rec.optString("email").equals("null")) contentValues.put("DJANAH_CONTACT_EMAIL", "");
                                    else contentValues.put("DJANAH_CONTACT_EMAIL", rec.optString("email"));

                                    if(rec.optString("etat").equals("null")) contentValues.put("DJANAH_CONTACT_STATUS", "");
                                    else  contentValues.put("DJANAH_CONTACT_STATUS", rec.optString("etat"));

                                    // One insert per accepted record, in array order.
                                    this.getContentResolver().insert(DjanahContactProvider.CONTENT_URI, contentValues);
                                }
                            }
                        }

                        // Saved only after the inserts, so an exception earlier leaves the old
                        // version and a later tick retries the update.
                        mConfigurationService.putString("IVES_DJANAH_CONTACTS_VERSION.", onlineContactListVersion, true);
                    }
                }
            }

        } catch (JSONException e) {
            // Parse errors are only logged. The timer keeps running.
            Log.e(TAG, "Error parsing JSON: " + e);

        } catch (Exception e){
            Log.e(TAG, "Exception in processFinishJSON : " + e);
        }
    }

    @Override
    public void processJSONError(String p_error) {
    }

    @Override
    public void processFinishSuccess(RequestIdentifier p_requestIdentifier) {
    }

    @Override
    public void processFinishError(RequestIdentifier p_requestIdentifier) {
        // Ordinary request errors are only logged, and polling continues at the current rate.
        Log.d(TAG, "processFinishError");
    }

    @Override
    public void processFinishErrorHashTemp(RequestIdentifier p_requestIdentifier) {
        Log.d(TAG, "processFinishErrorHashTemp ");
        try {
            processFinishErrorHashTempCount++;
            // Stops the timer and the pending request, so no ticks run during the renewal.
            stopHttpConnection();
            if(processFinishErrorHashTempCount < MAX_ERROR_HASHTEMP_RETRY) {
                // The renewal reports back through delegate. processFinishSuccessHashTemp then
                // restarts polling.
                new HashTempRenewal(getApplicationContext()).delegate = this;
            } else {
                // Polling stays stopped until a new start command resets the count.
                Log.d(TAG, "Renewing HashTemp failed "+processFinishErrorHashTempCount+" times. Stop retrying now.");
            }
        } catch (Exception e) {
            Log.e(TAG, "renewHashTemp failed :" + e.getMessage());
        }
    }

    @Override
    public void processFinishSuccessHashTemp(RequestIdentifier p_requestIdentifier) {
        Log.d(TAG, "processFinishSuccessHashTemp");
        // Restarts with the current schedule. The failure count is not reset, so earlier failures
        // still count toward the limit.
        startBackgroundPerform();
    }

    private void stopHttpConnection() {
        if(mTimer != null) {
            mTimer.cancel();
        }
        if(mTimerTask != null) {
            mTimerTask.cancel();
        }
        if(mRenewHashTemp != null) {
            mRenewHashTemp.cancel(true);
        }
        if(getDjanahContactListVersionHttpConnection != null) {
            getDjanahContactListVersionHttpConnection.cancel(true);
        }
    }
    /**
     * The new delay applies at the next startBackgroundPerform and is replaced by the slow period
     * on the next start command.
     */
    public  void setTimer(int p_delay) {
        contactsRequestSchedule = p_delay;
    }
}
