/*
 * Provides the application's single IMS/SIP engine on top of NgnEngine. The first call to
 * getInstance or MainGetInstance creates it. Its constructor copies settings from EngineModule
 * into the configuration service, turns EngineModule.defaultRunMode into the static run mode, and
 * derives the network service's default host from the provisioning address for that mode.
 * EngineModule must therefore be initialized before the engine is first created. Once sEngineStop
 * is set, getInstance returns null until MainGetInstance clears the flag, so callers must
 * null-check it. Stopping the engine first stops the base services and then the application's
 * service manager.
 */
package fr.drasatra.engine;

import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import fr.drasatra.screen.IScreenService;
import fr.drasatra.screen.ScreenService;
import fr.drasatra.services.NativeService;
import fr.drasatra.services.ServiceProvider;

import java.net.MalformedURLException;
import java.net.URL;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.NgnNativeService;

public class Engine extends NgnEngine {
    private static final String TAG = Engine.class.getCanonicalName();
    /**
     * Notification ids used across the app; closeNotification cancels NOTIF_PUSH_INCOMING_CALL, so
     * a push call notification posted under another id is not removed by it.
     */
    public final static int NOTIF_AVCALL_ID = 19833892;
    public static final int NOTIF_APP_ID = 19833894;
    public static final int NOTIF_PUSH_INCOMING_CALL = 19833895;

    private IScreenService mScreenService;

    /**
     * Maps some localized application names to their short identifiers.
     * @return the application name
     */
    public static String getAppName() {
        String result = CONTENT_TITLE;
        Log.d(TAG,"getAppName contentTitle: "+ result);
        // Exact matches only. Each of three known titles becomes a short identifier, and any other
        // title is returned unchanged.
        if (result.equals("תרגום מרחוק")) {
            result = "dpii";
        } else if (result.equals("Canada SRV/VRS")) {
            result = "CanVRS";
        }else if (result.equals("إيماء")) {
            result = "Ismaani";
        }
        return result;
    }

    /**Return instance of the IMS/SIP engine.
     * @return the instance of the Engine
     */
    public static synchronized NgnEngine getInstance() {
        // Once the engine has been halted, this returns null instead of recreating it; only
        // MainGetInstance clears the flag.
        if(sEngineStop) {
            Log.w(TAG, "NgnEngine engine halted ");
            return null;
        }
        if (sEngineInstance == null) {
            sEngineInstance = new Engine();
        }
        return sEngineInstance;
    }

    /**Return instance of the IMS/SIP engine.
     * @return the instance of the Engine
     */
    public static synchronized NgnEngine MainGetInstance() {
        Log.d(TAG, "MainGetInstance:" + sEngineInstance);
        // Clearing the stop flag here is what lets getInstance hand out the engine again after a
        // halt.
        sEngineStop = false;
        if (sEngineInstance == null) {
            sEngineInstance = new Engine();
        }
        return sEngineInstance;
    }

    /**
     * Reads EngineModule's static fields. Switching on a null defaultRunMode throws
     * NullPointerException, so the module must be built first.
     */
    private Engine() {
        getConfigurationService().putString("IVES_CONTACT_PROVIDER", EngineModule.applicationID, true);
        getConfigurationService().putString("IVES_CONTACT_SORT_METHOD", EngineModule.contactSortingMethod, true);

        //RunMode
        switch (EngineModule.defaultRunMode) {
            case "DEV":
                setRunMode(eRunningMode.RUN_IN_DEV);
                break;
            case "PRE_PROD":
                setRunMode(eRunningMode.RUN_IN_PRE_PROD);
                break;
            case "PROD":
                setRunMode(eRunningMode.RUN_IN_PROD);
                break;
            // Unknown run-mode strings fall back to production.
            default:
                setRunMode(eRunningMode.RUN_IN_PROD);
        }

        //Network host setting
        try {
            String provisioningDomain = getProvisioningDomain();
            URL aURL = new URL(provisioningDomain);
            String host = aURL.getHost();
            getNetworkService().setDefaultHost(host);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Error setting network checking default url: "+e.getMessage());
        }
        Log.v(TAG, "Engine()");
    }

    @Override
    public boolean start() {
        Log.v(TAG, "Engine start()");
        return super.start();
    }

    @Override
    public boolean stop() {
        Log.v(TAG, "Engine stop()");
        // Stops the engine's services, including the service manager, before the base engine
        // stops.
        stopServices();
        return super.stop();
    }

    public IScreenService getScreenService() {
        // Created lazily on the first call and reused afterwards.
        if(mScreenService == null){
            mScreenService = new ScreenService();
        }
        return mScreenService;
    }

    @Override
    public Class<? extends NgnNativeService> getNativeServiceClass() {
        return NativeService.class;
    }

    /**
     * Evaluated when the class is loaded, so the application context must already exist by then.
     */
    private static final String CONTENT_TITLE = NgnApplication.getContext().getString(org.fenvavia.ngn.R.string.app_name);
    /**
     * Static, so the mode is shared by all callers and survives engine recreation.
     */
    private static eRunningMode mRunMode = eRunningMode.RUN_IN_PROD;
    public enum eRunningMode{
        RUN_IN_PROD,
        RUN_IN_PRE_PROD,
        RUN_IN_DEV
    }

    public static void setRunMode(eRunningMode runMode){
        Log.d(TAG, "setRunMode: "+runMode);
        mRunMode = runMode;
    }

    public static eRunningMode getRunMode(){
        return mRunMode;
    }

    public static String getProvisioningDomain(){
        switch (mRunMode){
            case RUN_IN_PROD:
                return "https://"+EngineModule.provisioningAddressProd;
            case RUN_IN_PRE_PROD:
                return "https://"+EngineModule.provisioningAddressPreProd;
            case RUN_IN_DEV:
                return "https://"+EngineModule.provisioningAddressDev;
        }
        // Java needs a return after a switch over an enum even when every constant is listed; with
        // the three current modes this line is not reached.
        return "https://"+EngineModule.provisioningAddressProd;
    }

    /**
     * Get the Layout Direction
     * @return the layout direction of the application configuration
     */
    public static int getLayoutDirection(){
        return NgnApplication.getContext().getResources().getConfiguration().getLayoutDirection();
    }

    @Override
    public void stopServices() {
        Log.d(TAG, "stopServices: "+
                "CallCenterService"+
                " / DjanahContactsService"+
                " / NgnLocationService"+
                " / GetDeviceListService"+
                " / CommunicationModeService"+
                " / CallHistoryThreadPool");
        super.stopServices();

        // Assumes the application context implements ServiceProvider; a failed cast or any stop
        // error is caught and only logged.
        try {
            ((ServiceProvider) NgnApplication.getContext()).provideServiceManager().stopRunning();
        } catch (Exception e) {
            Log.e(TAG, "Exception in stopServices(): "+e.getMessage());
        }
    }

    /**
     * Static flag read and written through the accessors below; it starts as false.
     */
    private static Boolean forceShowWhenLocked = false;
    public static Boolean getForceShowWhenLocked() {
        return forceShowWhenLocked;
    }
    public static void setForceShowWhenLocked(Boolean newForceShowWhenLocked) {
        forceShowWhenLocked = newForceShowWhenLocked;
    }

    public void closeNotification() {
        try {
            Context context = NgnApplication.getContext();
            // Cancelling through the compat manager works whether or not the notification is still
            // shown; errors are only logged.
            NotificationManagerCompat.from(context).cancel(NOTIF_PUSH_INCOMING_CALL);
        } catch (Exception e) {
            Log.d(TAG, "closeNotification exception occurred: " + e.getMessage());
        }
    }
}
