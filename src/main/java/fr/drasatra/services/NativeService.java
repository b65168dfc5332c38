/*
 * Keeps a foreground Android service that starts the SIP engine and reacts to call and message
 * broadcasts by driving ring tones, Bluetooth audio and push-notification call handling.
 * startNativeService does all start work: it handles notification intent actions, starts the
 * engine on a background thread and starts a one-minute register-check broadcast loop. It then
 * re-registers the broadcast receiver and shows the foreground notification. Push calls share
 * state across calls: an incoming-call notification action sets pushNotificationReceived, the next
 * INCOMING invite stores the session, answer or hangup actions act on it, and TERMINATED clears
 * it. onChanged reacts to network and SIP stack state from the observed services.
 */
package fr.drasatra.services;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fr.drasatra.engine.Engine;
import fr.drasatra.engine.R;

import java.lang.ref.WeakReference;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.NgnNativeService;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnMessagingEventArgs;
import org.fenvavia.ngn.events.NgnMsrpEventArgs;
import org.fenvavia.ngn.events.NgnNetworkEventArgs;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnExtCmdService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.impl.NgnExtCmdService;
import org.fenvavia.ngn.services.impl.NgnNetworkService;
import org.fenvavia.ngn.services.impl.NgnSipService;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnSipStack;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.utils.NgnObserver;

/**
 * Implements both observer interfaces so the same instance can be registered with the network and
 * SIP services; both kinds of update arrive in onChanged.
 */
public class NativeService extends NgnNativeService implements Observer, NgnObserver {

    /**
     * Must match the channel created in createNotificationChannel, or the foreground notification
     * has no channel on API 26 and later.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL";

    /**
     * One minute between register-check broadcasts sent by AlarmRunnable.
     */
    static final int ALARM_TICK = 60000;  // milli seconds

    /**
     * Intent actions read by the switch at the top of startNativeService; answer and hangup act
     * only when push notifications are enabled.
     */
    public static final String ACTION_INCOMING_CALL_NOTIFICATION_EVENT = "ACTION_INCOMING_CALL_NOTIFICATION_EVENT";
    public static final String ACTION_ANSWER_INCOMING_CALL_NOTIFICATION_EVENT = "ACTION_ANSWER_INCOMING_CALL_NOTIFICATION_EVENT";
    public static final String ACTION_HANGUP_INCOMING_CALL_NOTIFICATION_EVENT = "ACTION_HANGUP_INCOMING_CALL_NOTIFICATION_EVENT";

    private static final String TAG = NativeService.class.getCanonicalName();

    /**
     * Prefixed with the canonical class name, which gives
     * "fr.drasatra.services.NativeService.ACTION_STATE_EVENT".
     */
    public static final String ACTION_STATE_EVENT = TAG + ".ACTION_STATE_EVENT";

    // constantes
    private static final int NOTIF_KEY = 19833894 ;
    /**
     * Notification id cancelled on TERMINATED when push notifications are enabled; NOTIF_KEY is
     * both the foreground notification id and the PendingIntent request code.
     */
    private static final int NOTIF_LONG_KEY = 19833895 ;
    /**
     * Static and shared by every instance. On an incoming file transfer or chat it is acquired for
     * 10 ms if set and not held; onDestroy releases it and drops it only if it is held at that
     * moment.
     */
    private static volatile PowerManager.WakeLock mWakeLock;

    /**
     * Set only at the end of a complete start; together with a running engine it makes later
     * starts return early.
     */
    private boolean mStarted = false;
    private Engine mEngine;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * True only after a start with the "autostarted" or "alarm" extra whose synchronous engine
     * start succeeded; onChanged then sends REGISTER on network CONNECTED.
     */
    private Boolean autoStarted= false;
    /**
     * Copied from the engine's phone-call-answered flag when a push call terminates; false means
     * the extra session reference is dropped and the engine unregisters.
     */
    private boolean answerCallFromNotification = false;
    /**
     * Set by the incoming-call notification action; while true, an INCOMING audio/video call is
     * stored instead of being rung. Cleared on every TERMINATED.
     */
    private boolean pushNotificationReceived = false;
    /**
     * Sampled at each start; if true when a call terminates, stopEngine exits the main screen and
     * closes the app.
     */
    private boolean screenLocked = false;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the service, so
     * AlarmRunnable runs on that thread.
     */
    private final Handler notLeakyHandler = new Handler();
    /**
     * Holds the service only through a WeakReference, so a pending post in the handler queue does
     * not by itself keep the service reachable.
     */
    private final Runnable notLeakyRunnable = new AlarmRunnable(this);

    /**
     * The push call awaiting the user's answer or hangup from the notification; incRef is taken
     * when it is stored, and it is set back to null on TERMINATED.
     */
    private NgnAVSession pushNotificationAVSession;


    /**
     * The engine singleton may still be null here; startNativeService fetches it again and gives
     * up if it is still null.
     */
    public NativeService() {
        Log.v(TAG,">>>>>>>>> NativeService() <<<<<<<<<<<<<");
        mEngine = (Engine) Engine.getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "NativeService onCreate()");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.d(TAG, "NativeService onStart()");
        startNativeService(intent, startId);
    }


    @Override
    public synchronized void startNativeService(Intent intent, int startId) {
        Log.d(TAG, ">> NativeService startNativeService() started: " + mStarted);

        // Refreshed on every start so the TERMINATED handler sees the lock state from the most
        // recent start.
        screenLocked = checkScreenLock();
        Log.d(TAG, "checkScreenLocked: " + screenLocked);

        if (intent != null && intent.getAction() !=null ) {
            String action = intent.getAction();
            switch (action) {
                // Hands the stored push session to the app's ServiceManager, reached by casting
                // the application context to ServiceProvider; a failed cast or any callback
                // exception is only logged.
                case ACTION_ANSWER_INCOMING_CALL_NOTIFICATION_EVENT:
                    if(NativeServiceModule.extra_push_notification_active ) {
                        Log.d(TAG, "////////////////////////////// ACTION_ANSWER_INCOMING_CALL_NOTIFICATION_EVENT ");
                        if (pushNotificationAVSession != null) {
                            try {
                                ((ServiceProvider) NgnApplication.getContext())
                                        .provideServiceManager()
                                        .receiveNotificationCall(pushNotificationAVSession);
                            } catch (Exception e) {
                                Log.e(TAG,"Exception in stopServices(): " + e.getMessage());
                            }
                        }
                    }
                    break;
                // Ends the stored push call at once, without involving the ServiceManager.
                case ACTION_HANGUP_INCOMING_CALL_NOTIFICATION_EVENT:
                    if( NativeServiceModule.extra_push_notification_active) {
                        Log.d(TAG, "////////////////////////////// ACTION_HANGUP_INCOMING_CALL_NOTIFICATION_EVENT ");
                        if (pushNotificationAVSession != null) {
                            Log.d(TAG, "User wants to hangup a call which is coming from notification. " +
                                    "avSession= " + pushNotificationAVSession.getId());
                            pushNotificationAVSession.hangUpCall();
                        }
                    }
                    break;
                // Arms the push path: the next INCOMING invite is kept in
                // pushNotificationAVSession instead of ringing.
                case ACTION_INCOMING_CALL_NOTIFICATION_EVENT:
                    Log.d(TAG, "////////////////////////////// ACTION_INCOMING_CALL_NOTIFICATION_EVENT ");
                    if(NativeServiceModule.extra_push_notification_active) {
                        pushNotificationReceived = true;
                    }
                    break;
            }
        }

        // Retries the singleton in case the engine was created after the constructor ran.
        if (mEngine == null) {
             mEngine = (Engine) Engine.getInstance();
        }


        // The application ID is passed to the engine on every start, even when the method then
        // returns early.
        if (mEngine != null) {
            mEngine.setApplicationID(NativeServiceModule.applicationID);
        } else {
            Log.w(TAG, "Invalid engine can't start service");
            return;
        }

        // Repeated start requests after a full start do nothing more: no new receiver, no new
        // notification and no restart of the alarm loop.
        if (mStarted && mEngine.isStarted()) {
            return;
        }
        // Starts the engine on a separate top-priority thread so the caller is not blocked; the
        // autostart branch further down also calls mEngine.start(), on the calling thread, and
        // uses its boolean result.
        if (! mEngine.isStarted()) {
            Thread thread = new Thread(new Runnable(){
                @Override
                public void run(){
                    Log.d(TAG, "Starts the engine.");
                    mEngine.start();
                    mEngine.getExtCmdService().setExtCmdContent_title(Engine.getAppName());
                }
            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }

        // Removing before posting keeps a single alarm chain when the service is started again;
        // the first run happens as soon as the handler processes it, then every ALARM_TICK.
        notLeakyHandler.removeCallbacks(notLeakyRunnable);
        notLeakyHandler.post(notLeakyRunnable);

        // Drops the previous receiver so events are not delivered twice after a restart; an
        // exception for a receiver that is already unregistered is ignored.
        if (mBroadcastReceiver != null) {
            try {
                NativeService.this.unregisterReceiver(mBroadcastReceiver);
            } catch (Exception e) {
                Log.v(TAG, "Receiver already unregistered.");
            }
        }
        mBroadcastReceiver = new BroadcastReceiver() {
            @SuppressWarnings("deprecation")
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // Only INCOMING messages do anything: the sender is compared with the remote party
                // of the current audio/video session, and a mismatch is only logged.
                if (NgnMessagingEventArgs.ACTION_MESSAGING_EVENT.equals(action)) {
                    Log.d(TAG, "Received Messaging event ");
                    // Messaging Event
                    NgnMessagingEventArgs args = intent
                            .getParcelableExtra(NgnMessagingEventArgs.EXTRA_EMBEDDED);
                    if (args == null) {
                        Log.e(TAG, "Invalid event args");
                        return;
                    }
                    switch (args.getEventType()) {


                        case INCOMING:
                            String date = intent.getStringExtra(NgnMessagingEventArgs.EXTRA_DATE);
                            String fromUri = intent.getStringExtra(NgnMessagingEventArgs.EXTRA_REMOTE_PARTY);
                            // A null or empty sender is replaced by the library's null value
                            // before extracting the user name.
                            if (NgnStringUtils.isNullOrEmpty(fromUri)) {
                                fromUri = NgnStringUtils.nullValue();
                            }
                            String remoteparty = NgnUriUtils.getUserName(fromUri);
                            // if there's a media session (audio or video call)
                            Long avsessionId = NgnAVSession.getCurrentAvId();
                            // -1 means no current audio/video session, so the comparison is
                            // skipped.
                            if (avsessionId != -1) {
                                NgnAVSession avSession = NgnAVSession.getSession(avsessionId);
                                String avRemoteParty = NgnUriUtils.getUserName(avSession.getRemotePartyUri());
                                if( !  avRemoteParty.equals(remoteparty)){
                                    Log.d(TAG, "Have media session but remote [" + NgnUriUtils.getUserName(avSession.getRemotePartyUri()) + "] != ["+ remoteparty +"]");
                                }
                            }

                            break;
                        default: break;
                    }

                } else if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
                    // Invite Event
                    final NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                    if (args == null) {
                        Log.e(TAG, "Invalid event args");
                        return;
                    }
                    final NgnMediaType mediaType = args.getMediaType();
                    Log.d(TAG, "ACTION_INVITE_EVENT args.EventType: " + args.getEventType().toString());
                    switch (args.getEventType()) {
                        // TERMWAIT does the same audio cleanup as TERMINATED, without the push or
                        // shutdown steps.
                        case TERMWAIT:
                            mEngine.getSoundService().stopBluetoothAudio();
                            if (NgnMediaType.isAudioVideoT140Type(mediaType)) {
                                mEngine.getSoundService().stopRingBackTone();
                                mEngine.getSoundService().stopRingTone();
                            }
                            break;
                        case TERMINATED: {
                            mEngine.getSoundService().stopBluetoothAudio();

                            if (NgnMediaType.isAudioVideoT140Type(mediaType)) {
                                mEngine.getSoundService().stopRingBackTone();
                                mEngine.getSoundService().stopRingTone();
                            }

                            // For a push call the engine's answered flag is read and then reset
                            // for the next call; if the user did not answer, the reference taken
                            // on INCOMING is released and the engine sends an unregister.
                            if( pushNotificationReceived ) {
                                if( Engine.getInstance() != null ) {
                                    answerCallFromNotification = Engine.getInstance().getPhoneCallAnswered();
                                    Log.d(TAG, "Call TERMINATED. Call answered by user: " + answerCallFromNotification);
                                    Engine.getInstance().setPhoneCallAnswered(false);
                                    if( ! answerCallFromNotification ) {
                                        if( pushNotificationAVSession != null ) pushNotificationAVSession.decRef();
                                        mEngine.sendUnRegister(true);
                                    }
                                }
                            }

                            // Cleared for every terminated call, push or not, so the next call
                            // starts on the normal path unless a new notification arrives.
                            pushNotificationReceived = false;
                            pushNotificationAVSession = null;

                            // A call that ends while the screen was locked at the last start shuts
                            // the app down via stopEngine.
                            if( screenLocked ) {
                                Log.d(TAG, "checkScreenLocked: " + screenLocked);
                                stopEngine();
                            }

                            if( NativeServiceModule.extra_push_notification_active ) {
                                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(NativeService.this);
                                notificationManager.cancel(NOTIF_LONG_KEY);
                            }
                            break;
                        }

                        // For audio/video/T140, a push call is only stored with an extra reference
                        // and nothing rings; any other call goes to ServiceManager.receiveCall,
                        // and Bluetooth audio and the ring tone start even if that callback
                        // throws.
                        case INCOMING:
                            if (NgnMediaType.isAudioVideoT140Type(mediaType)) {
                                NgnAVSession avSession = NgnAVSession.getSession(args.getSessionId());
                                if (avSession != null) {
                                    if( NativeServiceModule.extra_push_notification_active && pushNotificationReceived ){
                                        Log.d(TAG, "pushNotificationReceived avSession= " + avSession.getId());
                                        pushNotificationAVSession = avSession;
                                        avSession.incRef();
                                    } else {
                                        Log.d(TAG, "Call is NOT coming from notification.");
                                        try {
                                            ((ServiceProvider) NgnApplication.getContext())
                                                    .provideServiceManager()
                                                    .receiveCall(avSession);
                                        } catch (Exception e) {
                                            Log.e(TAG,"Exception in serviceManager.receiveCall(): " + e.getMessage());
                                        }

                                        mEngine.getSoundService().startBluetoothAudio();
                                        mEngine.getSoundService().startRingTone();
                                    }


                                } else {
                                    try {
                                        // The formatting is guarded, and a second message without
                                        // the id is logged if it fails.
                                        Log.e(TAG, String.format("Failed to find session with id=%d", args.getSessionId()));
                                    } catch (Exception e ){
                                        Log.e(TAG, String.format("Failed to find session "));
                                    }
                                }
                            } else if (NgnMediaType.isFileTransfer(mediaType)) {
                                if (mWakeLock != null) {
                                    if (!mWakeLock.isHeld()) {
                                        // The timed acquire lets the system release the lock after
                                        // 10 ms.
                                        mWakeLock.acquire(10);
                                    }
                                }
                            } else if (NgnMediaType.isChat(mediaType)) {
                                if (mWakeLock != null) {
                                    if (!mWakeLock.isHeld()) {
                                        mWakeLock.acquire(10);
                                    }
                                }
                            }
                            break; // END INCOMING

                        case INPROGRESS:
                            // Only audio/video/T140 has an effect: Bluetooth audio and the
                            // ring-back tone start while the outgoing call is in progress.
                            if (NgnMediaType.isAudioVideoT140Type(mediaType)) {
                                mEngine.getSoundService().startBluetoothAudio();
                                mEngine.getSoundService().startRingBackTone();
                            } else if (NgnMediaType.isFileTransfer(mediaType)) {
                            } else if (NgnMediaType.isChat(mediaType)) {
                            }

                            break;

                        case RINGING:
                            if (NgnMediaType.isAudioVideoT140Type(mediaType)) {
                                // Only the ring-back tone is started here, not Bluetooth audio.
                                mEngine.getSoundService().startRingBackTone();
                            } else if (NgnMediaType.isFileTransfer(mediaType)) {
                            } else if (NgnMediaType.isChat(mediaType)) {
                            }

                            break;

                        case CONNECTED:
                        case EARLY_MEDIA:

                            // Both a connected call and early media stop both tones, since media
                            // from the remote side now plays.
                            if (NgnMediaType.isAudioVideoT140Type(mediaType)) {
                                mEngine.getSoundService().stopRingBackTone();
                                mEngine.getSoundService().stopRingTone();
                            } else if (NgnMediaType.isFileTransfer(mediaType)) {
                            } else if (NgnMediaType.isChat(mediaType)) {
                            }
                            break;
                    }
                }
            }
        };
        // Register Broadcast receiver
        final IntentFilter intentFilter = new IntentFilter();
        // The receiver acts only on invite and messaging actions; MSRP and network events reach it
        // and fall through without effect.
        intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intentFilter.addAction(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT);
        intentFilter.addAction(NgnMsrpEventArgs.ACTION_MSRP_EVENT);
        intentFilter.addAction(NgnNetworkEventArgs.ACTION_NETWORK_EVENT);

        NativeService.this.registerReceiver(mBroadcastReceiver, intentFilter);

        // Start requests whose extras carry "autostarted" or "alarm" start the engine
        // synchronously; on success they watch the network, register with SIP if already
        // connected, and watch the SIP stack for STOPPED.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.getBoolean("autostarted") || bundle.getBoolean("alarm") ) {
                    Log.d(TAG, "NativeService bundle != null");
                    if(mEngine.start() ) {
                        autoStarted = true;
                        if ( mEngine.getNetworkService() != null ) {
                            ((NgnNetworkService) mEngine.getNetworkService()).registerObserver(this);
                        }
                        if (mEngine.getNetworkService().IsConnected()){
                            Log.d(TAG, "NetworkService isConnected");
                            mEngine.getSipService().register(null);
                        }
                        if ( mEngine.getSipService() != null ) {
                            ((NgnSipService) mEngine.getSipService()).registerObserver(this);
                        }
                    }
                }
            }
        }

        // Instanciation de notification at startForeground
        Intent intentAction = new Intent(ACTION_STATE_EVENT);
        intentAction.putExtra("started", true);

        NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        notificationBuilder.setSmallIcon(NativeServiceModule.notificationIcon);
        notificationBuilder.setContentTitle(getApplicationContext().getString(R.string.app_name));
        notificationBuilder.setOngoing(true);
        notificationBuilder.setPriority(Notification.PRIORITY_LOW);
        notificationBuilder.setVibrate(null);

        intentAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentAction.putExtra("notif-type", "reg");

        // FLAG_IMMUTABLE exists from API 23 and Android 12 requires a mutability flag;
        // FLAG_UPDATE_CURRENT replaces the extras of a PendingIntent that already has the same
        // request code.
        int flag = ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                NOTIF_KEY,
                intentAction,
                flag);

        notificationBuilder.setContentIntent(pendingIntent);

        Notification notification = notificationBuilder.build();

        // The channel has to exist before startForeground so the notification can be shown on API
        // 26 and later.
        createNotificationChannel();
        startForeground(NOTIF_KEY, notification);

        Log.d(TAG, "<< NativeService started ");
        // Set last, so the early return for a null engine leaves the service marked not started.
        mStarted = true;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "NativeService onDestroy()");

        try {
            NativeService.this.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        } catch (Exception e) {
            Log.v(TAG, "Receiver already unregistered.");
        }

        if( mEngine.getSipService() != null ) {
            ((NgnSipService)mEngine.getSipService()).deleteAllObservers();
        }

        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
                mWakeLock =null;
            }
        }

        if( notLeakyHandler != null ) notLeakyHandler.removeCallbacks(notLeakyRunnable);

        mStarted = false;
        autoStarted = false;
        screenLocked = false;
        super.onDestroy();
    }

        @Override
        public void startActivity (Intent intent) {
            // No UI; No Activity to start
        }

        @Override
        public void stopActivity () {
            // No UI; No Activity to start
        }

    /**
     * Reads under the same lock as startNativeService, so a start in progress is not reported as
     * complete.
     */
    public synchronized boolean isStarted() {
        return mStarted;
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.notification_channel_name);
            String description = getString(R.string.notification_channel_description);
            // Low importance with no badge keeps the ongoing service notification quiet.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.setShowBadge(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Only logs; removing the task does not stop the service here.
     */
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "onTaskRemoved");
    }

    /**
     * exitMain is tried first; if it throws, the SIP session is unregistered directly. closeApp is
     * attempted whether or not exitMain failed.
     */
    private void stopEngine(){
        Log.d(TAG, "stopEngine");
        try {
            ((ServiceProvider)(NgnApplication.getContext()))
                    .provideServiceManager().exitMain();
        } catch (Exception e) {
            Log.e(TAG,"Exception in stopServices(): " + e.getMessage());
            sipUnregister();
        }

        try {
            ((ServiceProvider) (NgnApplication.getContext()))
                    .provideServiceManager().closeApp();
        } catch (Exception e) {
            Log.e(TAG, "Exception while closing APP: " + e.getMessage());
        }
    }

    /**
     * Resets the external-command fields and sets their status before unregistering, and
     * unregisters only when the SIP service reports it is registered; every exception is logged
     * and swallowed.
     */
    private void sipUnregister(){
        try {
            Log.d(TAG, "sipUnregister");
            if( NgnEngine.getInstance() != null ) {
                INgnExtCmdService extCmdService = NgnEngine.getInstance().getExtCmdService();
                if (extCmdService != null) {
                    extCmdService.resetExtCmdFields(true);
                    extCmdService.setExtCmdStatus(NgnExtCmdService.eExtCmdStatus.StatusTrue);
                }

                INgnSipService sipService = NgnEngine.getInstance().getSipService();
                if ((sipService != null)  && sipService.isRegistered() ) {
                    sipService.unRegister();
                } else {
                    Log.d(TAG, "sipUnregister: NOT Registered.");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred in sipUnregister(): " + e.getMessage());
        }
    }


    // Periodic register check, reposted on the handler every ALARM_TICK
    private static class AlarmRunnable implements Runnable{
         /**
          * Raw WeakReference, cast back to NativeService on each run.
          */
         private final WeakReference service;
         public AlarmRunnable(Service service) {
             this.service = new WeakReference(service);
         }
        @Override
        public void run() {
            Log.d(TAG, "AlarmRunnable run");
            // Sends a local "register_check" broadcast on "fr.drasatra.djanah.alarm" for local
            // receivers to handle.
            NativeService nativeService = (NativeService) service.get();
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(nativeService);
            Intent msgIntent = new Intent("fr.drasatra.djanah.alarm");
            msgIntent.putExtra("alarm_message", "register_check");
            localBroadcastManager.sendBroadcast(msgIntent);
            // Reposting itself keeps the loop running until onDestroy or a later start removes the
            // callback.
            nativeService.notLeakyHandler.postDelayed(this, ALARM_TICK);
        }
    }

    @Override
    public void onChanged(Object o) {
        Log.d(TAG, "onChanged: o= " + o);


        if (o instanceof NgnNetworkService.CONNECTION_STATE) {
            NgnNetworkService.CONNECTION_STATE state = (NgnNetworkService.CONNECTION_STATE)o;
            // On CONNECTED an autostarted service registers, starting the SIP service first when
            // no registration is already pending. The network observer is then removed, so this
            // runs once per observer registration.
            if (state.equals(NgnNetworkService.CONNECTION_STATE.CONNECTED)) {
                Log.d(TAG, "NgnNetworkService is CONNECTED");
                if (mEngine.getNetworkService() != null) {
                    boolean isConnected = mEngine.getNetworkService().IsConnected();
                    Log.d(TAG, "mEngine.getNetworkService().IsConnected(): " +isConnected);
                }
                if( autoStarted ) {
                    Log.d(TAG, "Launching REGISTER...");
                    if ( mEngine.getSipService().getHaveOnRegister()  ) {
                        mEngine.getSipService().register(null);
                    }
                    else {
                        mEngine.getSipService().start();
                        mEngine.getSipService().register(null);
                    }
                }

                if( mEngine.getNetworkService() != null ) {
                    ((NgnNetworkService) mEngine.getNetworkService()).unregisterObserver(this);
                }
            }
        } else if (o instanceof NgnSipStack.STACK_STATE ){
            NgnSipStack.STACK_STATE state = (NgnSipStack.STACK_STATE) o;
            // A stopped SIP stack stops the whole engine; failures are logged.
            if( state.equals(NgnSipStack.STACK_STATE.STOPPED) ) {
                Log.d(TAG, "onChanged: STOPPED STATUS OBTAINED");
                try {
                    Log.d(TAG, "Stopping ENGINE.");
                    if( Engine.getInstance() != null ) {
                        Engine.getInstance().stop();
                    }
                } catch ( Exception e){
                    Log.e(TAG, "onChanged - Exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Returns true only when KeyguardManager reports the keyguard locked; any exception yields
     * false.
     */
    private boolean checkScreenLock(){
        try {
            KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (myKM.isKeyguardLocked()) {
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred in checkScreenLock(): " + e.getMessage());
            return false;
        }
        return false;
    }
}
