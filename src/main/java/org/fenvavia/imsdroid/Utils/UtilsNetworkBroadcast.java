/*
 * Listens for network and registration broadcasts from the ngn layer and turns them into an OK or
 * KO notification state. A caller sets a context first, then calls start to register for both
 * actions and stop to unregister. onReceive passes matching intents to handleNetworkEvent, which
 * reads the embedded event args and calls broadcastNotifStateOK or broadcastNotifStateKO. Those
 * call the static NotifStateOK and NotifStateKO, which reload the themed icon ids only when the
 * stored id is -1. The icon ids are static, so every instance shares them.
 */
package org.fenvavia.imsdroid.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import org.fenvavia.ngn.events.NgnNetworkEventArgs;
import org.fenvavia.ngn.events.NgnNetworkEventTypes;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.utils.PreferencesUtils;

public class UtilsNetworkBroadcast extends BroadcastReceiver {

    private static final String TAG = UtilsNetworkBroadcast.class.getCanonicalName();

    /**
     * While this is null, start does nothing and returns false, and stop does the same.
     */
    private Context mCtx = null;
    private IntentFilter mIntentFilter = null;
    /**
     * This flag stops start from registering the same receiver twice.
     */
    private boolean mStarted = false;

    /**
     * These ids are resolved when the class loads, and a value of -1 makes the notify methods look
     * them up again.
     */
    private static int mStatResId = PreferencesUtils.getRessourceIdFromTheme("ic_stat", "drawable");
    private static int mStatRedResId = PreferencesUtils.getRessourceIdFromTheme("ic_stat_red", "drawable");

    public UtilsNetworkBroadcast() {
        super();
    }

    public void setContext(Context p_ctx) {
        mCtx = p_ctx;
    }

    public Context getContext() {
        return mCtx;
    }

    /**
     * Returns true when the receiver is already started or registration succeeds, and false when
     * no context is set or registerReceiver throws.
     */
    public Boolean start() {
        if (mStarted)
            return mStarted;
        if (mCtx != null) {
            try {
                // The filter is built once and reused on each later start.
                if (mIntentFilter == null) {
                    mIntentFilter = new IntentFilter();
                    mIntentFilter.addAction(NgnNetworkEventArgs.ACTION_NETWORK_EVENT);
                    mIntentFilter.addAction("org.fenvavia.ngn.events.ACTION_REGISTRATION_CHANGED");
                }
                mCtx.registerReceiver(this, mIntentFilter);
                Log.d(TAG, "BroadcastReceiver registered :" + mCtx);
                mStarted = true;
            } catch (Exception e) {
                Log.e(TAG, "start failed :" + e.getMessage());
            }
        }
        return mStarted;
    }

    public Boolean stop() {
        Boolean result = false;
        // The flag is cleared before unregistering, so the receiver counts as stopped even if
        // unregisterReceiver throws, and the result is then false.
        mStarted = false;
        if (mCtx != null) {
            try {
                mCtx.unregisterReceiver(this);
                Log.d(TAG, "BroadcastReceiver unregistered :" + mCtx);
                result = true;
            } catch (Exception e) {
                Log.e(TAG, "stop failed :" + e.getMessage());
            }
        }
        return result;
    }

    public boolean isStarted() {
        return mStarted;
    }

    @Override
    public void onReceive(Context p_ctx, Intent p_intent) {
        final String action = p_intent.getAction();
        // The action is checked again because delivery alone does not guarantee it came through
        // this filter.
        if (NgnNetworkEventArgs.ACTION_NETWORK_EVENT.equals(action)
                || "org.fenvavia.ngn.events.ACTION_REGISTRATION_CHANGED".equals(action)) {
            handleNetworkEvent(p_intent);
        }
    }

    public static void NotifStateKO() {
        Log.d(TAG, "BroadcastReceiver change notif state KO ");

        // The icon ids are reloaded only when the red id is -1, and otherwise this method only
        // logs.
        if (mStatRedResId == -1)
            refreshNotifStateIcon();
    }

    public static void NotifStateOK() {


        // The normal icon id is reloaded only when it is -1.
        if (mStatResId == -1)
            refreshNotifStateIcon();
        Log.d(TAG, "BroadcastReceiver change notif state OK ");
    }

    public void broadcastNotifStateKO() {
        Log.d(TAG, "BroadcastReceiver change notif state KO");
        NotifStateKO();
    }

    public void broadcastNotifStateOK() {
        Log.d(TAG, "BroadcastReceiver change notif state OK :" + mCtx);
        NotifStateOK();
    }

    public static void refreshNotifStateIcon() {
        // Both ids are resolved again from the current theme.
        mStatResId = PreferencesUtils.getRessourceIdFromTheme("ic_stat", "drawable");
        mStatRedResId = PreferencesUtils.getRessourceIdFromTheme("ic_stat_red", "drawable");
    }

    public void handleNetworkEvent(Intent p_intent) {
        final String action = p_intent.getAction();

        // NETWORK_STATE_CHANGED
        if (NgnNetworkEventArgs.ACTION_NETWORK_EVENT.equals(action)) {
            // A network intent without its embedded args is logged and dropped, so the state is
            // left as it was.
            final NgnNetworkEventArgs args = p_intent.getParcelableExtra(NgnNetworkEventArgs.EXTRA_EMBEDDED);
            if (args == null) {
                Log.e(TAG, "Invalid event args");
                return;
            }
            final NgnNetworkEventTypes type = args.getEventType();
            Log.d(TAG, "BroadcastReceiver onReceive network event " + " action[" + action + "] event[" + type + "] ");

            // Only NETWORK_DISCONNECTED changes the state, to KO, and other network event types
            // leave it unchanged.
            switch (type) {
                case NETWORK_DISCONNECTED:
                    broadcastNotifStateKO();
                    break;
                default:
                    break;
            }
        }

        // REGISTRATION_CHANGED
        if ("org.fenvavia.ngn.events.ACTION_REGISTRATION_CHANGED".equals(action)) {
            // A registration intent without its embedded args is likewise logged and dropped.
            final NgnRegistrationEventArgs args = p_intent.getParcelableExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED);
            if (args == null) {
                Log.e(TAG, "Invalid event args");
                return;
            }
            final NgnRegistrationEventTypes type = args.getEventType();
            Log.d(TAG, "BroadcastReceiver onReceive registration event " + " action[" + action + "] event[" + type + "] ");
            // REGISTRATION_OK gives OK and REGISTRATION_INPROGRESS leaves the state unchanged,
            // while every other type, including any not listed, falls through to KO.
            switch (type) {
                case REGISTRATION_OK:
                    broadcastNotifStateOK();
                    break;
                case REGISTRATION_INPROGRESS:
                    break;
                case REGISTRATION_NOK:
                case UNREGISTRATION_OK:
                case UNREGISTRATION_INPROGRESS:
                case UNREGISTRATION_NOK:
                default:
                    broadcastNotifStateKO();
            }

        }
    }
}
