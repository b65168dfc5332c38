/*
 * Polls get_meetings.php every 30 seconds with the saved hashTemp and broadcasts meeting
 * conference values with action ACTION_MEETING_CONF. onStartCommand starts no polling. It begins
 * only when a bound client calls startRequestFromMain or startBackgroundPerform. Replies arrive in
 * the two-argument processFinishJSON, which sends one broadcast for each record holding
 * open_conf_id. The Timer runs until another start replaces it or the service is destroyed.
 */
package org.fenvavia.imsdroid.Services.Impl;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import fr.drasatra.engine.Engine;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.fenvavia.imsdroid.Utils.IAsyncResponseJSON;
import org.fenvavia.imsdroid.Utils.RequestIdentifier;
import org.fenvavia.imsdroid.Utils.TaskHttpConnection;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IVRMeetingService extends Service implements IAsyncResponseJSON{
    private static String TAG = IVRMeetingService.class.getCanonicalName();
    private final Handler mHandler = new Handler();
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Set on every tick instead of at construction, so each request reads the current hashTemp.
     */
    private INgnConfigurationService mConfigurationService;
    private RequestIdentifier mRequestIdentifier;
    private TaskHttpConnection getIVRMeeting;
    /**
     * Receivers match this action and read the value from the "message" extra.
     */
    public final static  String ACTION_MEETING_CONF = "action-meeting-conf";
    private int processFinishErrorHashTempCount = 0;

    /**
     * Member class for service connection binder
     */
    public class LocalBinder extends Binder {
        public IVRMeetingService getService() {
            return IVRMeetingService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return  mBinder;
    }
    /**
     * Set at construction, even though it is declared after onBind.
     */
    private final IBinder mBinder = new IVRMeetingService.LocalBinder();

    @Override
    public void processFinishSuccessHashTemp(RequestIdentifier p_requestIdentifier) {
    }

    public void processFinishJSON(JSONArray output) {
    }

    /**
     * The other response types are ignored. Records are handled in array order, each one on its
     * own.
     */
    public void processFinishJSON(JSONArray output, RequestIdentifier requestIdentifier) {
        if (output == null) {
            return;
        }

        try {
            switch (requestIdentifier.getRequestType()) {
                case GET_MEETING_CONF:
                    for (int i = 0; i < output.length(); i++) {
                        JSONObject rec = output.getJSONObject(i);
                        if (rec.has("open_conf_id")) {
                            // An open_conf_id of "false" is sent as is. Otherwise prefixeConf is
                            // prepended, so "9" and "123" give "9123". A missing prefixeConf
                            // throws JSONException and ends the loop, but earlier broadcasts have
                            // already been sent.
                            if (rec.getString("open_conf_id").equals("false")) {
                                sendMessage(rec.getString("open_conf_id"), ACTION_MEETING_CONF);
                            } else {
                                sendMessage(rec.getString("prefixeConf") + rec.getString("open_conf_id"), ACTION_MEETING_CONF);
                            }
                        }
                    }
                    break;

                default:
                    break;
            }

        } catch (JSONException e) {
            Log.e(TAG, "Error parsing JSON: " + e);

        } catch (Exception e) {
            Log.e(TAG, "Exception in processFinishJSON : " + e);
        }
    }

    public void processJSONError(String p_error) {
    }

    @Override
    public void processFinishSuccess(RequestIdentifier p_requestIdentifier) {
    }

    @Override
    public void processFinishError(RequestIdentifier p_requestIdentifier) {
    }

    @Override
    public void processFinishErrorHashTemp(RequestIdentifier p_requestIdentifier) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // Defers to Service and starts no polling.
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public void onDestroy() {
        if(mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    public void startRequestFromMain() {
        Log.d(TAG, "startBackgroundPerform: IVR");
        startBackgroundPerform(RequestIdentifier.RequestType.GET_MEETING_CONF);
    }

    public void startBackgroundPerform(final RequestIdentifier.RequestType requestType) {
        Log.d(TAG, "startBackgroundPerform IVR");

        // Cancelling the old Timer keeps a repeat call from running two polling loops.
        if (mTimer != null) {
            mTimer.cancel();
        }

        mTimer = new Timer();
        processFinishErrorHashTempCount = 0;

        mTimerTask = new TimerTask() {
            public void run() {
                mHandler.post(new Runnable() {
                    public void run()
                    {
                        try {
                            // The engine's configuration is fetched again on each tick before
                            // hashTemp is read.
                            mConfigurationService = Engine.getInstance().getConfigurationService();
                            String hashtemp = mConfigurationService.getString("IVES_HASHTEMP.", "");

                            mRequestIdentifier = new RequestIdentifier(requestType);
                            // The page path and hashTemp are appended to the web view home. Home
                            // "W" with hashTemp "T" gives
                            // "W&page=ajaxService/get_meetings.php?hashTemp=T".
                            StringBuilder builder = new StringBuilder(((Engine)Engine.getInstance()).getScreenService().getWebViewHome())
                                    .append("&page=ajaxService/get_meetings.php?hashTemp="+hashtemp);    // build URL

                            // A malformed URI throws, and the catch below logs it. The timer keeps
                            // running, so the next tick tries again.
                            URI uri = new URI(builder.toString());
                            // the hashTemp token is masked in the log
                            Log.d(TAG, "RequestURI: "+ uri.toString().replace("hashTemp=" + hashtemp, "hashTemp=***"));

                            getIVRMeeting = new TaskHttpConnection(uri, mRequestIdentifier);
                            getIVRMeeting.delegate = IVRMeetingService.this;
                            getIVRMeeting.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        } catch (Exception e) {
                            Log.e(TAG, "Exception : " +e);
                        }
                    }
                });
            }
        };
        // The first run starts at once (delay 0), then every 30000 ms at a fixed rate.
        mTimer.scheduleAtFixedRate(mTimerTask, 0, 30000);  // 30 secs
    }

    private void sendMessage(String p_message, String p_action) {
        Log.d(TAG, "sendMessage: message= "+p_message+" , action= "+ p_action);
        Intent intent = new Intent(p_action);
        intent.putExtra("message", p_message);

        // A broadcast by action only, with no target component, so any receiver registered for the
        // action gets it.
        sendBroadcast(intent);
    }
}
