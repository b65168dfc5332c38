/*
 * Turns a push-announced call into a visible call notification, and unregisters from SIP when the
 * call never arrives or is not answered in time. A start intent with a non-empty "content" extra
 * resets the state, starts a 15-second watch timer, and registers a receiver for invite events. An
 * INCOMING event that arrives before that timer finishes stops the timer and posts a notification
 * with full-screen, hang-up and answer intents, which also starts a divert timer. A CONNECTED or
 * TERMINATED event stops the divert timer. Each timer runs on its own looper thread and shares
 * volatile flags with the receiver. onDestroy cancels both timers and the receiver.
 */
package fr.drasatra.pushnotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import fr.drasatra.engine.Engine;

import java.util.concurrent.TimeUnit;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;

/**
 * Create a notification when an incoming call is announced by a push notification
 */
public class NotificationCreator extends Service
{
    private static final String TAG = NotificationCreator.class.getCanonicalName();
    /**
     * Copied once when this class is initialized, so FCMNotifications must be built before the
     * service first loads, or the value stays null.
     */
    private static final String APPLICATION_PACKAGE_NAME= FCMNotifications.applicationPackageName;
    private static final int NOTIFICATION_DISPLAY_DURATION = 15000;
    private static final int CLOSE_DELAY = 15000;
    /**
     * Added to the divert timeout. With the default of 15 seconds, the divert timer runs 15000 +
     * 4000 = 19000 ms.
     */
    private static final int NOTIFICATION_CLOSE_OFFSET = 4000;

    /**
     * Milliseconds; closeAfterDelay sets it before launching the divert timer.
     */
    long divertTimeout;

     /**
     * Service Broadcast Receiver - Used to receive if an incoming call invitation was received
     */
    public class NotificationServiceBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG,"onReceive intent: "+intent);
            final String action = intent.getAction();
            if(NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)){
                final NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                // Events without embedded arguments are ignored.
                if(args == null){
                    return;
                }
                Log.d(TAG,"INVITE EVENT TYPE: "+args.getEventType());
                switch (args.getEventType()){
                    case INCOMING:
                        // The content is cleared once the notification is posted, so further
                        // INCOMING events for the same push do not post it again.
                        if(!TextUtils.isEmpty(incomingCallNotificationContent)) {
                            incomingEventReceived = true;
                            // Stopping the watch timer here keeps its onFinish from unregistering.
                            stopIncomingEventTimer();
                            // forceClose is set when the watch timer has already expired; in that
                            // case no notification is shown.
                            if(!forceClose)
                                sendNotificationTrampoline();
                        }
                        break;
                    // Marks the event as received, so the watch timer will not unregister, and
                    // cancels any pending divert unregistration.
                    case TERMINATED:{
                        incomingEventReceived = true;
                        stopDivertTimeoutTimer();
                        break;
                    }
                    // An answered call must not be unregistered by the divert timer.
                    case CONNECTED:{
                        stopDivertTimeoutTimer();
                        break;
                    }
                    default:
                        Log.d(TAG,"ACTION_INVITE_EVENT eventType: "+args.getEventType());
                        // Any other event type detaches the receiver, so later events are not seen
                        // until the next push restarts it.
                        unregisterReceiver();
                        break;
                }
            }
        }
    }

    private BroadcastReceiver mBroadcastReceiver;
    private IntentFilter mIntentFilter = null;
    private String incomingCallNotificationContent = null;
    /**
     * Volatile because the receiver sets it on the main thread while the watch timer thread reads
     * it.
     */
    private volatile boolean incomingEventReceived = false;
    /**
     * Set by the watch timer thread when it expires, and read by the receiver before posting.
     */
    private volatile boolean forceClose = false;
    private PushedCall pushedCall;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "onStartCommand");
        if (intent != null)
        {
            Bundle extras = intent.getExtras();
            if(extras != null)
            {
                incomingCallNotificationContent = extras.getString("content", null);
                Log.d(TAG,"CONTENT: "+incomingCallNotificationContent);
                // Missing or empty content leaves the previous state and timers untouched.
                if(!TextUtils.isEmpty(incomingCallNotificationContent)) {
                    // Order matters. The old watch timer is stopped before the flags are reset and
                    // a new timer starts, so a repeated push restarts the 15-second window instead
                    // of running two timers.
                    stopIncomingEventTimer();
                    forceClose = false;
                    incomingEventReceived = false;
                    launchIncomingEventTimer();
                    registerBroadcastReceiver();
                    checkDozeMode();
                    pushedCall = PushedCall.getInstance();
                }
            } //>> if(extras != null)
        } //>> if (intent != null)
        return super.onStartCommand(intent, flags, startId);
    }

    private void registerBroadcastReceiver(){
        // Dropping any earlier receiver first keeps exactly one registered when pushes repeat.
        unregisterReceiver();
        mBroadcastReceiver = new NotificationServiceBroadcastReceiver();
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        final Context context = NgnApplication.getContext();
        // Registered on the application context, which is why unregisterReceiver uses the same
        // context.
        context.registerReceiver(mBroadcastReceiver, mIntentFilter);
    }

    private void unregisterReceiver(){
        // Unregistering a receiver that is not registered throws, so the exception is caught and
        // logged.
        try {
            if (mBroadcastReceiver != null) {
                NgnApplication.getContext().unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }
        } catch (Exception e) {
            Log.e(TAG,"Receiver not registered");
        }
    }

    /** Show the incoming call notification with a full screen intent
     * and hangup / answer actions. */
    private void  sendNotificationTrampoline() {
        Log.d(TAG,"sendNotification called.");
        if(pushedCall!=null){
            pushedCall.setNotificationType(PushedCall.NOTIFICATION_TYPE.SCREEN_UNLOCKED);
        }
        // The request codes 1, 2 and 3 used below keep the three pending intents from matching one
        // another.
        Intent callingIntent = new Intent(this, FCMNotifications.intentClass);
        callingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        callingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent fullScreenPendingIntent = null;
        // FLAG_IMMUTABLE only exists from API 23, so older versions use FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= 23) {
            fullScreenPendingIntent = PendingIntent.getActivity(this, 1, callingIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            fullScreenPendingIntent = PendingIntent.getActivity(this, 1, callingIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Uri initialSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        //Hangup action handled by NotificationIntentService
        Intent hangupIntent = new Intent(this, NotificationIntentService.class);
        hangupIntent.setAction("org.fenvavia.imsdroid.Services.Impl.FCM.action.HANGUP");
        PendingIntent hangupPendingIntent = PendingIntent.getService(this, 3, hangupIntent,
                Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        NotificationCompat.Action hangupAction = new NotificationCompat.Action.Builder(0,
                getResources().getString(R.string.end_call), hangupPendingIntent).build();

        //Answer action opens the trampoline activity
        Intent answerIntent = new Intent(this, FCMNotifications.trampolineActivity);
        answerIntent.setAction("org.fenvavia.imsdroid.Services.Impl.FCM.action.ANSWER");
        PendingIntent answerPendingIntent = PendingIntent.getActivity(this, 2, answerIntent,
                Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        NotificationCompat.Action answerAction = new NotificationCompat.Action.Builder(0,
                getResources().getString(R.string.string_answer), answerPendingIntent).build();

        // This channel id must match the channel created below on API 26 and later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "PUSH_NOTIFICATION_CHANNEL")
                .setSmallIcon(FCMNotifications.notificationIcon)
                .setLargeIcon(FCMNotifications.notificationLargeIcon)
                .setContentTitle(NotificationService.CONTENT_TITLE)
                .setContentText(incomingCallNotificationContent)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(initialSound)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                //Add Actions
                .addAction(hangupAction)
                .addAction(answerAction)
                .setFullScreenIntent(fullScreenPendingIntent, true)
                ;
            NotificationManager notificationService = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Log.d(TAG, "application package name= "+APPLICATION_PACKAGE_NAME);
            // On API 34 and later, if full-screen intents are not allowed, the app's settings page
            // for them is opened; the notification is still posted afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !notificationService.canUseFullScreenIntent()) {
                String action = "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT";
                Uri manageFullScreenIntentSettings = Uri.parse("package:" + APPLICATION_PACKAGE_NAME);
                Intent intent = new Intent(action, manageFullScreenIntentSettings);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Creating a channel whose id already exists does not change its importance, so
                // repeating this on every call is harmless.
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel("PUSH_NOTIFICATION_CHANNEL",
                        getResources().getString(R.string.incoming_call_notification_chanel_title), importance);
                notificationChannel.setShowBadge(false);
                notificationService.createNotificationChannel(notificationChannel);
            }
            // The divert timer starts when the notification is posted and counts from that moment.
            closeAfterDelay();
            notificationService.notify(FCMNotifications.notif_push_incoming_call_id, notificationBuilder.build());
            incomingCallNotificationContent = null;
    }

    private void closeAfterDelay(){
        if(Engine.getInstance() != null) {
            // The configured value is in seconds and defaults to "15", so it becomes 15000 ms. A
            // non-numeric value throws NumberFormatException here.
            divertTimeout = Integer.parseInt(Engine.getInstance().getConfigurationService().getString("IVES_VIDEO_MAIL_DIVERT_DURATION.", "15"));
            divertTimeout = TimeUnit.SECONDS.toMillis(divertTimeout);
        } else {
            // Without an engine, CLOSE_DELAY is used, which is already in milliseconds.
            divertTimeout = CLOSE_DELAY;
        }
        launchDivertTimeoutTimer();
    }

    //timer thread, if incoming call/message do not received after timeout then unregister
    CountDownTimer countDownTimerIncomingEvent;
    private volatile Looper incomingEventLooper;
    /**
     * A CountDownTimer needs a Looper on the thread that creates it. A dedicated thread prepares
     * one and loops until onFinish or stopIncomingEventTimer quits it.
     */
    private void launchIncomingEventTimer(){
        Thread timer = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                // Stored so another thread can quit this loop early.
                incomingEventLooper = Looper.myLooper();
                //last argument is interval time to call onTick
                countDownTimerIncomingEvent = new CountDownTimer(NOTIFICATION_DISPLAY_DURATION, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        Log.d(TAG, "NotificationCreator timer onTick");
                    }

                    @Override
                    public void onFinish() {
                        Log.d(TAG, "CountDownTimer onFinish: incomingEventReceived=  " + incomingEventReceived);
                        checkDozeMode();
                        // Set even if an event was received, so a late INCOMING event cannot post
                        // a notification.
                        forceClose = true;
                        if(!incomingEventReceived) {
                            try {
                                // Unregisters only when no INCOMING or TERMINATED event arrived
                                // and the engine is still registered.
                                if (Engine.getInstance() != null && Engine.getInstance().getSipService().isRegistered()) {
                                    Engine.getInstance().sendUnRegister(true);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "launchIncomingEventTimer onFinish exception: " + e.getMessage());
                            }
                        } //>> if(!incomingEventReceived)
                        // Ends Looper.loop, letting the timer thread finish.
                        Looper.myLooper().quit();
                    } //>> public void onFinish()
                }.start();
                Looper.loop();
            }//>> public void run() {
        }); //>> Thread timer = new Thread(new Runnable() {
        timer.start();
    }

    /**
     * Either field may be null when no timer was launched.
     */
    private void stopIncomingEventTimer(){
        if(countDownTimerIncomingEvent!=null){
            countDownTimerIncomingEvent.cancel();
        }
        if(incomingEventLooper!=null){
            incomingEventLooper.quit();
        }
    }

    private boolean checkDozeMode(){
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isDozeMode = false;
        // Idle mode can only be queried from API 23, so older versions always report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isDozeMode = powerManager.isDeviceIdleMode();
        }
        Log.d(TAG,"checkDozeMode: "+isDozeMode);
        return isDozeMode;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        // Releases the receiver and both timer threads, so none outlive the service.
        unregisterReceiver();
        stopIncomingEventTimer();
        stopDivertTimeoutTimer();
        super.onDestroy();
    } //>> public void onDestroy()

    CountDownTimer countDownTimerDivertTimeout;
    private volatile Looper divertTimeoutLooper;
    private void launchDivertTimeoutTimer(){
        Thread timer = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                divertTimeoutLooper = Looper.myLooper();
                // Runs NOTIFICATION_CLOSE_OFFSET longer than the configured timeout.
                long divertTimeoutExtended = divertTimeout + NOTIFICATION_CLOSE_OFFSET;
                countDownTimerDivertTimeout = new CountDownTimer(divertTimeoutExtended, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        Log.d(TAG, "launchDivertTimeoutTimer onFinish. Closing application...");
                        try {
                            if(Engine.getInstance() != null) {
                                // Unlike the watch timer, this unregisters without first checking
                                // whether the engine is registered.
                                Engine.getInstance().sendUnRegister(true);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "launchDivertTimeoutTimer onFinish exception: " + e.getMessage());
                        }
                        Looper.myLooper().quit();
                    } //>> public void onFinish()
                }.start();
                Looper.loop();
            }//>> public void run() {
        }); //>> Thread timer = new Thread(new Runnable() {
        timer.start();
    }

    /**
     * Called from the receiver on CONNECTED and TERMINATED, and from onDestroy; null fields mean
     * no divert timer ran.
     */
    private void stopDivertTimeoutTimer(){
        if(countDownTimerDivertTimeout!=null){
            countDownTimerDivertTimeout.cancel();
        }
        if(divertTimeoutLooper!=null){
            divertTimeoutLooper.quit();
        }
    }
} //>> public class NotificationCreator extends Service
