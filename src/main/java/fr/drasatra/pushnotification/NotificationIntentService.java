/*
 * Handles the answer and hang-up buttons of the incoming-call notification on the IntentService
 * worker thread, which processes one intent at a time. onHandleIntent dispatches on the intent
 * action. Each handler forwards a matching event action to NativeService, dismisses the
 * notification through Engine and stops NotificationCreator. Answering also marks the call as
 * answered on Engine before NativeService is started.
 */
package fr.drasatra.pushnotification;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import fr.drasatra.engine.Engine;
import fr.drasatra.services.NativeService;

/**
 * An {@link IntentService} subclass handling the answer/hang up actions of the
 * incoming call notification on a separate handler thread.
 */
public class NotificationIntentService extends IntentService {
    /**
     * Compared with the incoming intent's action in onHandleIntent; any other action is only
     * logged.
     */
    public static final String ACTION_ANSWER = "org.fenvavia.imsdroid.Services.Impl.FCM.action.ANSWER";
    public static final String ACTION_HANGUP = "org.fenvavia.imsdroid.Services.Impl.FCM.action.HANGUP";

    private static final String TAG = NotificationIntentService.class.getCanonicalName();

    public NotificationIntentService() {
        super("NotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or an intent without an action, is ignored silently.
        if (intent != null && intent.getAction() != null) {
            final String action = intent.getAction();
            switch (action) {
                case ACTION_ANSWER:
                    handleActionAnswer();
                    break;
                case ACTION_HANGUP:
                    handleActionHangUp();
                    break;
                default:
                    Log.d(TAG, "Action not handled by NotificationIntentService: "+action);
                    break;
            }
        }
    }

    private void handleActionHangUp() {
        Log.d(TAG, "handleActionHangUp()");
        final Intent nativeServiceIntent = new Intent(NotificationIntentService.this, NativeService.class);
        nativeServiceIntent.setAction("ACTION_HANGUP_INCOMING_CALL_NOTIFICATION_EVENT");
        nativeServiceIntent.putExtra("autostarted", true);
        Log.d(TAG, "Start Native service.");
        NotificationIntentService.this.startService(nativeServiceIntent);
        closeNotification();
        stopNotificationCreator();
    }

    private void handleActionAnswer() {
        Log.d(TAG, "handleActionAnswer()");
        // The answered flag is set before NativeService is started, so it is already in place when
        // the service handles the answer event.
        Engine.getInstance().setPhoneCallAnswered(true);
        final Intent nativeServiceIntent = new Intent(NotificationIntentService.this, NativeService.class);
        nativeServiceIntent.setAction("ACTION_ANSWER_INCOMING_CALL_NOTIFICATION_EVENT");
        nativeServiceIntent.putExtra("autostarted", true);
        Log.d(TAG, "Start Native service.");
        NotificationIntentService.this.startService(nativeServiceIntent);
        closeNotification();
        stopNotificationCreator();
    }

    private void stopNotificationCreator() {
        Intent stopNotificationCreatorService = new Intent(NotificationIntentService.this, NotificationCreator.class);
        stopService(stopNotificationCreatorService);
    }

    private void closeNotification() {
        // Any exception from closing the notification is caught and logged, so NotificationCreator
        // is still stopped afterwards.
        try {
            ((Engine) Engine.getInstance()).closeNotification();
        } catch (Exception e) {
            Log.e(TAG, "closeNotification exception: "+e.getMessage());
        }
    }

}
