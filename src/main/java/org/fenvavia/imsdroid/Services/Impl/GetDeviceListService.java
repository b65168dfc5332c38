/*
 * Requests the device list once from AndroidDeviceList.php under the screen service's base URL. A
 * non-empty JSON array reply is saved as text in configuration under IVES_CAMERA_ROTATED_LIST.
 * Each onStartCommand calls startBackgroundPerform, which schedules one request through a one-shot
 * Timer task posted to mHandler. A failed request calls startBackgroundPerform again, and
 * retryCount limits the total attempts, the first included, to MAX_RETRY. The remaining callbacks
 * do nothing.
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

/**
 * Service to fetch the Android device list from the server and store it
 */
public class GetDeviceListService extends Service implements IAsyncResponseJSON {
    private static String TAG = GetDeviceListService.class.getCanonicalName();
    private final Handler mHandler = new Handler();
    private final INgnConfigurationService mConfigurationService = Engine.getInstance().getConfigurationService();
    private Timer mTimer;
    private TimerTask mTimerTask;
    private TaskHttpConnection getDeviceListHttpConnection;
    private RequestIdentifier mRequestIdentifier;

    private static int MAX_RETRY = 5;
    /**
     * Never reset, so it counts attempts across every start command for the life of this instance.
     * After five attempts, further starts send nothing.
     */
    private int retryCount = 0;

    /**
     * Member class for service connection binder
     */
    public class LocalBinder extends Binder {
        public GetDeviceListService getService() {
            return GetDeviceListService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind done");
        return mBinder;
    }
    /**
     * Declared after onBind but set at construction, so it is ready before any bind.
     */
    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate()  {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startBackgroundPerform();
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
        // Attempts run while retryCount is 0 through 4, which is five requests. The sixth call
        // does nothing.
        if(retryCount < MAX_RETRY) {
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new Timer();
            mTimerTask = new TimerTask() {
                public void run() {
                    mHandler.post(new Runnable() {
                        public void run() {
                            try {
                                mRequestIdentifier = new RequestIdentifier(RequestIdentifier.RequestType.GET_DEVICE_LIST);

                                // The file name is appended directly, so the base URL has to end
                                // with a path separator.
                                StringBuilder builder = new StringBuilder(((Engine)Engine.getInstance()).getScreenService().getBaseUrl())
                                        .append("AndroidDeviceList.php");    // build URL
                                URI uri = new URI(builder.toString());
                                Log.d(TAG, "GET_DEVICE_LIST uri: "+ uri);

                                getDeviceListHttpConnection = new TaskHttpConnection(uri, mRequestIdentifier);
                                getDeviceListHttpConnection.delegate = GetDeviceListService.this;
                                getDeviceListHttpConnection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            } catch (Exception e) {
                                Log.e(TAG, "Exception : " + e);
                            }
                        }
                    });
                }
            };
            // One run with no delay and no period. Retries come only from processFinishError.
            mTimer.schedule(mTimerTask, 0);

            // Counted when a request is scheduled, not when it fails, so successful attempts also
            // use up the limit.
            retryCount++;
        }
    }

    @Override
    public void processFinishJSON(JSONArray output) {
    }

    @Override
    public void processFinishJSON(JSONArray output, RequestIdentifier requestIdentifier) {
        Log.d(TAG, "processFinishJSON requestIdentifier: "+ requestIdentifier.getRequestType() + " , output: " +output);

        if (output == null) {
            return;
        }

        try {
            switch (requestIdentifier.getRequestType()) {
                case GET_DEVICE_LIST:
                    // An empty array keeps the previously saved list.
                    if(output.length() != 0) {
                        mConfigurationService.putString("IVES_CAMERA_ROTATED_LIST.", output.toString(), true);
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in processFinishJSON : " + e);
        }
    }

    @Override
    public void processJSONError(String p_error) {
    }

    @Override
    public void processFinishSuccess(RequestIdentifier p_requestIdentifier) {
        switch (p_requestIdentifier.getRequestType()) {
            case GET_DEVICE_LIST:
                break;
            default:
                break;
        }
    }

    @Override
    public void processFinishError(RequestIdentifier p_requestIdentifier) {
        Log.d(TAG, "processFinishError: "+ p_requestIdentifier.getRequestType());
        switch (p_requestIdentifier.getRequestType()) {
            case GET_DEVICE_LIST:
                // Each failure schedules one more attempt until retryCount reaches MAX_RETRY.
                startBackgroundPerform();
                break;
            default:
                break;
        }
    }

    @Override
    public void processFinishErrorHashTemp(RequestIdentifier p_requestIdentifier) {
    }

    @Override
    public void processFinishSuccessHashTemp(RequestIdentifier p_requestIdentifier) {
    }
}
