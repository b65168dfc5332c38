/*
 * Runs as a started Android service that carries out one of three location jobs, chosen by the
 * "locationAction" int extra on each start intent. It can check whether device location settings
 * satisfy a single balanced-power request and report success through a Messenger the caller
 * supplies, prompting the user a limited number of times when they are not met. It can subscribe
 * to fused location updates and store latitude, longitude, accuracy and timestamp in the
 * configuration service. It can also fetch a JSON document, pass its address and country code to a
 * URL given in the intent, and broadcast the returned ipauth value.
 */
package org.fenvavia.ngn.services.impl;

import android.app.Service;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.R;
import org.json.JSONObject;

public class NgnLocationService extends Service {

    private static final String TAG = "NgnLocationService";
    /**
     * One minute between regular location updates in startLocationUpdates.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 60000;
    /**
     * Derived as 60000 / 2 = 30000 ms, so updates are accepted at most twice a minute even when
     * other clients cause more frequent fixes.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /**
     * Action of every broadcast made by sendMessage; receivers read the "ipauth" int extra, which
     * is 0 on each failure path of the IP lookup.
     */
    public static final String ACTION_IPGEOLOC_RESULT = "action-ipgeoloc-result";
    public static final String HEADER_CALLER_LOCATION = "X-Caller-Location";

    /**
     * Values of the "locationAction" extra; onStartCommand ignores any other value without doing
     * anything.
     */
    public static final int LOCATION_CHECK_AVAILABILITY_REQUEST = 1;
    public static final int LOCATION_GET_UPDATES_REQUEST = 2;
    public static final int IP_LOCATION = 3;

    /**
     * Request code handed to startResolutionForResult, so the main activity can recognise the
     * answer from the location settings dialog.
     */
    public static final int REQUEST_CHECK_SETTINGS = 444;
    private NgnConfigurationService configurationService;

    /**
     * Taken from the "url" extra and kept across start commands; getGeoloc appends
     * "&countryCode=...&ip=..." to it directly, so it should already carry a query part.
     */
    private String url;

    /**
     * Client and callback are kept so the active subscription can be removed before a new one is
     * made and in onDestroy.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback locationCallback;

    private LocationRequest locationRequest;
    /**
     * Reply channel from the "messager" extra; only the settings check uses it, and when it is
     * null a successful check is not reported.
     */
    private Messenger messenger;

    /**
     * Not bindable; callers talk to the service through start intents, the Messenger extra and
     * broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Extras are read before the action is dispatched, so a Messenger or url sent in the same
        // intent is already in place for that action.
        if (intent != null) {
            if (intent.hasExtra("messager")) {
                messenger = (Messenger) intent.getParcelableExtra("messager");
            }
            if (intent.hasExtra("url")) {
                url = intent.getStringExtra("url");
            }
            if (intent.hasExtra("locationAction")) {
                int action = intent.getIntExtra("locationAction", LOCATION_CHECK_AVAILABILITY_REQUEST);
                Log.d(TAG, "onStartCommand action: " + action);
                switch (action) {
                    case LOCATION_CHECK_AVAILABILITY_REQUEST:
                        checkLocationAvailability();
                        break;
                    case LOCATION_GET_UPDATES_REQUEST:
                        startLocationUpdates();
                        break;
                    case IP_LOCATION:
                        getPublicIp();
                        break;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void checkLocationAvailability() {
        Log.d(TAG, "checkLocationAvailability");
        configurationService = ((NgnConfigurationService) NgnEngine.getInstance().getConfigurationService());

        //Set a LocationRequest object that is specifying the speed and accuracy of the location update request.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(10000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setNumUpdates(1);


        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();

        //Set location request
        builder.addLocationRequest(locationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();


        //Check if system location settings are satisfied
        SettingsClient settingsClient = LocationServices.getSettingsClient(NgnApplication.getContext());
        // The check runs asynchronously; the listeners added below run later, on the main thread
        // by default.
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(locationSettingsRequest);

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // The status code decides whether the user can be asked to turn location on.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        Log.d(TAG, "FailureListener resolution required. Location is turned OFF.");
                        // Persisted counter limits prompts across restarts: at 0 the dialog is
                        // shown and 1 is stored, at 1 a toast is shown and 2 is stored, and at 2
                        // or more nothing happens.
                        int activationRequestsCount = configurationService.getInt(
                                "IVES_LOCATION_REQUEST_COUNT.", 0);
                        Log.d(TAG, "activationRequestsCount: " + activationRequestsCount);
                        //Max 1 time request
                        if (activationRequestsCount < 1) {
                            ++activationRequestsCount;
                            try {
                                // The counter is stored before the dialog is started, so the limit
                                // still holds if starting the resolution throws.
                                configurationService.putInt("IVES_LOCATION_REQUEST_COUNT.", activationRequestsCount, true);
                                ResolvableApiException resolvable = (ResolvableApiException) e;
                                //Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult()
                                resolvable.startResolutionForResult(NgnEngine.getInstance().getMainActivity(), REQUEST_CHECK_SETTINGS);

                            } catch (IntentSender.SendIntentException sendEx) {
                                //IGNORE
                            }
                        }
                        else if (activationRequestsCount < 2) {
                            ++activationRequestsCount;
                            Log.d(TAG, "activationRequestCount:" + activationRequestsCount);
                            configurationService.putInt("IVES_LOCATION_REQUEST_COUNT.", activationRequestsCount, true);
                            Toast.makeText(NgnApplication.getContext(),  R.string.location_off_prevent_emergency, Toast.LENGTH_LONG).show();
                        }
                        break;
                    // No dialog can fix this case, so nothing is shown and nothing is sent through
                    // the Messenger.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        //Location settings are not satisfied. However, we have no way to fix the settings so we won't show the dialog
                        Log.d(TAG, "failureListener settings change unavailable");
                        break;
                }
            }
        });

        // Only success is reported through the Messenger, as a bundle with "locationAvailable" set
        // to true; a failed check sends no reply.
        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                //Settings of device are satisfied and we can initiate location requests here
                if (messenger != null) {
                    Message message = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("locationAvailable", true);
                    message.setData(bundle);
                    try {
                        messenger.send(message);
                    }
                    catch (RemoteException e) {
                        Log.e(TAG, "Error: " + e);
                    }
                }
            }
        });
    }

    /**
     * Starts continuous updates every 60 s (fastest 30 s), replacing any subscription made by an
     * earlier start command.
     */
    private void startLocationUpdates() {
        Log.d(TAG, "startLocationUpdates");
        configurationService = ((NgnConfigurationService) NgnEngine.getInstance().getConfigurationService());
        locationRequest = new LocationRequest();
        locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        builder.build();

        // Removing the old callback first keeps a repeated start command from leaving two
        // subscriptions writing the same keys.
        if (mFusedLocationClient != null && locationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(locationCallback);
        }
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // When updates arrive batched, the most recent fix is the one stored.
                Location location = locationResult.getLastLocation();
                Log.d(TAG, "Location Callback results: latitude: " + location.getLatitude() +
                        " longitude: " + location.getLongitude() + " accuracy: " + location.getAccuracy());

                // Each value is written under its own key, so a reader may see a mix of old and
                // new values between these writes.
                configurationService.putDouble("IVES_LOCATION_LATITUDE.", location.getLatitude(), true);
                configurationService.putDouble("IVES_LOCATION_LONGITUDE.", location.getLongitude(), true);
                configurationService.putDouble("IVES_LOCATION_ACCURACY.", location.getAccuracy(), true);
                // Elapsed-realtime nanoseconds since boot, not wall-clock time, so it can only be
                // compared with the same clock.
                configurationService.putLong("IVES_LOCATION_TS.", location.getElapsedRealtimeNanos(), true);
            }
        };

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(NgnApplication.getContext());
        // onStartCommand runs on the main thread, so Looper.myLooper() delivers location callbacks
        // on the main looper.
        mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    /**
     * First of two chained HTTP requests: it reads an address and country code from a JSON
     * document and hands them to getGeoloc, broadcasting 0 if anything is missing or fails.
     */
    private void getPublicIp() {
        Log.d(TAG, "getPublicIp start.");
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(getString(R.string.url_geoplugin))
                .get()
                .build();
        Log.d(TAG, "URL:" + request.url().toString());

        // enqueue runs the call asynchronously; both callbacks run on an OkHttp worker thread, not
        // the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "getPublicIp onFailure: " + e.getMessage());
                sendMessage(0, ACTION_IPGEOLOC_RESULT);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int httpStatusCode = response.code();
                // string() reads the whole body and closes it, so the body is read once and kept
                // before any checks.
                String body = response.body().string();
                // isSuccessful accepts any 2xx code, so together with the equality test only
                // exactly 200 passes.
                if (httpStatusCode == 200 && response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        // Both keys must be present and non-empty; a malformed body raises a
                        // JSONException, which the catch turns into a 0 broadcast.
                        if (jsonObject.has("geoplugin_request") && jsonObject.has("geoplugin_countryCode")) {
                            String publicIp = jsonObject.getString("geoplugin_request");
                            String countryCode = jsonObject.getString("geoplugin_countryCode");
                            if (publicIp.length() > 0 && countryCode.length() > 0) {
                                // On this path the broadcast is made by getGeoloc rather than
                                // here.
                                getGeoloc(countryCode, publicIp);
                            } else {
                                sendMessage(0, ACTION_IPGEOLOC_RESULT);
                            }
                        } else {
                            sendMessage(0, ACTION_IPGEOLOC_RESULT);
                        }
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Exception: " + e.getMessage());
                        sendMessage(0, ACTION_IPGEOLOC_RESULT);
                    }
                } else {
                    sendMessage(0, ACTION_IPGEOLOC_RESULT);
                }
            }
        });
    }

    /**
     * Second request: with url ending "?k=v" and countryCode "FR", the request goes to
     * "...?k=v&countryCode=FR&ip=" followed by the address. Both values are appended without URL
     * encoding.
     */
    private void getGeoloc(String countryCode, String publicIp) {
        Log.d(TAG, "getGeoloc start. countryCode= " + countryCode + " / ip= " + publicIp);
        OkHttpClient client = new OkHttpClient();

        String URLAppend = url;
        URLAppend += "&countryCode=" + countryCode + "&ip=" + publicIp;
        Log.d(TAG, "URLAppend: " + URLAppend);

        Request request = new Request.Builder()
                .url(URLAppend)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "getGeoloc onFailure: " + e.getMessage());
                sendMessage(0, ACTION_IPGEOLOC_RESULT);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int httpStatusCode = response.code();
                String body = response.body().string();
                if (httpStatusCode == 200 && response.isSuccessful()) {
                    Log.d(TAG, "Response: " + body);
                    //IPAUTH
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        if (jsonObject.has("ipauth")) {
                            // getInt accepts a number or a numeric string; any other value throws
                            // JSONException and is broadcast as 0.
                            int ipAuth = jsonObject.getInt("ipauth");
                            Log.d(TAG, "IPAUTH: " + ipAuth);
                            // The server's value is broadcast unchanged, so a server value of 0
                            // cannot be told apart from a failure.
                            sendMessage(ipAuth, ACTION_IPGEOLOC_RESULT);
                        } else {
                            sendMessage(0, ACTION_IPGEOLOC_RESULT);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception: " + e.getMessage());
                        sendMessage(0, ACTION_IPGEOLOC_RESULT);
                    }
                } else {
                    sendMessage(0, ACTION_IPGEOLOC_RESULT);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        //Stop location updates to save battery life
        if (mFusedLocationClient != null && locationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(locationCallback);
        }
        super.onDestroy();
    }

    /**
     * Sends an implicit broadcast with the given action and the value under "ipauth"; every result
     * of the IP lookup reaches listeners only this way.
     */
    private void sendMessage(int ipAuth, String action) {
        Log.d(TAG, "sendMessage: message= " + ipAuth + " ,action= " + action);
        Intent intent = new Intent(action);
        intent.putExtra("ipauth", ipAuth);
        sendBroadcast(intent);
    }
}
