/*
 * Polls a web endpoint for the images tied to communication modes every 90 seconds, stores the
 * first returned JSON object in configuration, and also sends a chosen communication mode to the
 * server. startBackgroundPerform schedules a Timer whose task posts to a Handler, which starts a
 * TaskHttpConnection with this service as delegate; replies come back through the
 * IAsyncResponseJSON callbacks below. When processFinishErrorHashTemp is called, the timer and
 * pending tasks are cancelled and a HashTempRenewal is created with this service as delegate, up
 * to a retry limit. processFinishSuccessHashTemp restarts polling, and onDestroy cancels the
 * timer.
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
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.fenvavia.imsdroid.Utils.AppConfigurationSingleton;
import org.fenvavia.imsdroid.Utils.HashTempRenewal;
import org.fenvavia.imsdroid.Utils.IAsyncResponseJSON;
import org.fenvavia.imsdroid.Utils.RenewHashTemp;
import org.fenvavia.imsdroid.Utils.RequestIdentifier;
import org.fenvavia.imsdroid.Utils.TaskHttpConnection;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunicationModeService extends Service implements IAsyncResponseJSON {
    private static String TAG = CommunicationModeService.class.getName();
    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler();

    /**
     * Used as the period, in milliseconds, of scheduleAtFixedRate with a zero initial delay, so
     * the first request runs at once and then every 90 seconds.
     */
    private static int DJANAH_COMMUNICATION_MODE_REQUEST_SCHEDULE = 90000; //90 seconds
    private static int MAX_ERROR_HASHTEMP_RETRY = 5; // 5 times
    private TaskHttpConnection getCommunicationModeHttpConnection;
    private RequestIdentifier mRequestIdentifier;
    /**
     * Fetched once when the service object is built; it holds the hashTemp read on each request
     * and the values this service stores.
     */
    private final INgnConfigurationService mConfigurationService = Engine.getInstance().getConfigurationService();
    private Timer mTimer;
    private TimerTask mTimerTask;
    private RenewHashTemp mRenewHashTemp;
    // Counts failed hashTemp renewals so that retrying stops after MAX_ERROR_HASHTEMP_RETRY attempts
    private int processFinishErrorHashTempCount = 0;
    private TaskHttpConnection mTaskHttpConnectionGetSkills;
    private TaskHttpConnection mTaskHttpConnectionSetSkills;
    private TaskHttpConnection mTaskHttpConnectionGetSkillsImages;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind done");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Android calls onUnbind once all clients have unbound, so the service stops with its last
        // client, and onDestroy then cancels the timer.
        stopSelf();
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Resetting here gives every fresh start the full retry budget; a renewal success does not
        // reset it.
        processFinishErrorHashTempCount =0;
        startBackgroundPerform();
        // START_NOT_STICKY means the system does not recreate the service after killing it;
        // polling resumes only on a new start.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }



    public class LocalBinder extends Binder {
        public CommunicationModeService getService() {
            return CommunicationModeService.this;
        }
    }

    public void startBackgroundPerform() {
        // Cancelling the previous Timer first keeps a single schedule alive, since this is called
        // from both onStartCommand and processFinishSuccessHashTemp; a cancelled Timer cannot be
        // rescheduled, hence the new one.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer thread, so the work is posted to mHandler, which
                // belongs to the thread that built the service, and the AsyncTask is started from
                // there.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        try{
                            // Read on every tick so that a renewed hashTemp is used by the next
                            // request.
                            String mHashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");
                            // When this preference is off, each tick does nothing but the timer
                            // keeps firing.
                            if (AppConfigurationSingleton.getInstance().hasSpecificListPreferenceDisplay()) {
                                // Only the query part goes through URLEncoder, so for example
                                // "?hashTemp=abc" is appended as "%3FhashTemp%3Dabc" after the
                                // page value.
                                StringBuilder ub = new StringBuilder(((Engine) Engine.getInstance()).getScreenService().getWebViewHome())
                                        .append("&page=ajaxService/user_comp_images.php")
                                        .append(URLEncoder.encode(String.format("?hashTemp=%s", mHashTemp), "UTF-8"));
                                // A URISyntaxException or encoding error lands in the catch below,
                                // so that tick is skipped and the next one tries again.
                                URI uri = new URI(ub.toString());
                                Log.d(TAG,"GET_COMMUNICATION_MODE_ASSOCIATED_IMAGE uri: "+uri.getPath());
                                RequestIdentifier requestIdentifier = new RequestIdentifier(RequestIdentifier.RequestType.GET_COMMUNICATION_MODE_ASSOCIATED_IMAGE);
                                mTaskHttpConnectionGetSkillsImages = new TaskHttpConnection(uri,requestIdentifier);
                                // The delegate must be set before execution so the result
                                // callbacks reach this service.
                                mTaskHttpConnectionGetSkillsImages.delegate = CommunicationModeService.this;
                                mTaskHttpConnectionGetSkillsImages.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }catch (Exception e){
                            Log.e(TAG, "Exception : " + e);
                        }
                    }
                });

            }
        };
        mTimer.scheduleAtFixedRate(mTimerTask,0,DJANAH_COMMUNICATION_MODE_REQUEST_SCHEDULE);
    }

    @Override
    public void processFinishJSON(JSONArray getJSONarrayList) {
        Log.d(TAG,"processFinishJSON output: "+getJSONarrayList);
    }

    @Override
    public void processFinishJSON(JSONArray getJSONarrayList, RequestIdentifier requestIdentifier) {
        Log.d(TAG,"processFinishJSON requestIdentifier: "+requestIdentifier.getRequestType() +" , output: "+getJSONarrayList);
        try {
            // A null reply is ignored and the previously stored images stay in place.
            if (getJSONarrayList != null) {
                JSONObject JObj;
                try {
                    switch (requestIdentifier.getRequestType()) {
                        case GET_COMMUNICATION_MODE_ASSOCIATED_IMAGE:
                            // The preference is checked again at reply time, so a reply arriving
                            // after it was turned off is dropped.
                            if (AppConfigurationSingleton.getInstance().hasSpecificListPreferenceDisplay()) {
                                if(getJSONarrayList.length()>0) {
                                    // Only the first element is kept, stored as its JSON text; an
                                    // empty array leaves the earlier value unchanged.
                                    JObj = getJSONarrayList.getJSONObject(0);
                                    mConfigurationService.putString("IVES_DJANAH_COMMUNICATION_MODE_IMAGES.", JObj.toString(), true);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing JSON: " + e);
                }
            }
        }catch (Exception e){
            Log.e(TAG, "Exception in processFinishJSON : " + e);
        }
    }

    @Override
    public void processFinishSuccess(RequestIdentifier p_requestIdentifier) {
        Log.d(TAG,"processFinishSuccess : "+p_requestIdentifier.getRequestType());
        // Only the skill update sent by storeCommunicationModeIntoDB produces a broadcast; a
        // successful image poll reaches this with no effect.
        switch(p_requestIdentifier.getRequestType()) {
            case SET_SKILL_REQUEST:
                sendMessage("","event-set-skill-request-success");
                break;
            default:
                break;
        }
    }

    @Override
    public void processFinishError(RequestIdentifier p_requestIdentifier) {
        Log.d(TAG,"processFinishError: "+p_requestIdentifier.getRequestType());
        switch (p_requestIdentifier.getRequestType()) {
            case SET_SKILL_REQUEST:
                sendMessage("","event-set-skill-request-error");
                break;
            default:
                break;
        }
    }

    @Override
    public void processFinishErrorHashTemp(RequestIdentifier p_requestIdentifier) {
        Log.d(TAG,"processFinishErrorHashTemp ");
        try {
            processFinishErrorHashTempCount++;
            // Cancelling the timer here halts polling until a renewal success restarts it through
            // startBackgroundPerform.
            stopHttpConnection();
            // The count is raised before this test, so errors 1 to 4 each create a HashTempRenewal
            // and the fifth only logs; since success does not reset the count, errors add up
            // across renewals until the next onStartCommand.
            if (processFinishErrorHashTempCount < MAX_ERROR_HASHTEMP_RETRY) { new HashTempRenewal(getApplicationContext()).delegate = this;
            }else{
                Log.d(TAG,"Renewing HashTemp failed " + processFinishErrorHashTempCount + " times. Stop retrying now.");
            }
        }catch (Exception e){
            Log.e(TAG,"renewHashTemp failed :" + e.getMessage());
        }
    }

    @Override
    public void processFinishSuccessHashTemp(RequestIdentifier p_requestIdentifier) {
        Log.d(TAG,"processFinishSuccessHashTemp");
        startBackgroundPerform();
    }


    @Override
    public void processJSONError(String p_error) {

    }

    /**
     * Cancels the polling timer and the tracked tasks; after this, startBackgroundPerform must
     * build a new Timer rather than reuse this one.
     */
    private void stopHttpConnection() {
        if(mTimer!=null) mTimer.cancel();
        if(mTimerTask!=null) mTimerTask.cancel();
        if(mRenewHashTemp!=null) mRenewHashTemp.cancel(true);
        if(getCommunicationModeHttpConnection!=null) getCommunicationModeHttpConnection.cancel(true);
        if(mTaskHttpConnectionGetSkills!=null) mTaskHttpConnectionGetSkills.cancel(true);
    }

    // Broadcasts a message to the registered receivers
    private void sendMessage(String p_message) {
        Intent intent = new Intent("event-user-skill-received");
        intent.putExtra("message", p_message);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts under the given action with the text in the "message" extra, for listeners
     * registered on that action.
     */
    private void sendMessage(String p_message,String p_action) {
        Log.d(TAG, "sendMessage: message= "+p_message+" , action= "+p_action);
        Intent intent = new Intent(p_action);
        intent.putExtra("message", p_message);
        sendBroadcast(intent);
    }

    public void storeCommunicationModeIntoDB(String p_skill) {
        // The mode is saved locally before the request is sent, so it stays saved even if the
        // request fails; the result is reported by the "event-set-skill-request-success" or
        // "event-set-skill-request-error" broadcast.
        mConfigurationService.putString("IVES_DJANAH_COMMUNICATION_MODE.",p_skill,true);
        try {
            StringBuilder ub = new StringBuilder(((Engine) Engine.getInstance()).getScreenService().getWebViewHome())
                    .append("&page=ajax/get_competences.php")
                    .append(URLEncoder.encode(String.format("?hashTemp=%s&changeto=%s&competence=%s",mConfigurationService.getString("IVES_HASHTEMP.", ""),p_skill,"toutes"), "UTF-8"));
            URI uri = new URI(ub.toString());
            RequestIdentifier requestIdentifier = new RequestIdentifier(RequestIdentifier.RequestType.SET_SKILL_REQUEST);
            Log.d(TAG, "URL appelee: " + uri.getPath());
            mTaskHttpConnectionSetSkills = new TaskHttpConnection(uri,requestIdentifier);
            mTaskHttpConnectionSetSkills.delegate = this;
            mTaskHttpConnectionSetSkills.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch (Exception e) {
            Log.e(TAG,"storeCommunicationModeIntoDB failed "+e.getMessage());
        }
    }
}
