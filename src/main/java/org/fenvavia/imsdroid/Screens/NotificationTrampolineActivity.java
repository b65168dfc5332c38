/*
 * Short-lived activity launched from a notification action. It works only while its own onCreate
 * runs. Only the answer action is handled: it marks the call as answered in the Engine, starts
 * NativeService with an answer action, closes the notification and stops the NotificationCreator
 * service. Every path ends in finish, so the activity never stays on screen.
 */
package org.fenvavia.imsdroid.Screens;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;
import fr.drasatra.pushnotification.NotificationCreator;
import fr.drasatra.services.NativeService;

public class NotificationTrampolineActivity extends AppCompatActivity {

    public static final String TAG = NotificationTrampolineActivity.class.getCanonicalName();

    /**
     * onCreate compares the incoming action with this exact string; any other action is only
     * logged.
     */
    public static final String ACTION_ANSWER     = "org.fenvavia.imsdroid.Services.Impl.FCM.action.ANSWER";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: NotificationTrampolineActivity");

        setContentView(R.layout.activity_notification_trampoline);
        Intent intent = getIntent();

        // Guards the switch, since switching on a null String throws NullPointerException; a
        // missing intent or action goes straight to finish.
        if (intent != null && intent.getAction() != null) {
            Log.d(TAG, "NotificationTrampolineActivity action= " + intent.getAction());
            switch (intent.getAction()) {
                case ACTION_ANSWER:
                    handleActionAnswer();
                    break;
                default:
                    Log.d(TAG, "onCreate: action not handled by NotificationTrampolineActivity: "+ intent.getAction());
                    break;
            }
        }
        // Runs on every path, including unhandled actions, so the trampoline always closes itself.
        finish();
    }


    private void handleActionAnswer() {
        Log.d(TAG, "handleActionAnswer()");
        // The answered flag is set before NativeService is started with the answer action.
        Engine.getInstance().setPhoneCallAnswered(true);

        //Start NativeService with action
        Intent serviceIntent = new Intent(this, NativeService.class);
        // NativeService receives this action string together with the autostarted extra set to
        // true.
        serviceIntent.setAction("ACTION_ANSWER_INCOMING_CALL_NOTIFICATION_EVENT");
        serviceIntent.putExtra("autostarted", true);
        Log.d(TAG, "Start Native service.");
        startService(serviceIntent);

        // The notification is closed first, then the NotificationCreator service is stopped.
        closeNotification();
        stopNotificationCreator();
    }


    private void stopNotificationCreator(){
        Intent notificationCreator = new Intent(this, NotificationCreator.class);
        stopService(notificationCreator);
    }


    /* Will close the associated notification */
    private void closeNotification(){
        // Any exception from the Engine is logged and swallowed, so handleActionAnswer still goes
        // on to stop NotificationCreator.
        try {
            ((Engine) Engine.getInstance()).closeNotification();
        } catch (Exception e) {
            Log.e(TAG, "closeNotification exception: " + e.getMessage());
        }
    }
}
