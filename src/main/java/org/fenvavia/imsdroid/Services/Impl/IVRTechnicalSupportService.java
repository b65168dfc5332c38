/*
 * Fetches a technical support number from a server configuration page and broadcasts it to the
 * app. A client binds through LocalBinder, then calls startRequestFromMain or
 * startBackgroundPerform. A Timer fires once, the work is posted back through mHandler, and a
 * TaskHttpConnection runs the HTTP request on the AsyncTask thread pool. The reply returns through
 * processFinishJSON, which broadcasts each num_tech_support value it finds. onDestroy cancels any
 * pending timer.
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

public class IVRTechnicalSupportService extends Service implements IAsyncResponseJSON{

    private static String TAG = IVRTechnicalSupportService.class.getCanonicalName();
    /**
     * Action of the outgoing broadcast; its "message" extra carries the number.
     */
    public static final String ACTION_TECHNICAL_SUPPORT_NUMBER = "action-technical-support-number";
    private INgnConfigurationService mConfigurationService;
    /**
     * Bound to the looper of the thread that constructs the service, so work posted here leaves
     * the Timer thread.
     */
    private final Handler mHandler = new Handler();
    private Timer mTimer;
    private TimerTask mTimerTask;
    private RequestIdentifier mRequestIdentifier;
    private TaskHttpConnection getIVRTechnicalSupportNum;
    private int processFinishErrorHashTempCount = 0;
    private final IBinder mBinder = new LocalBinder();

    /**
     * Gives in-process clients a direct reference to this service after binding, so they can call
     * its public methods.
     */
    public class LocalBinder extends Binder {
        public IVRTechnicalSupportService getService() {
            return IVRTechnicalSupportService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void processFinishSuccessHashTemp(RequestIdentifier p_requestIdentifier) {

    }

    @Override
    public void processFinishErrorHashTemp(RequestIdentifier p_requestIdentifier) {

    }

    @Override
    public void processFinishSuccess(RequestIdentifier p_requestIdentifier) {

    }

    @Override
    public void processFinishError(RequestIdentifier p_requestIdentifier) {

    }
    /**
     * Only GET_TECHNICAL_SUPPORT_NUMBER is handled, and a null array does nothing. Each element
     * that has num_tech_support sends its own broadcast, so an array holding two such objects
     * sends two.
     */
    @Override
    public void processFinishJSON(JSONArray output, RequestIdentifier p_requestIdentifier) {
        JSONObject jsonObject = null;
        try {
            if (output != null) {
                // A null identifier throws here and is logged by the second catch.
                switch (p_requestIdentifier.getRequestType()) {
                    case GET_TECHNICAL_SUPPORT_NUMBER:
                        for (int i = 0; i < output.length(); i++) {
                            jsonObject = output.getJSONObject(i);
                            if(jsonObject.has("num_tech_support")){
                                sendMessage(jsonObject.getString("num_tech_support"), ACTION_TECHNICAL_SUPPORT_NUMBER);
                            }
                        }
                        break;
                }
            }
        } catch (JSONException e) {
            // A bad element stops the loop, but broadcasts already sent for earlier elements
            // remain sent.
            Log.e(TAG, "Error parsing JSON: " + e);
        }catch (Exception jsonError){
            Log.e(TAG, "Exception in processFinishJSON : " + jsonError);
        }
    }

    @Override
    public void processFinishJSON(JSONArray output) {

    }

    @Override
    public void processJSONError(String p_error) {

    }
    @Override
    public int onStartCommand(Intent p_intent, int p_flags, int p_startId) {


        Log.d(TAG, "onStartCommand");
        // Starting the service does not launch a request; that happens only through
        // startRequestFromMain or startBackgroundPerform.
        return super.onStartCommand(p_intent, p_flags, p_startId);
    }

    @Override
    public void onDestroy(){
        // Stops a timer that has not fired yet, so nothing new is posted after destruction; a
        // TaskHttpConnection already running is not cancelled here.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    public void startRequestFromMain(){
        Log.d(TAG, "startBackgroundPerform: IVR");
        startBackgroundPerform(RequestIdentifier.RequestType.GET_TECHNICAL_SUPPORT_NUMBER);
    }

    public void startBackgroundPerform(RequestIdentifier.RequestType p_requestType) {

        Log.d(TAG, "startBackgroundPerform IVR");

        // Cancelling the earlier Timer means a request still waiting on it is dropped rather than
        // run alongside the new one.
        if(mTimer != null){
            mTimer.cancel();
        }
            mTimer = new Timer();

            processFinishErrorHashTempCount = 0;
            mTimerTask = new TimerTask() {
                @Override
                public void run() {

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                URI requestUri = null;
                                // The configuration service is looked up on every run and assumes
                                // Engine.getInstance() is set by then; a failure is only logged by
                                // the catch below.
                                mConfigurationService = ((Engine) Engine.getInstance()).getConfigurationService();
                                String hashTemp = mConfigurationService.getString("IVES_HASHTEMP.","");

                                mRequestIdentifier = new RequestIdentifier(p_requestType);

                                // The page path is appended as plain text to the web-view home
                                // URL, with the stored hash as its hashTemp value.
                                StringBuilder builderUri = new StringBuilder(((Engine) Engine.getInstance()).getScreenService().getWebViewHome()).append("&page=ajaxService/get_config.php?hashTemp=" + hashTemp);
                                // A string that is not a valid URI throws URISyntaxException here,
                                // and the request is skipped after logging.
                                requestUri = new URI(builderUri.toString());
                                Log.d(TAG, "RequestURI path: " + requestUri.getPath());

                                getIVRTechnicalSupportNum = new TaskHttpConnection(requestUri, mRequestIdentifier);
                                // Setting the delegate before execution routes the reply to this
                                // service's processFinishJSON.
                                getIVRTechnicalSupportNum.delegate = IVRTechnicalSupportService.this;
                                // THREAD_POOL_EXECUTOR lets this request run in parallel instead
                                // of queueing behind other AsyncTasks on the default serial
                                // executor.
                                getIVRTechnicalSupportNum.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } catch (Exception e) {
                                Log.e(TAG, "Exception : " + e);
                            }

                        }
                    });

                }
            };

            // schedule task
            mTimer.schedule(mTimerTask, 0);

    }

    /**
     * Uses Context.sendBroadcast, so the intent is system-wide rather than local, with p_action as
     * its action and p_message under "message".
     */
    private void sendMessage(String p_message, String p_action){

        Log.d(TAG, "sendMessage: message= "+p_message+" , action= "+p_action);
        // Put data in the intent as an extra
        final Intent intent = new Intent(p_action);
        intent.putExtra("message", p_message);
        // Broadcast the intent
        sendBroadcast(intent);
    }
}
