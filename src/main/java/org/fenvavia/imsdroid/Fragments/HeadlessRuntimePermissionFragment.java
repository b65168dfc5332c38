/*
 * Drives Android runtime-permission requests for the main activity without any layout of its own.
 * checkRuntimePermission gathers every missing permission from a fixed set into one
 * PERMISSION_MULTIPLE request. checkSpecificRuntimePermission handles a single permission,
 * sometimes showing a rationale dialog first. The host is cast to OnPermissionGrantedListener on
 * attach and is told only when a specific permission is already granted. The instance is retained
 * across activity recreation, so dialog references are cleared on detach. The djanah
 * navigate-intent flag is raised on attach and lowered on destroy or when nothing is missing.
 */
package org.fenvavia.imsdroid.Fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fr.drasatra.djanah.R;
import fr.drasatra.djanah.djanah;
import fr.drasatra.engine.Engine;

import java.util.ArrayList;
import java.util.List;

import org.fenvavia.ngn.NgnEngine;

public class HeadlessRuntimePermissionFragment extends Fragment {
    private static String TAG = HeadlessRuntimePermissionFragment.class.getCanonicalName();

    /**
     * Request codes that results come back under. Only PERMISSION_MULTIPLE is used directly here;
     * checkSpecificRuntimePermission takes its code as an argument.
     */
    public static final int PERMISSION_CAMERA = 100;
    public static final int PERMISSION_CONTACTS = 101;
    public static final int PERMISSION_LOCATION = 102;
    public static final int PERMISSION_MICROPHONE = 103 ;
    public static final int PERMISSION_STORAGE = 104;
    public static final int PERMISSION_MULTIPLE = 105;
    public static final int PERMISSION_FULL_SCREEN_INTENT = 106;

    /**
     * Dialog references kept so an open dialog can be dismissed before a new check and when the
     * fragment leaves its activity. alertDialogLocationPermission holds the rationale dialog from
     * checkSpecificRuntimePermission, whatever permission that dialog concerns.
     */
    private AlertDialog alertDialogDeletePermissionMultiple = null;
    private AlertDialog alertDialogLocationPermission = null;
    /**
     * Counts rationale dialogs this instance has shown. Example: the first rationale case sees 0,
     * shows the dialog and moves to 1; every later rationale case sees 1 and neither shows a
     * dialog nor requests. The instance is retained, so the count survives rotation.
     */
    private int locationActivationRequestCount;


    private OnPermissionGrantedListener mListener;

    public interface OnPermissionGrantedListener {
        void onPermissionGranted(String permission);
    }

    public HeadlessRuntimePermissionFragment() {
        Log.v(TAG, ">>>>>>>>> HeadlessRuntimePermissionFragment() <<<<<<<<<<<<<");
        locationActivationRequestCount = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so locationActivationRequestCount, across activity recreation;
        // mListener is reassigned on each attach.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.d(TAG, "onAttach");

        // setNavigateIntent(true) runs only if the cast succeeds. A host without the listener is
        // only logged, and mListener keeps its earlier value, which is null if it was never set.
        try {
            mListener = (OnPermissionGrantedListener) context;
            djanah.setNavigateIntent(true);
        } catch (ClassCastException e) {
            Log.e(TAG, context.toString() + " must implement OnPermissionGrantedListener");
        }
    }

    /**
     * Deprecated, see onAttach(Context)
     */
    @SuppressWarnings("deprecation")
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Activity activity) {
        // Fragment.onAttach(Context) forwards to this overload when the host is an Activity, so
        // the listener cast runs twice. Only the Context variant changes the navigate-intent flag.
        super.onAttach(activity);
        try {
            mListener = (OnPermissionGrantedListener) activity;
        } catch (ClassCastException e) {
            Log.e(TAG, activity.toString() + " must implement OnPermissionGrantedListener");
        }
    }

    @Override
    public void onDestroy() {
        // Dialogs are closed before platform teardown. Clearing the navigate flag is wrapped so
        // that a failure is only logged.
        hideAlertDialogs();
        super.onDestroy();
        try {
            djanah.setNavigateIntent(false);
        } catch(Exception e) {
            Log.e(TAG, "onDestroy exception: " + e.getMessage());
        }
    }

    @Override
    public void onDetach() {
        // The instance is retained, so dialogs bound to the outgoing activity are closed here.
        hideAlertDialogs();
        // Dropping the references lets dialogs tied to the outgoing activity be collected; the
        // next check builds a new one.
        alertDialogLocationPermission = null;
        alertDialogDeletePermissionMultiple = null;
        super.onDetach();
    }

    /**
     * A dialog that is null or not showing is skipped; the references themselves are left set.
     */
    public void hideAlertDialogs(){
        if (this.alertDialogLocationPermission != null && this.alertDialogLocationPermission.isShowing()) {
            this.alertDialogLocationPermission.dismiss();
        }

        if(this.alertDialogDeletePermissionMultiple != null && this.alertDialogDeletePermissionMultiple.isShowing()){
            this.alertDialogDeletePermissionMultiple.dismiss();
        }

    }

    public void checkRuntimePermission() {
        List listPermissionsNeeded;
        int permissionReadContact;
        int permissionCamera;
        int permissionMicrophone;
        int permissionRequestNotification;
        int permissionBluetoothConnect;

        Log.d(TAG, "checkRuntimePermission");

        // Any multi-permission dialog still open is closed before a new batch is checked.
        if(this.alertDialogDeletePermissionMultiple != null && this.alertDialogDeletePermissionMultiple.isShowing()){
            this.alertDialogDeletePermissionMultiple.dismiss();
        }

        listPermissionsNeeded = new ArrayList();
        // Statuses are read against the Engine main activity, while requests below go through
        // NgnEngine's main activity.
        permissionReadContact = ContextCompat.checkSelfPermission(Engine.getInstance().getMainActivity(), Manifest.permission.READ_CONTACTS);
        permissionCamera = ContextCompat.checkSelfPermission(Engine.getInstance().getMainActivity(), Manifest.permission.CAMERA);
        permissionMicrophone = ContextCompat.checkSelfPermission(Engine.getInstance().getMainActivity(), Manifest.permission.RECORD_AUDIO);
        permissionRequestNotification = ContextCompat.checkSelfPermission(Engine.getInstance().getMainActivity(), Manifest.permission.POST_NOTIFICATIONS);
        permissionBluetoothConnect = ContextCompat.checkSelfPermission(Engine.getInstance().getMainActivity(), Manifest.permission.BLUETOOTH_CONNECT);

        // If contacts are already granted, the contact service is started and loaded when not
        // ready. The grant is stored under READ_CONTACTS_PERMISSION unless the configuration
        // service is null.
        if (permissionReadContact != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
        } else {
            Log.d(TAG, "Engine contactService isReady: " + Engine.getInstance().getContactService().isReady());
            if (!Engine.getInstance().getContactService().isReady()) {
                Engine.getInstance().getContactService().start();
                Engine.getInstance().getContactService().load();
            }
            if(Engine.getInstance().getConfigurationService() != null) {
                Engine.getInstance().getConfigurationService().putBoolean("READ_CONTACTS_PERMISSION", true, true);
            }
        }

        if(permissionCamera != PackageManager.PERMISSION_GRANTED){
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if(permissionMicrophone != PackageManager.PERMISSION_GRANTED){
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        // BLUETOOTH_CONNECT counts only from Android 12 (S), and POST_NOTIFICATIONS only from
        // Android 13 (TIRAMISU); on older releases their statuses are read but ignored. Example:
        // on Android 12 with only the camera missing, the request holds CAMERA alone.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ){
            if(permissionBluetoothConnect != PackageManager.PERMISSION_GRANTED){
                listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ){
            if(permissionRequestNotification != PackageManager.PERMISSION_GRANTED){
                listPermissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        // All missing permissions go in one request under PERMISSION_MULTIPLE. When none are
        // missing, the navigate-intent flag is lowered here instead.
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(NgnEngine.getInstance().getMainActivity(),
                    (String[]) listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), PERMISSION_MULTIPLE);
        }
        else{
            try {
                Log.d(TAG, "checkRuntimePermission: listPermissionsNeeded is empty");
                djanah.setNavigateIntent(false);
            } catch(Exception e) {
                Log.e(TAG, "checkRuntimePermission exception: " + e.getMessage());
            }
        }
    }

    public void checkSpecificRuntimePermission(String permission, int permissionCode, String p_message) {
        // Any earlier rationale dialog is dismissed first, so at most one is referenced.
        if(this.alertDialogLocationPermission != null && this.alertDialogLocationPermission.isShowing() ){
            this.alertDialogLocationPermission.dismiss();
        }

        Log.d(TAG, "checkSpecificRuntimePermission permission: " + permission + " , permissionCode: " + permissionCode);
        if(ContextCompat.checkSelfPermission(Engine.getInstance().getMainActivity(), permission)
                != PackageManager.PERMISSION_GRANTED) {
            // Rationale path: the dialog is shown only while the count is below 1, and the system
            // request is made only when the user taps OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(NgnEngine.getInstance().getMainActivity(),
                    permission)) {
                Log.d(TAG, "checkSpecificRuntimePermission shouldShowRequestPermissionRationale");
                Log.d(TAG, "checkSpecificRuntimePermission locationActivationRequestCount: " + locationActivationRequestCount );
                if(locationActivationRequestCount < 1) {
                    // Uses getActivity(), so the fragment must be attached; the dialog has only a
                    // positive button.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    builder.setTitle(getString(R.string.runtime_permissions_title)).setMessage(p_message)
                            .setPositiveButton(getString(R.string.runtime_permissions_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                // User clicked OK button
                                Log.d(TAG, "Click YES");
                                ActivityCompat.requestPermissions(NgnEngine.getInstance().getMainActivity(),
                                        new String[]{permission}, permissionCode);
                            }
                    });
                    alertDialogLocationPermission = builder.create();
                    alertDialogLocationPermission.show();
                    locationActivationRequestCount++;
                }
            }
            else {
                Log.d(TAG, "requestPermissions");
                // No rationale is wanted, so the system request is issued directly.
                ActivityCompat.requestPermissions(NgnEngine.getInstance().getMainActivity(),
                        new String[]{permission}, permissionCode);
            }
        } else {
            Log.d(TAG, "Permission accordee: " + permission);
            // The listener is told only about permissions already held when this is called; grants
            // made through the system dialog are not reported here.
            mListener.onPermissionGranted(permission);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Requests are made on the activity rather than through this fragment. This override only
        // forwards to super.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
