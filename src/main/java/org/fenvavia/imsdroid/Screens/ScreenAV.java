/*
 * Drives the full-screen call activity for one audio, video or real-time text (T140) session. It
 * looks up the session named by the launching intent, picks a trying, in-call, proximity or
 * terminated view from the session's invite state, and hands in-call drawing and chat to a
 * ScreenInCallController backed by a ScreenInCallModel. Stack broadcasts arrive through a receiver
 * registered in onCreate and are routed to handleSipEvent, handleMediaEvent or the T140 text
 * handling, while a headset receiver and an orientation listener adjust audio routing and camera
 * rotation. A call pushed while the screen is locked starts with no session; the first invite
 * event binds the active session and replays the answer or hang-up choice made on the
 * notification. Timers show the call duration, send a few blank packets at media start, close the
 * screen 2000 ms after the call ends, and finish the activity if no invite arrives within the
 * divert timeout.
 */
package org.fenvavia.imsdroid.Screens;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.drasatra.djanah.R;
import fr.drasatra.djanah.djanah;
import fr.drasatra.engine.Engine;
import fr.drasatra.pushnotification.PushedCall;
import fr.drasatra.screen.BaseScreen;
import fr.drasatra.screen.IBaseScreen;
import fr.drasatra.screen.IScreenService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.fenvavia.imsdroid.Utils.AppConfigurationSingleton;
import org.fenvavia.imsdroid.Utils.SendEvents;
import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventTypes;
import org.fenvavia.ngn.events.NgnMediaDirectionEventArgs;
import org.fenvavia.ngn.events.NgnMediaPluginEventArgs;
import org.fenvavia.ngn.events.NgnMessagingEventArgs;
import org.fenvavia.ngn.events.NgnSignalLevelEventTypes;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.model.NgnContact;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnExtCmdService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.impl.NgnExtCmdService;
import org.fenvavia.ngn.sip.INgnProducerAndConsumerListener;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession;
import org.fenvavia.ngn.sip.NgnInviteSession.InviteState;
import org.fenvavia.ngn.sip.NgnSipStack;
import org.fenvavia.ngn.utils.NgnGraphicsUtils;
import org.fenvavia.ngn.utils.NgnPredicate;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.ngn.utils.NgnTimer;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.tinyWRAP.SipUri;
import org.fenvavia.tinyWRAP.tmedia_t140_data_type_t;
import org.fenvavia.tinyWRAP.twrap_media_direction_t;
import org.fenvavia.utils.BluetoothAudio;

/**
 * Also implements INgnProducerAndConsumerListener, so the session can push local and remote signal
 * levels into signalLevel once handleSipEvent registers this object as producer and consumer
 * listener.
 */
public class ScreenAV extends BaseScreen implements INgnProducerAndConsumerListener {
    private static final String TAG = ScreenAV.class.getCanonicalName();
    private static final SimpleDateFormat sDurationTimerFormat = new SimpleDateFormat("H:mm:ss");
    private final INgnConfigurationService mConfigurationService;
    private OrientationEventListener mListener = null;
    private LayoutInflater mInflater;
    private View mViewTrying;
    private View mViewTermwait;
    private View mViewProxSensor;
    private TextView mTvInfo;
    private TextView mTvDuration;
    private RelativeLayout mMainLayout;
    /**
     * Which view currently fills mMainLayout; the load methods compare against it to skip
     * redundant work, and handleSipEvent checks it before scheduling blank packets or the suicide
     * timer.
     */
    private ViewType mCurrentView = ViewType.ViewNone;
    private String mRemotePartyDisplayName;
    private Bitmap mRemotePartyPhoto;
    /**
     * mIsVideoCall is true for AudioVideo, Video, AudioVideoT140 and VideoT140 sessions.
     * mMuteAudioCons tracks the HP mute and mMuteAudioProd the microphone mute as last set by the
     * toggle and Mute methods; onPause persists both.
     */
    private boolean mIsVideoCall, mMuteAudioCons = false, mMuteAudioProd = false;
    private ScreenInCallController mScreenInCallView = null;
    private ScreenInCallModel mScreenInCallModel = null;
    /**
     * Horizontal touch positions for swipe detection in onTouchEvent; 0 means no gesture is in
     * progress, so a press is only recorded while mX1 is 0.
     */
    private float mX1 = 0, mX2 = 0;
    protected boolean mResetDraft = false;
    /**
     * Chunk handed from the sendTextDraft background task to the UI-thread runnable that sends it;
     * it is overwritten for each chunk.
     */
    protected String mSubStringDraft = null;
    /**
     * Read from SU_MODE. at the end of onCreate; only when true do horizontal swipes switch the
     * in-call screen.
     */
    private boolean mHasUserPrivileges = false;

    /**
     * Divert timeout in milliseconds once closeAfterDelay has converted the configured seconds.
     */
    long divertTimeout;
    CountDownTimer countDownTimerDivertTimeout;
    /**
     * Looper of the worker thread that hosts the divert CountDownTimer; volatile because it is
     * written on that thread and read by stopDivertTimeoutTimer on another.
     */
    private volatile Looper mDivertLooper;

    private final INgnSipService mSipService;
    private final INgnExtCmdService mExtCmdService;

    private SendEvents mEvent;
    private Boolean mExtendedChoice; // If menu has been specified in configuration

    /**
     * Drives mTimerTaskInCall once per second while a call is up; startTimerInCall guards against
     * scheduling it twice.
     */
    private final NgnTimer mTimerInCall;
    /**
     * Runs mTimerTaskSuicide once, 2000 ms after the call ends, to close this screen.
     */
    private final NgnTimer mTimerSuicide;
    /**
     * Runs mTimerTaskBlankPacket every 250 ms at media start; cancelBlankPacket stops it.
     */
    private final NgnTimer mTimerBlankPacket;
    /** Whether startTimerInCall has scheduled the duration display (once per screen). */
    private boolean mTimerInCallStarted = false;
    /**
     * Session this screen shows. onCreate, or the locked-notification branch of the receiver,
     * takes a reference with incRef, and onDestroy releases it with decRef. It stays null on the
     * locked-notification path until the first invite event arrives.
     */
    private NgnAVSession mAVSession;
    private PowerManager.WakeLock mWakeLock;
    private MyProxSensor mProxSensor;

    /**
     * Set from the launching intent extras. The locked flag means the screen was opened from a
     * push notification before any session existed; the unlocked flag makes onResume accept the
     * call while it is still INCOMING. onDestroy resets both.
     */
    private boolean callFromNotificationAndScreenLocked = false;
    private boolean callFromNotificationAndScreenUnlocked = false;

    /**
     * Pushed-call singleton, fetched only on the locked-notification path; it carries the caller
     * number and the answer or hang-up choice made before the session exists.
     */
    private PushedCall pushedCall;

    /**
     * Minimum horizontal travel in pixels between press and release for onTouchEvent to treat a
     * gesture as a swipe.
     */
    private static final int MIN_DISTANCE = 350;
    private BroadcastReceiver mBroadCastRecv;
    private BroadcastReceiver intentFilter;
    private BroadcastReceiver mHeadsetReceiver;

    /**
     * Number of blank packets already sent by mTimerTaskBlankPacket; static, so onCreate and
     * cancelBlankPacket reset it to 0 for each run.
     */
    private static int mCountBlankPacket = 0;

    /**
     * Phone number from the last makeCall, read through getmRemoteURI; static, so it outlives the
     * screen instance.
     */
    private static String mRemoteURI;

    private static final int TIME_2_MOVE_CAM_AFTER_TOGGLE = 3000;

    /**
     * Last rotation applied to the camera, one of 0, 90, 180 or 270, or -1 before any orientation
     * event; static, so a later screen starts from the previous value.
     */
    private static int mLastRotation = -1;

    /**
     * When true, SIP reason phrases from invite events go to the trying and terminated views; when
     * false those views get null and show their fixed texts.
     */
    private static boolean SHOW_SIP_PHRASE = true;
    /**
     * True once the call reached EARLY_MEDIA or INCALL; loadTermView uses it to decide whether the
     * generic terminated text may replace the last shown phrase.
     */
    private static boolean mCallOk = false;
    /**
     * Most recent phrase shown in the trying or terminated view, kept so that loadTermView can
     * show it in place of a generic end text.
     */
    private static String mLastPhrase = null;

    /**
     * Holds the GENERAL_AUTO_ROTATION. setting, not a listener; it decides in onCreate whether
     * mListener is built and in onResume whether it is enabled.
     */
    private boolean mOrientationListener = false;
    private boolean mMakePicture = false;
    private boolean mSendDeviceInfo;

    private int mLastOrientation;


    /**
     * Orientation of the layout from resources: 0 for landscape, 90 for portrait, set by
     * initScreenOrientation.
     */
    private static int mScreenOrient = 0;
    /**
     * Display rotation in degrees (0, 90, 180 or 270) as read in initScreenOrientation.
     */
    private static int mTerminalOrient = 0;
    /**
     * Offset added to the raw sensor orientation before rounding: 180 when the display rotation is
     * 180 or 270, otherwise 0.
     */
    private static int mCompenTermRotation = 0;

    /**
     * Static guard that lets only one sendTextDraft task run at a time; sendT140Draft sets it and
     * the task clears it when done.
     */
    private static boolean mDraftTextRunning = false;
    /**
     * Created lazily by the trying or incoming view to lift the keyguard for an incoming call;
     * onDestroy re-enables the keyguard through it.
     */
    private KeyguardManager.KeyguardLock mKeyguardLock;

    /**
     * Request code for the content picker; onActivityResult sends the picked file to the remote
     * party when it comes back with RESULT_OK.
     */
    private static final int SELECT_CONTENT = 1;

    private static final int NOTIFICATION_DISPLAY_DURATION = 15_000;
    /**
     * Extra time added to the divert timeout, so with the default 15 s the screen closes after
     * 19000 ms.
     */
    private static final int NOTIFICATION_CLOSE_OFFSET = 4_000;

    /**
     * States of the content area; ViewInCall is drawn by ScreenInCallController, the others by
     * this class.
     */
    public enum ViewType {
        ViewNone,
        ViewTrying,
        ViewInCall,
        ViewProxSensor,
        ViewTermwait
    }

    /**
     * Services and the auto-rotation, picture and extended-menu settings are read from the engine
     * singleton here, before onCreate; onResume reads the auto-rotation setting again so a changed
     * value takes effect.
     */
    public ScreenAV() {
        super(SCREEN_TYPE.AV_T, TAG);
        mTimerInCall = new NgnTimer();
        mTimerSuicide = new NgnTimer();
        mTimerBlankPacket = new NgnTimer();

        mConfigurationService = getEngine().getConfigurationService();
        mSipService = ((Engine) (Engine.getInstance())).getSipService();
        mExtCmdService = ((Engine) (Engine.getInstance())).getExtCmdService();
        mEvent = new SendEvents(this);
        mExtendedChoice = mConfigurationService.getBoolean("DYN_MENU_EXTENDED_CHX.", false);

        mOrientationListener = mConfigurationService.getBoolean("GENERAL_AUTO_ROTATION.", true);
        mMakePicture = mConfigurationService.getBoolean("GENERAL_MAKE_PICTURE.", false);

        callFromNotificationAndScreenLocked = false;
        callFromNotificationAndScreenUnlocked = false;
    }

    /**
     * Binds the screen to a session, builds the model and controller, registers the event and
     * headset receivers and shows the first view. If the id extra is missing or names no session
     * it returns to the previous screen and stops before the model and controller exist; on the
     * locked-notification path the session lookup is skipped entirely.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setContentView(R.layout.screen_av);

        // Only one notification extra is honoured: the locked one is checked first, and the
        // unlocked one is read only when the locked one is absent.
        if(getIntent().hasExtra("callFromNotificationScreenLocked")){
            callFromNotificationAndScreenLocked = getIntent().getBooleanExtra("callFromNotificationScreenLocked", false);
            pushedCall = PushedCall.getInstance();
            Log.d(TAG, "onCreate: pushedCall= " + pushedCall);
        }else if(getIntent().hasExtra("callFromNotificationScreenUnlocked")){
            callFromNotificationAndScreenUnlocked = getIntent().getBooleanExtra("callFromNotificationScreenUnlocked", false);
        }

        // On the locked-notification path there is no session yet, so mAVSession, the display
        // name, the photo and mIsVideoCall stay unset here.
        if(!callFromNotificationAndScreenLocked){
            mId = getIntent().getStringExtra("id");
            if (NgnStringUtils.isNullOrEmpty(mId)) {
                Log.e(TAG, "Invalid audio/video session");
                mScreenService.return2screen();
                return;
            }

            // The id extra is a decimal session id; an unparsable value becomes -1 before the
            // lookup.
            mAVSession = NgnAVSession.getSession(NgnStringUtils.parseLong(mId, -1));
            if (mAVSession == null) {
                Log.e(TAG, String.format("Cannot find audio/video session with id=%s", mId));
                mScreenService.return2screen();
                return;
            }

            // Takes a reference for the lifetime of this screen and registers this activity as the
            // session context; onDestroy clears the context and releases the reference.
            mAVSession.incRef();
            mAVSession.setContext(this);

            // A known contact gives last name, space, first name, e.g. last name "L" and first
            // name "F" give "L F", and a photo scaled to getSizeInPixel(128) on each side;
            // otherwise the name comes from the remote URI.
            final NgnContact ngnContact = getEngine().getContactService().getContactByUri(mAVSession.getRemotePartyUri());
            if (ngnContact != null) {
                mRemotePartyDisplayName = ngnContact.getLastName() + " " + ngnContact.getFirstName();
                mRemotePartyPhoto = ngnContact.getPhoto();
                if (mRemotePartyPhoto != null) {
                    mRemotePartyPhoto = NgnGraphicsUtils.getResizedBitmap(mRemotePartyPhoto, NgnGraphicsUtils.getSizeInPixel(128), NgnGraphicsUtils.getSizeInPixel(128));
                }
            } else {
                mRemotePartyDisplayName = NgnUriUtils.getDisplayName(mAVSession.getRemotePartyUri());
            }
            // Covers both an empty contact name and a URI with no display part.
            if (NgnStringUtils.isNullOrEmpty(mRemotePartyDisplayName)) {
                mRemotePartyDisplayName = "Unknown";
            }

            Log.d(TAG, "mRemotePartyDisplayName: " + mRemotePartyDisplayName);

            // Any session that carries video, with or without audio or T140, counts as a video
            // call; handleMediaEvent recomputes this when media starts.
            mIsVideoCall = (mAVSession.getMediaType() == NgnMediaType.AudioVideo)
                    || (mAVSession.getMediaType() == NgnMediaType.Video)
                    || (mAVSession.getMediaType() == NgnMediaType.AudioVideoT140)
                    || (mAVSession.getMediaType() == NgnMediaType.VideoT140);

        }

        // Read once here; it gates the configuration-orientation bookkeeping in the orientation
        // listener.
        mSendDeviceInfo = getEngine().getConfigurationService().getBoolean("GENERAL_SEND_DEVICE_INFO", false);

        // Reset per screen: the blank-packet counter is static, and -1 marks that no configuration
        // orientation has been recorded yet.
        mCountBlankPacket = 0;
        mLastOrientation = -1;

        // get layout inflater (used to inflate views)
        mInflater = LayoutInflater.from(this);
        // Root container; each load method clears it and adds one view, and the controller gets it
        // through getDMainLayout.
        mMainLayout = (RelativeLayout) this.findViewById(R.id.screen_av_relativeLayout);

        // The model holds chat text and the timer string; the controller draws them and is told of
        // each model change through the change flags the model returns.
        mScreenInCallModel = new ScreenInCallModel(this);
        mScreenInCallView = new ScreenInCallController(this, mScreenInCallModel);


        // Runs on the main thread for every stack broadcast named in the filter below; invite
        // events for other sessions are dropped later in handleSipEvent.
        mBroadCastRecv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Media direction changes from a re-INVITE are only logged.
                if (NgnMediaDirectionEventArgs.ACTION_MEDIA_DIRECTION_EVENT.equals(intent.getAction())) {
                    final NgnMediaDirectionEventArgs args = intent.getParcelableExtra(NgnMessagingEventArgs.EXTRA_EMBEDDED);
                    if (args == null) {
                        Log.e(TAG, "Invalid media direction event args");
                        return;
                    }
                    Log.d(TAG, "Media direction received from a REINVITE: local [" + args.getLocalMedia() + "] remote [" + args.getRemoteMedia() + "]. No action implemented.");
                } else if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(intent.getAction())) {
                    Log.d(TAG, "Receiver received ACTION_INVITE_EVENT");

                    // First invite after a push notification on a locked screen: the live call is
                    // bound now, since onCreate had no session id.
                    if(callFromNotificationAndScreenLocked){
                        Log.d(TAG, "onReceive: callFromNotificationAndScreenLocked");
                        // Prefers an active call that neither side holds; if none exists, any
                        // active call is taken.
                        NgnAVSession activeCall = NgnAVSession.getSession(new NgnPredicate<NgnAVSession>() {
                            @Override
                            public boolean apply(org.fenvavia.ngn.sip.NgnAVSession session) {
                                return session!=null && session.isActive() && !session.isLocalHeld() && !session.isRemoteHeld();
                            }
                        });

                        if(activeCall == null){
                            activeCall = NgnAVSession.getSession(new NgnPredicate<NgnAVSession>() {
                                @Override
                                public boolean apply(org.fenvavia.ngn.sip.NgnAVSession session) {
                                    return session!=null && session.isActive();
                                }
                            });
                        }
                        if(activeCall != null){
                            Log.d(TAG, "onReceive: avsessionID= "+ activeCall.getId());
                            // Moves the reference to the new session so that the single decRef in
                            // onDestroy stays balanced; re-binding the same session takes no extra
                            // reference.
                            if (mAVSession != activeCall) {
                                if (mAVSession != null) mAVSession.decRef();
                                activeCall.incRef();
                            }
                            mAVSession = activeCall;
                            mAVSession.setContext(ScreenAV.this);

                            // Restores mute and speaker state saved by an earlier onPause now that
                            // a session exists to apply it to.
                            setAudioState();// reset audio to previous state (mic, HP, Speaker)

                            // Check pushed call vs real incoming call
                            if(pushedCall != null){
                                // Compares the pushed caller number with the user part of the
                                // remote SIP URI, ignoring case; on a mismatch the call is hung
                                // up.
                                SipUri sipUri = new SipUri(mAVSession.getRemotePartyUri());
                                if(!pushedCall.getCallerNum().equalsIgnoreCase(sipUri.getUserName())){
                                    Log.e(TAG, "onReceive: Real incoming phone number: " +sipUri.getUserName()
                                            + "doest not match pushed call phone number: "+pushedCall.getCallerNum());
                                    // Better cancel or decline the call (don't let the user take this call)
                                    Log.e(TAG, "So we hang up the call...");
                                    hangupNotificationCall();
                                }
                                // Frees the native SIP URI object created above.
                                sipUri.delete();
                            }
                        }
                        Log.d(TAG, "onReceive: pushedCall.getCallState()= " + pushedCall.getCallState());
                        // Marks the pushed call as taken over by the SIP stack, whether or not an
                        // active session was found.
                        pushedCall.setCurrentCallState(PushedCall.CALL_STATE.HANDLED_BY_STACK);
                    }
                    // Invite events then go through the normal state handling, which also replays
                    // the choice made on the notification.
                    handleSipEvent(intent);
                } else if (NgnMediaPluginEventArgs.ACTION_MEDIA_PLUGIN_EVENT.equals(intent.getAction())) {
                    Log.d(TAG, "Receiver received ACTION_MEDIA_PLUGIN_EVENT");
                    handleMediaEvent(intent);
                } else if (NgnMessagingEventArgs.ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                    Log.d(TAG, "Received Messaging event ");
                    final NgnMessagingEventArgs args = intent.getParcelableExtra(NgnMessagingEventArgs.EXTRA_EMBEDDED);

                    if (args == null) {
                        Log.e(TAG, "Invalid event args");
                        return;
                    }

                    // T140 text is dropped while the model does not exist, which is the case when
                    // onCreate returned early.
                    if (mScreenInCallModel != null) {
                        // A message without the data-type extra is treated as UTF-8 text.
                        int dataType = tmedia_t140_data_type_t.tmedia_t140_data_type_utf8.swigValue();
                        dataType = intent.getIntExtra(NgnMessagingEventArgs.EXTRA_T140_DATA_TYPE, dataType);
                        Log.v(TAG, "T140 received dataType[" + dataType + "] ");
                        // UTF-8 text with a payload is decoded with the platform default charset
                        // and appended to the remote side of the chat.
                        if (dataType == tmedia_t140_data_type_t.tmedia_t140_data_type_utf8.swigValue() && args.getPayload() != null) {
                            String message = new String(args.getPayload());
                            Log.d(TAG, "T140 received dataType payload= " + message);
                            // CHAT_TYPE_REMOTE marks text from the remote side. Text this side sends
                            // uses CHAT_TYPE_LOCAL.
                            int modelChange = mScreenInCallModel.updateT140Data(ScreenInCallModel.CHAT_TYPE_REMOTE, message);  // will add text in the model structure
                            mScreenInCallView.onChatEvent(modelChange); // notify change to View
                        } else if (dataType == tmedia_t140_data_type_t.tmedia_t140_data_type_bell.swigValue()) {
                            // The bell is only signalled when the app configuration allows T140
                            // bell alerts.
                            Log.d(TAG, "T140 received BELL dataType ");
                            /* Produce a beep tone
                             * TODO : the tone should be acknowledged even if the app is minimized
                             *  If the app is removed the UI doesn't update, in this case notification have to be created
                             *  consider to use a special tone
                             */
                            if (AppConfigurationSingleton.getInstance().isT140BellAlertAllowed()) {
                                mScreenInCallView.notifyBell(); // will provide notification
                            }
                        } else if (dataType == tmedia_t140_data_type_t.tmedia_t140_data_type_backspace.swigValue()) {
                            int modelChange;
                            // The backspace count comes from the payload length, so a 3-byte
                            // payload passes 3 to the model; with no payload the count is 1.
                            if (args.getPayload() != null) {
                                modelChange = mScreenInCallModel.updateT140DataWithCommands(ScreenInCallModel.CHAT_TYPE_REMOTE, dataType, args.getPayload().length);
                            } else {
                                modelChange = mScreenInCallModel.updateT140DataWithCommands(ScreenInCallModel.CHAT_TYPE_REMOTE, dataType, 1);
                            }
                            mScreenInCallView.onChatEvent(modelChange);
                        } else if (dataType == tmedia_t140_data_type_t.tmedia_t140_data_type_zero_width_no_break_space.swigValue()) {
                            // zero width no-break space: ignored
                        } else {
                            Log.d(TAG, "T140 received dataType NO PAYLOAD");
                            Log.d(TAG, "T140 received dataType args.getPayload = " + args.getPayload());
                            // Any other data type is handed to the model as a command code without
                            // text, and the view is notified of the change.
                            int modelChange = mScreenInCallModel.updateT140Data(ScreenInCallModel.CHAT_TYPE_REMOTE, dataType);
                            mScreenInCallView.onChatEvent(modelChange);

                        }
                    }
                }
            }
        };


        // Subscribes only to the stack actions handled by the receiver above; onDestroy
        // unregisters it before anything else.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        Log.d(TAG, "After registering ACTION INVITE EVENT RECEIVER");
        intentFilter.addAction(NgnMediaPluginEventArgs.ACTION_MEDIA_PLUGIN_EVENT);
        intentFilter.addAction(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT);
        intentFilter.addAction(NgnMediaDirectionEventArgs.ACTION_MEDIA_DIRECTION_EVENT);
        registerReceiver(mBroadCastRecv, intentFilter);
        // Must run before the orientation listener is built, because the listener uses
        // mCompenTermRotation, mTerminalOrient and mScreenOrient computed here; it also fixes the
        // requested activity orientation.
        initScreenOrientation();

        // The listener is only created when auto-rotation is enabled; onResume enables or disables
        // it afterwards.
        if (mOrientationListener) {
            mListener = new OrientationEventListener(djanah.getContext(), SensorManager.SENSOR_DELAY_NORMAL) {

                @Override
                public void onOrientationChanged(int orientation) {

                    try {
                        // Rounds the compensated sensor angle to the nearest multiple of 90. E.g.
                        // 100 with no offset: (100 + 45) / 90 = 1, so 90; 320 gives (365 / 90) *
                        // 90 = 360, folded to 0; 200 with offset 180: 380 % 360 = 20, rounded to
                        // 0.
                        int eRotation = (orientation + mCompenTermRotation) % 360;

                        // align on 90 degrees
                        eRotation = ((eRotation + 45) / 90) * 90;
                        if (eRotation == 360) {
                            eRotation = 0;
                        }
                        // Only a change of quadrant goes further, so small sensor movements do not
                        // resend the camera rotation.
                        if (eRotation == mLastRotation) {
                            return;
                        }

                        // Rotation is only applied while media flows; in other states
                        // mLastRotation keeps its old value, and handleSipEvent applies the stored
                        // rotation when media starts.
                        if (mAVSession.getState() != NgnInviteSession.InviteState.INCALL
                                && mAVSession.getState() != NgnInviteSession.InviteState.EARLY_MEDIA) {
                            return;
                        }

                        Log.d(TAG, String.format("Received Screen Orientation Change[ %d -> %d (last=%d)] startOrient[%d]", orientation, eRotation, mLastRotation, mScreenOrient));
                        // The controller rotates the local video first, then the same rotation is
                        // sent to the session.
                        mLastRotation = eRotation;
                        mScreenInCallView.onOrientationChanged(mLastRotation, mTerminalOrient); // To handle local video
                        // send Remote command
                        moveCamRotation(mLastRotation);

                        // Records the configuration orientation only when device info sending is
                        // on and the orientation changed.
                        Configuration newConfig = getResources().getConfiguration();
                        if (mSendDeviceInfo && mAVSession != null &&
                                newConfig.orientation != mLastOrientation) {
                            mLastOrientation = newConfig.orientation;
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Received Screen Orientation  failed :" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            };
        }

        // A locked-screen notification call of type SCREEN_LOCKED shows the incoming view from the
        // pushed data and arms the divert timer in case no INVITE follows; any other launch picks
        // the view from the session state.
        if(callFromNotificationAndScreenLocked){
            if (pushedCall.getNotificationType().equals(PushedCall.NOTIFICATION_TYPE.SCREEN_LOCKED)) {
                loadIncomingView("");
                closeAfterDelay();
            }
        }else
            loadView();

        // Hardware volume keys adjust the voice-call stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // Registers the headset plug receiver; onDestroy removes it with CheckHeadset(false).
        CheckHeadset(true);

        // Read after the first view is shown; onTouchEvent checks it on each swipe.
        mHasUserPrivileges = mConfigurationService.getBoolean("SU_MODE.", false);

    }

    /**
     * With true, replaces any existing headset receiver with a new one for ACTION_HEADSET_PLUG;
     * with false, unregisters it and clears the field, so a second false call does nothing.
     */
    private void CheckHeadset(boolean bEnable) {
        if (bEnable) {
            // Unregisters the old receiver first so two receivers never switch audio routing at
            // the same time.
            if (mHeadsetReceiver != null) unregisterReceiver(mHeadsetReceiver);
            mHeadsetReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The plug intent's state extra is 0 when unplugged and non-zero when plugged:
                    // unplugging turns the speaker on, plugging turns it off, and the controller
                    // redraws. The broadcast is sticky, so it also fires once on registration with
                    // the current state.
                    int state = intent.getExtras().getInt("state");
                    if (state == 0) {
                        Log.d(TAG, " HEADSET IS OR HAS BEEN DISCONNECTED ");
                        if (mAVSession != null) {
                            mAVSession.setSpeakerphoneOn(true); // If a headset is disconnected the loudspeaker should be activated
                            mScreenInCallView.updateView();
                        }
                    } else {
                        Log.d(TAG, " HEADSET IS OR HAS BEEN CONNECTED");
                        if (mAVSession != null) {
                            mAVSession.setSpeakerphoneOn(false);
                            mScreenInCallView.updateView();
                        }
                    }
                }

            };
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(mHeadsetReceiver, intentFilter);
        } else {
            if (mHeadsetReceiver != null) unregisterReceiver(mHeadsetReceiver);
            mHeadsetReceiver = null;
        }
    }


    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        Log.d(TAG, "onKeyMultiple:  " + event);
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyShortcut:  " + event);
        return super.onKeyShortcut(keyCode, event);
    }

    /**
     * Every key press is shown to the controller first, then handled by the platform as usual; the
     * controller's result is not used.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.v(TAG, "~~~~onKeyDown keycode[" + keyCode + "] KeyEvent[" + event + "]");
        mScreenInCallView.onKeyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Detects horizontal swipes longer than MIN_DISTANCE: with user privileges, left to right
     * moves to the next in-call screen and right to left to the previous. A swipe consumes the
     * event; otherwise it also goes to the controller and the base activity, and true is still
     * returned.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Only the first press of a gesture is stored; later presses are ignored until a
                // release resets mX1.
                if (mX1 == 0)  // take the first position
                {
                    mX1 = event.getX();
                    mX2 = 0;
                }

                break;
            }
            case MotionEvent.ACTION_UP: {
                float change;
                // A release with no recorded press is passed on unchanged.
                if (mX1 == 0)
                    break;
                mX2 = event.getX();
                change = Math.abs(mX2 - mX1);
                // E.g. press at x=100 and release at x=500: change is 400 > 350 and mX2 > mX1, so
                // Next is chosen; a release at x=400 gives 300 and is not a swipe.
                if (change > MIN_DISTANCE) {
                    if (mX2 > mX1)  // from left to right  (all you can do is next or last )
                    {
                        if (mHasUserPrivileges)
                            mScreenInCallView.SwitchScreen(ScreenInCallController.SwicthMode.Next, ScreenInCallController.ViewMode.ViewLast);
                    } else {
                        if (mHasUserPrivileges)
                            mScreenInCallView.SwitchScreen(ScreenInCallController.SwicthMode.Previous, ScreenInCallController.ViewMode.ViewLast);
                    }
                    // Reset so the next press starts a new gesture.
                    mX1 = 0;
                    mX2 = 0;
                    return true;
                }
                mX1 = 0;
                mX2 = 0;
            }
            break;
        }
        // The controller is still null when onCreate returned early.
        if(mScreenInCallView!=null) mScreenInCallView.onTouchEvent(event);
        super.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
    }

    /**
     * Stops the sensors and, unless the app is exiting, persists the HP mute, speaker and mic
     * state with IVES_REMEMBER_AUDIO_STATE set, so setAudioState can restore them when the screen
     * resumes or rebinds.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        // During app exit nothing is stopped or saved.
        if (mScreenService.appIsExit()) return;
        else {
            if (mProxSensor != null)
                mProxSensor.stop();
            if (mListener != null && mListener.canDetectOrientation())
                mListener.disable();
            if (mConfigurationService != null) {
                // Speaker state is saved only when a session exists; the mute flags come from this
                // screen's own fields.
                mConfigurationService.putBoolean("IVES_HP_MUTED.", mMuteAudioCons, true);
                if (mAVSession != null)
                    mConfigurationService.putBoolean("IVES_SPEAKERPHONE_ON.", mAVSession.isSpeakerOn(), true);
                mConfigurationService.putBoolean("IVES_MIC_MUTED.", mMuteAudioProd, true);
                mConfigurationService.putBoolean("IVES_REMEMBER_AUDIO_STATE", true, true);
            }
        }
    }

    /**
     * Re-reads auto-rotation, restarts the sensors, accepts a call answered from an unlocked
     * notification, and returns to the in-call view if media is already up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() OrientationListener:" + mOrientationListener + " appExit:" + mScreenService.appIsExit());
        if (mScreenService.appIsExit()) {
            return;
        }

        // updates if configuration changes
        mOrientationListener = mConfigurationService.getBoolean("GENERAL_AUTO_ROTATION.", true);
        // Enables the listener only when the device can detect orientation; disables it whenever
        // the setting is off.
        if (mListener != null) {
            if (mOrientationListener) {
                if (mListener.canDetectOrientation())
                    mListener.enable();
            } else mListener.disable();
        }

        if (mProxSensor != null)
            mProxSensor.start();

        if (mAVSession != null) {
            Log.d(TAG, "onResume AV_SESSION STATE: " + mAVSession.getState());
            // The answer was already given on the notification, so the still-ringing call is
            // accepted without waiting for the buttons.
            if(mAVSession.getState() == NgnInviteSession.InviteState.INCOMING && callFromNotificationAndScreenUnlocked){
                acceptCall();
            }

            // Resuming mid-call restarts nothing already running, since startTimerInCall schedules
            // only once.
            if (mAVSession.getState() == NgnInviteSession.InviteState.INCALL
                    || mAVSession.getState() == NgnInviteSession.InviteState.EARLY_MEDIA) {
                startTimerInCall();
                loadInCallView();
            }
            // Applied on every resume, after any accept above.
            setAudioState(); // reset audio to previous state (mic, HP, Speaker)
        }

        // Keeps the display awake while this screen is in front; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }


    /**
     * Applies the saved audio state only when IVES_REMEMBER_AUDIO_STATE is true, which onPause
     * sets and onDestroy clears. Each setting is sent to the session only when it differs from the
     * current one, and the controller redraws afterwards.
     */
    private void setAudioState() {
        Log.d(TAG, "setAudioState: ");
        // Nothing happens when no state was saved since the last call screen closed.
        Boolean rememberAudioState = mConfigurationService.getBoolean("IVES_REMEMBER_AUDIO_STATE", false);
        if (rememberAudioState) {
            Log.d(TAG, "rememberAudioState: ");
            Boolean hpMuted = mConfigurationService.getBoolean("IVES_HP_MUTED.", false);
            Boolean speakerOn = mConfigurationService.getBoolean("IVES_SPEAKERPHONE_ON.", false);
            Boolean micMuted = mConfigurationService.getBoolean("IVES_MIC_MUTED.", false);

            // Compares with this screen's HP flag; setHPState changes the session but not
            // mMuteAudioCons.
            if (mMuteAudioCons != hpMuted.booleanValue()) {
                Log.d(TAG, "HP STATE values don't match");
                setHPState(hpMuted);
            }
            // Speaker state is compared with the session itself and skipped without a session.
            if(mAVSession!=null && mAVSession.isSpeakerOn() != speakerOn.booleanValue()) {
                Log.d(TAG, "isSpeakerOn values don't match");
                setSpeakerState(speakerOn);
            }
            if (mMuteAudioProd != micMuted.booleanValue() ) {
                Log.d(TAG, "MIC MUTED values don't match");
                setMicState(micMuted);
            }
            // Redraws even when nothing changed, so the controls match the session.
            mScreenInCallView.updateView();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
        if (mScreenService.appIsExit()) {
            return;
        }
    }

    /**
     * Tears down in order: receivers and timers first so no callback reaches a half-released
     * screen, then keyguard and window flags, then the session reference, then push and divert
     * state, the controller and finally the base activity.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");

        // Unregistered before the session is released so no late broadcast reaches handleSipEvent.
        if (mBroadCastRecv != null) {
            unregisterReceiver(mBroadCastRecv);
            mBroadCastRecv = null;
        }
        CheckHeadset(false); // broadcast hacked for headset detection
        // The suicide timer is cancelled too, so it never runs for a screen that is already gone.
        mTimerInCall.cancel();
        mTimerSuicide.cancel();
        cancelBlankPacket();

        // Clears the saved audio state so the next call starts from defaults instead of this
        // call's mute and speaker settings.
        mConfigurationService.putBoolean("IVES_REMEMBER_AUDIO_STATE", false, true);

        // Undoes disableKeyguard from the trying or incoming view.
        if (mKeyguardLock != null)
            mKeyguardLock.reenableKeyguard();


        // On SDK above 26 the show-when-locked and turn-screen-on settings are kept while the
        // engine's force flag is set; older SDKs clear the equivalent window flags. The force flag
        // is reset right after.
        if (Build.VERSION.SDK_INT > 26 ){
            if (!Engine.getForceShowWhenLocked())
            {
                setShowWhenLocked(false);
                setTurnScreenOn(false);
            }
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Engine.setForceShowWhenLocked(false);
        // Balances the incRef taken in onCreate or in the receiver; the context is cleared first.
        if (mAVSession != null) {
            mAVSession.setContext(null);
            mAVSession.decRef();
        }

        if(mMainLayout!=null)
            mMainLayout.removeAllViews();

        // Resets notification state so the PushedCall singleton does not carry this call into the
        // next one.
        callFromNotificationAndScreenLocked = false;
        callFromNotificationAndScreenUnlocked = false;
        PushedCall.getInstance().setDefaultValue();
        stopDivertTimeoutTimer();
        // null when onCreate found no session and returned early
        if (mScreenInCallView != null) {
            mScreenInCallView.onDestroy();
        }
        super.onDestroy();
        System.gc();
    }

    /**
     * Menus are built and handled by the controller.
     */
    @Override
    public boolean hasMenu() {
        return mScreenInCallView.hasMenu();
    }

    @Override
    public boolean createOptionsMenu(Menu menu) {
        return mScreenInCallView.createOptionsMenu(menu);
    }

    /**
     * Items are ignored while no session is bound, as on the locked-notification path before the
     * first invite.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mAVSession == null) {
            return true;
        }
        return mScreenInCallView.onOptionsItemSelected(item);
    }


    /**
     * This and the control methods below call mAVSession directly, so they are only used once a
     * session is bound.
     */
    public void toggleCamera() {
        mAVSession.toggleCamera();
    }


    /**
     * Flips the stored HP mute flag and applies it, keeping flag and session in step; onPause
     * persists the flag.
     */
    public void toggleHp() {
        mMuteAudioCons = !mMuteAudioCons;
        mAVSession.setHpMute(mMuteAudioCons);
    }
    /**
     * Same as toggleHp for the microphone.
     */
    public void toggleMic() {
        mMuteAudioProd = !mMuteAudioProd;
        mAVSession.setMicrophoneMute(mMuteAudioProd);
    }

    /**
     * Forces HP mute on and records it in mMuteAudioCons.
     */
    public void MuteHp() {
        mMuteAudioCons = true;
        mAVSession.setHpMute(mMuteAudioCons);
    }

    /**
     * Changes only the session, not mMuteAudioCons.
     */
    public void setHPState(Boolean muteState) {
        mAVSession.setHpMute(muteState);
    }

    /**
     * Forces microphone mute on and records it in mMuteAudioProd.
     */
    public void MuteMic() {
        mMuteAudioProd = true;
        mAVSession.setMicrophoneMute(mMuteAudioProd);
    }

    /**
     * Changes only the session, not mMuteAudioProd.
     */
    public void setMicState(Boolean micMuteState) {
        mAVSession.setMicrophoneMute(micMuteState);
    }


    /**
     * Routes audio to the loudspeaker when true and away from it when false.
     */
    public void setSpeakerState(Boolean speakerState) {
        mAVSession.setSpeakerphoneOn(speakerState);
    }

    /**
     * Only a successful SELECT_CONTENT result is handled: the picked content URI is turned into a
     * file path and sent to the current remote party; cancelled picks and other codes do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SELECT_CONTENT: {
                    if (mAVSession != null) {
                        final Uri selectedImage = data.getData();
                        final String filePath = super.getPath(selectedImage);
                        ScreenFileTransferView.sendFile(mAVSession.getRemotePartyUri(), filePath);
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Destroys this screen only when returning to the previous one succeeded, so a failed return
     * leaves the call screen in place.
     */
    @Override
    public boolean back() {
        boolean ret = mScreenService.return2screen();
        if (ret) {
            mScreenService.destroy(getId());
        }
        return ret;
    }

    @Override
    public boolean hasBack() {
        return true;
    }

    /**
     * Volume keys go to the session; without one the event is reported as not handled.
     */
    public boolean onVolumeChanged(boolean bDown) {
        if (mAVSession != null)
            return mAVSession.onVolumeChanged(bDown);
        return false;
    }

    /**
     * Brings the call screen forward for an incoming session, passing its id under the key
     * session-id; always returns true.
     */
    public static boolean receiveCall(NgnAVSession avSession) {
        Log.d(TAG, "receiveCall session: " + avSession);
        Engine engine = ((Engine) (Engine.getInstance()));
        IScreenService screenService = engine.getScreenService();
        screenService.bringToFront(
                2,
                new String[][]{
                        {"session-id", Long.toString(avSession.getId())}
                });
        return true;
    }

    /**
     * Brings the screen forward for a notification call, passing the session id as a plain string
     * with a true flag; always returns true.
     */
    public static boolean receiveNotificationCall(NgnAVSession avSession){
        Log.d(TAG, "receiveNotificationCall");
        Engine engine = ((Engine) (Engine.getInstance()));
        IScreenService screenService = engine.getScreenService();
        screenService.bringToFront(
                7,
                Long.toString(avSession.getId()), true);
        return true;
    }

    /**
     * Starts an outgoing call: builds a SIP URI, refuses when another call is current or the URI
     * is invalid, resolves tel: URIs through ENUM when possible, creates the session, shows this
     * screen for it, holds any other active call and finally dials. Returns the dial result, or
     * false when refused before a session exists.
     */
    public static boolean makeCall(String remoteUri) {
        Log.d(TAG, "MakeCall : " + remoteUri);

        // Stored before any check, so it changes even when the call is refused below.
        mRemoteURI = NgnUriUtils.getValidPhoneNumber(remoteUri);

        final Engine engine = ((Engine) (Engine.getInstance()));

        final INgnSipService sipService = engine.getSipService();
        final INgnExtCmdService extCmdService = engine.getExtCmdService();

        final INgnConfigurationService configurationService = engine.getConfigurationService();
        final IScreenService screenService = engine.getScreenService();

        String uri = NgnUriUtils.makeValidSipUri(remoteUri);

        // Use the media type requested by the external command, or AudioVideoT140 by default
        NgnMediaType mediaType = (extCmdService.getExtCmdCallMediaType() == NgnMediaType.None ? NgnMediaType.AudioVideoT140
                : extCmdService.getExtCmdCallMediaType());

        // -1 means no current call; with any other id the new call is refused and the service
        // returns to the previous screen.
        if (NgnAVSession.getCurrentAvId() != -1) {
            Log.e(TAG, "Already in call ");
            screenService.return2screen();
            return false;
        }

        // An invalid URI fails without switching screens.
        if (!NgnUriUtils.isValidStringSipUri(uri)) {
            Log.e(TAG, "Invalid  sip uri '" + uri + "'");
            return false;
        }

        Log.d(TAG, "MakeCall validUri= " + uri);

        if (uri == null) {
            Log.e(TAG, "failed to normalize sip uri '" + remoteUri + "'");
            return false;
        }

        // Check if E164 and ENUM querying is enabled
        if (uri.startsWith("tel:")) {
            final NgnSipStack sipStack = sipService.getSipStack();
            if (sipStack != null) {
                String phoneNumber = NgnUriUtils.getValidPhoneNumber(uri);
                if (phoneNumber != null) {
                    // The phone number is looked up in the ENUM domain from configuration, default
                    // e164.org, for an E2U+SIP record; a returned SIP URI replaces the tel: URI,
                    // otherwise the tel: URI is dialled as is.
                    String e164_domain = configurationService.getString("GENERAL_ENUM_DOMAIN.", "e164.org");
                    String e2uSipUri = sipStack.dnsENUM("E2U+SIP", phoneNumber, e164_domain);
                    if (e2uSipUri != null) {
                        uri = e2uSipUri;
                    }
                }
            }
        }


        // Resets the shared status so this call's end view does not reuse the previous call's
        // phrase.
        mCallOk = false;
        mLastPhrase = null;
        final NgnAVSession avSession = NgnAVSession.createOutgoingSession(sipService.getSipStack(), mediaType);

        avSession.setRemotePartyUri(uri);
        // The externally requested media type applies to this call only; the next call falls back
        // to AudioVideoT140 unless a new type is set.
        extCmdService.setExtCmdCallMediaType(NgnMediaType.None);

        Class<? extends BaseScreen> classToShow = ScreenAV.class;
        // The screen is shown for the new session id before the call is dialled.
        screenService.show(classToShow, Long.toString(avSession.getId()));

        // Any other active call is put on hold before the INVITE is sent.
        NgnAVSession avSessionHold = NgnAVSession.getFirstActiveCallAndNot(avSession.getId());
        if (avSessionHold != null) {
            avSessionHold.holdCall();
        }

        return avSession.makeCall(uri);
    }


    /**
     * Sends the rotation together with the screen and terminal orientations and a tablet flag to
     * the session; nothing is sent without a session.
     */
    private void moveCamRotation(int camRotation) {
        Log.d(TAG, "moveCamRotation rotation[" + camRotation + "] screenOrientation[" + mScreenOrient + "] terminalOrientation[" + mTerminalOrient + "]");
        if (mAVSession != null) {
            mAVSession.moveCamRotation(camRotation, mScreenOrient, mTerminalOrient, mScreenService.isTablet(NgnApplication.getContext()));
        }
    }

    /**
     * Both actions return false when no session is bound, otherwise the session's own result.
     */
    public boolean hangUpCall() {
        return mAVSession != null ? mAVSession.hangUpCall() : false;
    }

    public boolean acceptCall() {
        return mAVSession != null ? mAVSession.acceptCall() : false;
    }

    /**
     * Stores the picture file name in the SIP service and opens ScreenMakePicture; returns false
     * without a session.
     */
    public boolean makePicture(String filename) {
        if (mAVSession != null) {
            Log.d(TAG, "ScreenAV -> MakePicture " + filename);
            mSipService.setCurrentPictureFilename(filename);
            return mScreenService.show(ScreenMakePicture.class);
        }
        return false;
    }

    /**
     * Only STARTED_OK matters: once media runs, the video flag is refreshed from the session's
     * media type and the view is reloaded for the current state.
     */
    private void handleMediaEvent(Intent intent) {
        Log.d(TAG, "handleMediaEvent: " + intent.toString());
        final String action = intent.getAction();

        // Media Events
        if (NgnMediaPluginEventArgs.ACTION_MEDIA_PLUGIN_EVENT.equals(action)) {
            final NgnMediaPluginEventArgs args = intent.getParcelableExtra(NgnMediaPluginEventArgs.EXTRA_EMBEDDED);

            if (args == null) {
                Log.e(TAG, "Invalid event args");
                return;
            }
            Log.d(TAG, "handleMediaEvent args.eventType: "+args.getEventType().toString());
            switch (args.getEventType()) {
                case STARTED_OK:
                    mIsVideoCall = (mAVSession.getMediaType() == NgnMediaType.AudioVideo)
                            || (mAVSession.getMediaType() == NgnMediaType.Video)
                            || (mAVSession.getMediaType() == NgnMediaType.AudioVideoT140)
                            || (mAVSession.getMediaType() == NgnMediaType.VideoT140);
                    // Update ExternalCall current type to avoid restarting a second call with the same type for the
                    // subsequential calls
                    mExtCmdService.setExtCmdCallMediaType(mAVSession.getMediaType());
                    // Force loading the right renderers
                    loadView();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called by the session for each signal level reading; readings for another session, or with
     * no session bound, are dropped, and only local and remote levels reach the controller.
     */
    @Override
    public void signalLevel(long level, NgnSignalLevelEventTypes LevelEventType, long sessionId) {
        if (mAVSession == null) {
            Log.e(TAG, "Invalid session object");
            return;
        }
        if (sessionId != mAVSession.getId()) {
            Log.e(TAG, "Invalid session object");
            return;
        }

        if (LevelEventType == NgnSignalLevelEventTypes.SIGNAL_LEVEL_REMOTE) {
            if (mScreenInCallView != null) {
                mScreenInCallView.OnSignalLevel(level, NgnSignalLevelEventTypes.SIGNAL_LEVEL_REMOTE);
            }
        } else if (LevelEventType == NgnSignalLevelEventTypes.SIGNAL_LEVEL_LOCAL) {
            if (mScreenInCallView != null) {
                mScreenInCallView.OnSignalLevel(level, NgnSignalLevelEventTypes.SIGNAL_LEVEL_LOCAL);
            }
        }

    }

    /**
     * Maps invite events of the bound session onto views and timers by the session's current
     * state, not the event type. Several cases fall through: INPROGRESS into INCOMING, INCALL into
     * EARLY_MEDIA and TERMINATED into TERMINATING, so the later case's work also runs for the
     * earlier state.
     */
    private void handleSipEvent(final Intent intent) {
        Log.d(TAG, "handleSipEvent: " + intent.toString());

        if (mAVSession == null) {
            Log.e(TAG, "Invalid session object");
            return;
        }
        final String action = intent.getAction();

        if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
            final NgnInviteEventArgs args = intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_EMBEDDED);

            if (args == null) {
                Log.e(TAG, "Invalid event args");
                return;
            }

            // Events of other sessions arrive on the same broadcast and are ignored.
            if (args.getSessionId() != mAVSession.getId()) {
                return;
            }

            final InviteState callState = mAVSession.getState();

            Log.d(TAG, "handleSipEvent state[" + callState + "] event[" + args.getEventType() + "] phrase[" + args.getPhrase() + "]");

            // A picture request during a call opens the picture screen and skips all state
            // handling.
            if (args.getEventType().equals(NgnInviteEventTypes.MAKE_PICTURE) && callState == InviteState.INCALL) {
                makePicture(args.getPhrase());
                return;
            }

            switch (callState) {
                // For text-only calls an outgoing-call line and a line break go into the chat;
                // then a start status event is sent and control falls into the ringing case below.
                case INPROGRESS: {
                    if ((mAVSession.getMediaType() == NgnMediaType.AudioT140 || mAVSession.getMediaType() == NgnMediaType.T140 )
                            && (args.getEventType() == NgnInviteEventTypes.INPROGRESS)) {
                        // Add message in the model (list of strings) and notify to update the View
                        int modelChange = mScreenInCallModel.updateT140Data(ScreenInCallModel.CHAT_TYPE_REMOTE, getString(R.string.string_call_outgoing) + ".");  // will add text in the model structure
                        mScreenInCallView.onChatEvent(modelChange);
                        // Add cr-lf
                        mScreenInCallModel.updateT140Data(ScreenInCallModel.CHAT_TYPE_REMOTE, tmedia_t140_data_type_t.tmedia_t140_data_type_cr_lf.swigValue());
                    }
                    mEvent.Send(SendEvents.EventType.EVENT_TYPE_STATUS,SendEvents.EventState.CALL_STATE_START, args.getSessionId() );
                }
                // Ringing resets mCallOk and mLastPhrase, so a call that never connects ends with
                // the last ringing phrase.
                case INCOMING:
                case REMOTE_RINGING: {
                    mCallOk = false;
                    mLastPhrase = null;
                    // Normal launch: show or update the trying view. Notification launch: the
                    // invite arrived, so the divert timer stops and the choice made on the
                    // notification is replayed; with no choice yet the incoming view stays.
                    if(!callFromNotificationAndScreenLocked){
                        Log.d(TAG, "handleSipEvent: INCOMING or REMOTE_RINGING. callFromNotificationAndScreenLocked = false.");
                        loadTryingView(SHOW_SIP_PHRASE ? args.getPhrase() : null);
                    } else {
                        stopDivertTimeoutTimer();
                        // handle user action : accept or hangup call from the notification
                        if(pushedCall != null){
                            Log.d(TAG, "Call from notification pushedCall= "+pushedCall.toString());
                            switch(pushedCall.getUserAction())
                            {
                                case ANSWER:
                                    answerNotificationCall();
                                    break;
                                case HANGUP:
                                    hangupNotificationCall();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                }

                // For text-only calls a communication line and a line break go into the chat when
                // the call connects.
                case INCALL: {
                    if ((mAVSession.getMediaType() == NgnMediaType.AudioT140 || mAVSession.getMediaType() == NgnMediaType.T140 )
                            && (args.getEventType() == NgnInviteEventTypes.CONNECTED)) {
                        int modelChange = mScreenInCallModel.updateT140Data(ScreenInCallModel.CHAT_TYPE_REMOTE, getString(R.string.communication));  // will add text in the model structure
                        mScreenInCallView.onChatEvent(modelChange);
                        // Add cr-lf
                        mScreenInCallModel.updateT140Data(ScreenInCallModel.CHAT_TYPE_REMOTE, tmedia_t140_data_type_t.tmedia_t140_data_type_cr_lf.swigValue());
                    }

                    // The pushed call is marked connected before control falls into EARLY_MEDIA.
                    if(callFromNotificationAndScreenLocked){
                        Log.d(TAG, "handleSipEvent: pushedCall.getCallState()= " + pushedCall.getCallState());
                        pushedCall.setCurrentCallState(PushedCall.CALL_STATE.CONNECTED);
                    }

                    // Sends the in-call status; the media setup below runs for both INCALL and
                    // EARLY_MEDIA.
                    mEvent.Send(SendEvents.EventType.EVENT_TYPE_STATUS, SendEvents.EventState.CALL_STATE_INCALL, args.getSessionId());
                }
                case EARLY_MEDIA: {
                    // Registers this screen for local and remote signal levels, which arrive in
                    // signalLevel.
                    mAVSession.setConsumerListener(this);
                    mAVSession.setRemoteSignalLevelEnabled(true);
                    mAVSession.setProducerListener(this);
                    mAVSession.setLocalSignalLevelEnabled(true);
                    // Ringing stops as soon as media starts.
                    getEngine().getSoundService().stopRingTone();
                    // filters often take a while before getting consumers and producers initialized...we must wait
                    while (!mAVSession.isConsumersAndProducersInitialzed()) {
                        try {
                            // The check repeats every 50 ms; an interruption is printed and the
                            // wait goes on.
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // force moving of the cam once the session is displayed
                    moveCamRotation(mLastRotation);
                    // The controller then aligns the local video with the same rotation.
                    if (mScreenInCallView != null) {
                        mScreenInCallView.onOrientationChanged(mLastRotation, mTerminalOrient); // To handle local video
                    }
                    // From here the call counts as connected for loadTermView's phrase choice.
                    mCallOk = true;
                    // Blank packets start right away and repeat every 250 ms. The task sends
                    // three, at 0, 250 and 500 ms, then cancels itself on its fourth run. The
                    // in-call view stops them when it starts the camera (cancelBlankPacket), so
                    // they go only before its first load.
                    if (mAVSession != null && mCurrentView != ViewType.ViewInCall) {
                        mTimerBlankPacket.schedule(mTimerTaskBlankPacket, 0, 250);
                    }
                    loadInCallView();

                    // startTimerInCall schedules the duration display only on the first of these
                    // events.
                    if (mAVSession != null) {
                        startTimerInCall();
                    }



                    // A remote device info change is only logged with the new orientation.
                    switch (args.getEventType()) {
                        case REMOTE_DEVICE_INFO_CHANGED: {
                            Log.d(TAG, String.format("Remote device info changed: orientation: %s", mAVSession.getRemoteDeviceInfo().getOrientation()));
                            break;
                        }
                        default:
                            break;
                    }
                     // When configured, the external command text is sent as T140 in chunks and
                     // cleared afterwards; sendT140Draft ignores the request while a send is
                     // running.
                     if(AppConfigurationSingleton.getInstance().sendT140DraftOnEarlyMedia()){
                         sendT140Draft(true);
                     }
                    break;
                }

                // The end status carries the SIP phrase; a notification call is marked ended and
                // the navigate intent cleared, then control falls into TERMINATING.
                case TERMINATED: {
                    mEvent.Send(SendEvents.EventType.EVENT_TYPE_STATUS, SendEvents.EventState.CALL_STATE_END, args.getSessionId(), args.getPhrase());
                    if(callFromNotificationAndScreenLocked){
                        Log.d(TAG, "handleSipEvent: pushedCall.getCallState()= " + pushedCall.getCallState());
                        pushedCall.setCurrentCallState(PushedCall.CALL_STATE.ENDED);
                        djanah.setNavigateIntent(false);
                    }
                }
                case TERMINATING: {
                    // In invitation mode the client unregisters from the SIP server when the call
                    // ends.
                    if (mExtCmdService.getExtCmdMode() == NgnExtCmdService.eExtCmdMode.ModeInvitation) {
                        Log.d(TAG, "Invitation mode disconnect.");
                        mSipService.unRegister();
                    }
                    // Reports the external command as finished with a true status.
                    mExtCmdService.endOfExtCmd(this, NgnExtCmdService.eExtCmdStatus.StatusTrue);

                    // The screen closes itself 2000 ms after the call ends, so the terminated view
                    // stays visible for that long.
                    // TERMINATING then TERMINATED: the second one only changes the phrase.
                    if (mCurrentView != ViewType.ViewTermwait) {
                        mTimerSuicide.schedule(mTimerTaskSuicide, new Date(new Date().getTime() + 2000));
                    }
                     // Stops the duration display and any pending blank packets before the end
                     // view appears.
                     mTimerTaskInCall.cancel();
                     mTimerBlankPacket.cancel();
                    // Shows the terminated view; on a second end event only its text changes.
                    loadTermView(SHOW_SIP_PHRASE ? args.getPhrase() : null);
                    break;
                }
                default:
                    break;
            }
        }
    }


    /**
     * Chooses the view from the session state alone: trying for INCOMING, INPROGRESS and
     * REMOTE_RINGING, in-call for INCALL and EARLY_MEDIA, terminated otherwise. The proximity
     * sensor calls it to leave the proximity view, so it needs a bound session.
     */
    private void loadView() {
        final InviteState callState = mAVSession.getState();

        Log.d(TAG, "loadView state:" + callState);
        switch (callState) {
            case INCOMING:
            case INPROGRESS:
            case REMOTE_RINGING: {
                loadTryingView(null);
                break;
            }

            case INCALL:
            case EARLY_MEDIA: {
                loadInCallView();
                break;
            }

            // Any other state, including one already ended, shows the terminated view with its
            // default text.
            default: {
                loadTermView();
                break;
            }
        }
    }

    /**
     * Shows the ringing or dialling view. Another call with no phrase while this view is shown
     * does nothing, and one with a phrase only updates the info text.
     */
    private void loadTryingView(String phrase) {
        if (mCurrentView == ViewType.ViewTrying && phrase == null) {
            return; // do nothing...optimization
        }
        Log.d(TAG, "loadTryingView()" + phrase);

        // An incoming call must wake and show over the lock screen: SDK above 26 uses the activity
        // setters and sets the engine's force flag so onDestroy keeps them, older SDKs use window
        // flags.
        if (mAVSession.getState() == InviteState.INCOMING) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (Build.VERSION.SDK_INT > 26 ){
                Engine.setForceShowWhenLocked(true);
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            }else{
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            // On Android O and later a keyguard dismissal is requested; the keyguard lock is also
            // disabled while the keyguard restricts input.
            KeyguardManager keyguardManager = djanah.getKeyguardManager();

            if (keyguardManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    keyguardManager.requestDismissKeyguard(this, null);
                }

                if (mKeyguardLock == null) {
                    mKeyguardLock = keyguardManager.newKeyguardLock(TAG);
                }
                if (keyguardManager.inKeyguardRestrictedInputMode()) {
                    mKeyguardLock.disableKeyguard();
                }
            }
        }
        // Saved for loadTermView, which may show it instead of a generic end text.
        if (phrase != null) {
            mLastPhrase = phrase;
        }

        // Inflated once and reused by both loadTryingView and loadIncomingView.
        if (mViewTrying == null) {
            mViewTrying = mInflater.inflate(R.layout.view_call_trying, null);
        }
        mTvInfo = (TextView) mViewTrying.findViewById(R.id.view_call_trying_textView_info);
        // Phrase-only update: buttons and texts set earlier stay as they are.
        if (mCurrentView == ViewType.ViewTrying && mTvInfo != null && phrase != null) {
            mTvInfo.setText(phrase);
            return; // only the phrase changes
        }

        final TextView tvRemoteParty = (TextView) mViewTrying.findViewById(R.id.view_call_trying_textView_remote);
        final ImageButton btnPick = (ImageButton) mViewTrying.findViewById(R.id.view_call_trying_imageButton_pick);
        final ImageButton btnHang = (ImageButton) mViewTrying.findViewById(R.id.view_call_trying_imageButton_hang);
        final ImageView imgAvatar = (ImageView) mViewTrying.findViewById(R.id.view_call_trying_imageView_avatar);

        // Both buttons close the incoming-call notification before acting on the session.
        btnPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeNotification();

                acceptCall();
            }
        });
        btnHang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeNotification();

                hangUpCall();
            }
        });

        // Incoming calls show the incoming text and blink the background; outgoing calls hide the
        // pick button so only hang-up remains.
        switch (mAVSession.getState()) {
            case INCOMING: {
                mTvInfo.setText(getString(R.string.string_call_incoming));
                RelativeLayout mainlayout = (RelativeLayout) mViewTrying.findViewById(R.id.view_call_trying_background_container);
                if (NgnApplication.getSDKVersion() > 10) {
                    // Animates the background between opaque white and opaque black every 400 ms,
                    // repeating without end, on SDK levels above 10.
                    ObjectAnimator mObjectAnimator = ObjectAnimator.ofObject(mainlayout, "backgroundColor", new ArgbEvaluator(), 0xFFFFFFFF, 0xFF000000);
                    mObjectAnimator.setDuration(400);
                    mObjectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                    mObjectAnimator.start();
                }
                break;
            }
            default: {
                mTvInfo.setText(getString(R.string.string_call_outgoing));
                btnPick.setVisibility(View.GONE);
                break;
            }
        }

        tvRemoteParty.setText(mRemotePartyDisplayName);
        if (mRemotePartyPhoto != null) {
            imgAvatar.setImageBitmap(mRemotePartyPhoto);
        }


        // The trying view replaces whatever was shown and fills the container.
        mMainLayout.removeAllViews();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mMainLayout.addView(mViewTrying, layoutParams);
        mCurrentView = ViewType.ViewTrying;
    }

    /**
     * Trying-view variant for a call pushed while the screen was locked, built before any session
     * exists. It always sets the lock-screen flags, shows the pushed caller number, and its
     * buttons act on the session once it is bound and INCOMING, or else store the choice in the
     * pushed call.
     */
    private void loadIncomingView(String phrase) {

        Log.d(TAG, "loadIncomingView: ");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Build.VERSION.SDK_INT > 26 ){
            Engine.setForceShowWhenLocked(true);
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }else{
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        KeyguardManager keyguardManager = djanah.getKeyguardManager();

        if (keyguardManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                keyguardManager.requestDismissKeyguard(this, null);
            }

            if (mKeyguardLock == null) {
                mKeyguardLock = keyguardManager.newKeyguardLock(TAG);
            }
            if (keyguardManager.inKeyguardRestrictedInputMode()) {
                mKeyguardLock.disableKeyguard();
            }
        }
        if (phrase != null) {
            mLastPhrase = phrase;
        }

        if (mViewTrying == null) {
            mViewTrying = mInflater.inflate(R.layout.view_call_trying, null);
        }
        mTvInfo = (TextView) mViewTrying.findViewById(R.id.view_call_trying_textView_info);
        final TextView tvRemoteParty = (TextView) mViewTrying.findViewById(R.id.view_call_trying_textView_remote);
        final ImageButton btnPick = (ImageButton) mViewTrying.findViewById(R.id.view_call_trying_imageButton_pick);
        final ImageButton btnHang = (ImageButton) mViewTrying.findViewById(R.id.view_call_trying_imageButton_hang);
        final ImageView imgAvatar = (ImageView) mViewTrying.findViewById(R.id.view_call_trying_imageView_avatar);

        // Before the session is bound the answer is only recorded and the ring tone stopped;
        // handleSipEvent replays it when the invite arrives.
        btnPick.setOnClickListener((view) -> {
            Log.d(TAG, "onClick: BTN_PICK clicked");

            //if mAVSession is available the call is configured from the StackDroid
            if(mAVSession != null && mAVSession.getState() == InviteState.INCOMING){
                answerNotificationCall();
            }
            // if not, set user action to answer
            // then the checking of the value will be done in the ScreenSplash
            else if(pushedCall != null){
                Log.d(TAG, "loadIncomingView: BTN_PICK pushedCall= " + pushedCall.toString());
                pushedCall.setUserAction(PushedCall.USER_ACTION.ANSWER);
                if(getEngine().getSoundService() != null)
                    getEngine().getSoundService().stopRingTone();
            }

        });

        // Same for hang-up; a bound ringing session is hung up at once.
        btnHang.setOnClickListener((view) -> {
            Log.d(TAG, "onClick: BTN_HANGUP clicked");

            //if mAVSession is available the call is configured from the StackDroid
            if(mAVSession != null && mAVSession.getState() == InviteState.INCOMING){
                hangupNotificationCall();
            }
            // if not, set user action to hangup
            // then the checking of the value will be done in the ScreenSplash
            else if(pushedCall != null){
                Log.d(TAG, "loadIncomingView: BTN_HANGUP pushedCall= " + pushedCall.toString());
                pushedCall.setUserAction(PushedCall.USER_ACTION.HANGUP);
                if(getEngine().getSoundService() != null)
                    getEngine().getSoundService().stopRingTone();
            }
        });

        mTvInfo.setText(getString(R.string.string_call_incoming));
        RelativeLayout mainlayout = (RelativeLayout) mViewTrying.findViewById(R.id.view_call_trying_background_container);
        if (NgnApplication.getSDKVersion() > 10) {
            ObjectAnimator mObjectAnimator = ObjectAnimator.ofObject(mainlayout, "backgroundColor", new ArgbEvaluator(), 0xFFFFFFFF, 0xFF000000);
            mObjectAnimator.setDuration(400);
            mObjectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            mObjectAnimator.start();
        }

        // The caller number comes from the push, since no contact lookup was done on this path.
        if (pushedCall != null)
            tvRemoteParty.setText(pushedCall.getCallerNum());

        mMainLayout.removeAllViews();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mMainLayout.addView(mViewTrying, layoutParams);
        mCurrentView = ViewType.ViewTrying;
    }

    /**
     * Failures closing the notification are only logged, so the call action after it still runs.
     */
    private void closeNotification() {
        try {
            ((Engine) (Engine.getInstance())).closeNotification();
        } catch (Exception e) {
            Log.d(TAG, "closeNotification exception occurred: " + e.getMessage());
        }
    }

    /**
     * Used for answers replayed from the notification; the notification is closed first.
     */
    private void answerNotificationCall(){
        Log.d(TAG, "answerNotificationCall: ");
        closeNotification();
        acceptCall();
    }

    /**
     * Also used when the pushed caller number does not match the real caller.
     */
    private void hangupNotificationCall(){
        Log.d(TAG, "hangupNotificationCall: ");
        closeNotification();
        hangUpCall();
    }

    /**
     * Chooses initial audio routing: with a wired headset the speaker stays off, otherwise
     * GENERAL_AUTO_START_AUDIO_HP. (default true) turns it on; with that setting off the speaker
     * stays off and tablets also start with HP muted. A Bluetooth audio session is obtained first
     * if none exists.
     */
    public void StartHP() {
        if (!BluetoothAudio.haveSession()) {
            BluetoothAudio.getSession();
        }

        if (NgnApplication.getAudioManager().isWiredHeadsetOn()) {
            Log.d(TAG, "Settings indicate that have headset (deprecated).");
            mAVSession.setSpeakerphoneOn(false);
        } else if (mConfigurationService.getBoolean("GENERAL_AUTO_START_AUDIO_HP.", true)) {
            Log.v(TAG, "Settings indicates that speakers need to be activated.");
            mAVSession.setSpeakerphoneOn(true);
        } else {
            Log.v(TAG, "Settings indicates that speakers does not need to be activated.");
            mAVSession.setSpeakerphoneOn(false);
            if( mScreenService.isTablet(this) ){  // on tablets start without speaker, so put HP in mute state
                mMuteAudioCons = true;
                mAVSession.setHpMute(mMuteAudioCons);
            }
        }

        mScreenInCallView.updateView();
    }

    /**
     * Locks the screen through the screen service, then lets the controller build the in-call
     * view; mCurrentView becomes ViewInCall afterwards, which stops handleSipEvent from scheduling
     * blank packets again.
     */
    protected void loadInCallView() {
        Log.d(TAG, "loadInCallView()");
        mScreenService.lockScreen(this);
        mScreenInCallView.loadInCallView();
        mCurrentView = ViewType.ViewInCall;
    }

    /**
     * Shown while something is near the proximity sensor; it replaces the content until loadView
     * restores it.
     */
    private void loadProxSensorView() {
        if (mCurrentView == ViewType.ViewProxSensor) {
            return; // do nothing...optimization
        }

        Log.d(TAG, "loadProxSensorView()");

        if (mViewProxSensor == null) {
            mViewProxSensor = mInflater.inflate(R.layout.view_call_proxsensor, null);
        }
        mMainLayout.removeAllViews();
        mMainLayout.addView(mViewProxSensor);
        mCurrentView = ViewType.ViewProxSensor;
    }

    /**
     * Shows the end-of-call view. It releases any Bluetooth session even during app exit, unloads
     * the in-call view, picks the text, and finally releases the current session if the stack
     * still reports one.
     */
    private void loadTermView(String phrase) {

        if (BluetoothAudio.haveSession()) {
            BluetoothAudio.getSession().releaseSession();
        }
        // During app exit no view work is done.
        if (mScreenService.appIsExit()) return;

        Log.d(TAG, ">>loadTermView() phrase[" + phrase + "] + LastPhrase[" + mLastPhrase + "] CallOk[" + mCallOk + "]");
        // unload inCall View
        mScreenInCallView.UnloadInCallView();

        if (mViewTermwait == null) {
            mViewTermwait = mInflater.inflate(R.layout.view_call_termwait, null);
        }

        // A call that never connected keeps its last phrase: when the end event brings only the
        // generic terminated text, the phrase shown while ringing stays visible.
        if (mLastPhrase != null && !NgnStringUtils.isNullOrEmpty(phrase) && phrase.equals(getString(R.string.string_call_terminated)) && mCallOk == false) {
            if (mLastPhrase != null) phrase = mLastPhrase;
        }
        mLastPhrase = phrase;

        mTvInfo = (TextView) mViewTermwait.findViewById(R.id.view_call_trying_textView_info);
        mTvInfo.setText(NgnStringUtils.isNullOrEmpty(phrase) ? getString(R.string.string_call_terminated) : phrase);
        // Later calls only change the text.
        if (mCurrentView == ViewType.ViewTermwait) {
            return; // only the phrase changes
        }
        final TextView tvRemoteParty = (TextView) mViewTermwait.findViewById(R.id.view_call_trying_textView_remote);
        final ImageView imgAvatar = (ImageView) mViewTermwait.findViewById(R.id.view_call_trying_imageView_avatar);
        // Call buttons are hidden; the screen closes itself through the suicide timer.
        View pickLayout = mViewTermwait.findViewById(R.id.view_call_trying_imageButton_pick);
        pickLayout.setVisibility(View.GONE);

        View hangLayout = mViewTermwait.findViewById(R.id.view_call_trying_imageButton_hang);
        hangLayout.setVisibility(View.GONE);

        tvRemoteParty.setText(mRemotePartyDisplayName);
        if (mRemotePartyPhoto != null) {
            imgAvatar.setImageBitmap(mRemotePartyPhoto);
        }


        Log.d(TAG, "loadTermView , removeAllViews :" + mMainLayout.getChildCount());
        // If the view cannot be swapped, the service returns to the previous screen instead.
        try {
            mMainLayout.removeAllViews();
            Log.d(TAG, "loadTermView removeAllViews success");
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mMainLayout.addView(mViewTermwait, layoutParams);
            mCurrentView = ViewType.ViewTermwait;
        } catch (Exception e) {
            Log.e(TAG, "Error on loadTermView" + e.getMessage());
            // return to the previous activity
            mScreenService.return2screen();
        }
        // force clean session
        long id = NgnAVSession.getCurrentAvId();
        // -1 means the stack has no current call; otherwise that session is released here.
        if (id != -1) {
            Log.d(TAG, "Force release session" + id);
            NgnAVSession.releaseSession(NgnAVSession.getSession(id));
        }

        Log.d(TAG, "<<loadTermView()" + ">>");
    }

    /**
     * Uses the default terminated text.
     */
    private void loadTermView() {
        loadTermView(null);
    }


    /**
     * Public so the in-call view can stop the timer; the counter is reset for the next run.
     */
    public void cancelBlankPacket() {
        if (mTimerBlankPacket != null) {
            mTimerBlankPacket.cancel();
            mCountBlankPacket = 0;
        }
    }

    /**
     * Derives mTerminalOrient and mCompenTermRotation from the display rotation and mScreenOrient
     * from the configuration, then fixes the activity orientation: portrait for terminal 0 or 180
     * with a portrait layout, landscape for the listed other pairs. E.g. rotation 90 with a
     * landscape layout gives terminal 90, screen 0 and a landscape request.
     */
    private void initScreenOrientation() {
        int terminalRotation = NgnApplication.getDefaultDisplay().getOrientation();
        switch (terminalRotation) {
            case Surface.ROTATION_0: {
                mCompenTermRotation = 0;
                mTerminalOrient = 0;
                break;
            }
            case Surface.ROTATION_90: {
                mCompenTermRotation = 0;
                mTerminalOrient = 90;
                break;
            }
            case Surface.ROTATION_180: {
                mCompenTermRotation = 180;
                mTerminalOrient = 180;
                break;
            }
            case Surface.ROTATION_270:
                mCompenTermRotation = 180;
                mTerminalOrient = 270;
                break;
        }

        // Screen orientation is given by the resources of the screen
        if (NgnApplication.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {  // Landscape
            mScreenOrient = 0;
        } else {                                                                                                                    // Portrait
            mScreenOrient = 90;
        }

        boolean isTablet = mScreenService.isTablet(this);
        Point size = new Point();
        NgnApplication.getDefaultDisplay().getSize(size);
        Log.d(TAG, String.format("[CROPPING] Screen Orientation tablette[%s] Terminal[%d] Screen[%d], size [%dx%d]", isTablet?"true":"false", mTerminalOrient, mScreenOrient, size.x, size.y));
        if ((mTerminalOrient == 0      && mScreenOrient == 0) ||
                (mTerminalOrient == 270 && mScreenOrient == 90) ||
                (mTerminalOrient == 90 && mScreenOrient == 90) ||
                (mTerminalOrient == 180  && mScreenOrient == 0 ) ||
                (mTerminalOrient == 90 && mScreenOrient == 0 ) ||
                (mTerminalOrient == 270 && mScreenOrient == 0)

        )
        {
            Log.d(TAG, String.format("[CROPPING] Terminal orientation[%d] screen orientation[%d]->SCREEN_ORIENTATION_LANDSCAPE", mTerminalOrient, mScreenOrient));
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if ((mTerminalOrient == 0 && mScreenOrient == 90) ||
                (mTerminalOrient == 180 && mScreenOrient == 90)) {
            Log.d(TAG, String.format("[CROPPING] Terminal orientation[%d] screen orientation[%d]->SCREEN_ORIENTATION_PORTRAIT", mTerminalOrient, mScreenOrient));
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            Log.e(TAG, String.format("Unsupported Terminal orientation[%d] screen orientation[%d]", mTerminalOrient, mScreenOrient));
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    /* ---------------------------------------------------------------------------- */
    /* -------------------------------- Getter ------------------------------------ */
    /* ---------------------------------------------------------------------------- */

    public LayoutInflater getDInflater() {
        return mInflater;
    }

    public String getDRemotePartyDisplayName() {
        return mRemotePartyDisplayName;
    }

    public Bitmap getDRemotePartyPhoto() {
        return mRemotePartyPhoto;
    }

    /**
     * Returns the static number from the last makeCall, not a per-screen value.
     */
    public String getmRemoteURI() {
        return mRemoteURI;
    }

    public NgnAVSession getDAVSession() {
        return mAVSession;
    }

    public RelativeLayout getDMainLayout() {
        return mMainLayout;
    }

    public boolean getDIsVideoCall() {
        return mIsVideoCall;
    }

    public INgnConfigurationService getDConfigurationService() {
        return mConfigurationService;
    }

    /**
     * Static value shared across screen instances; -1 before any orientation event.
     */
    public int getDLastRotation() {
        return mLastRotation;
    }

    public int getDTerminalRotation() {
        return mTerminalOrient;
    }

    public NgnMediaType getDMediaType() {
        if (mAVSession != null) {
            return mAVSession.getMediaType();

        }
        return NgnMediaType.AudioVideoT140;  //by default
    }

    /**
     * Text of the pending external send command, the same text sendTextDraft sends.
     */
    public String getDraftText() {
        return mExtCmdService.getExtCmdSendText();
    }


    /**
     * These session pass-throughs need a bound session.
     */
    public void setSendingVideo(boolean bActive) {
        mAVSession.setSendingVideo(bActive);
    }


    public View startVideoProducerPreview() {
        return mAVSession.startVideoProducerPreview();
    }

    public View startVideoConsumerPreview() {
        return mAVSession.startVideoConsumerPreview();
    }

    public void setPreviewPos(int x, int y) {
        mAVSession.setPreviewPos(x, y);
    }

    public void resumeCall() {
        mAVSession.resumeCall();

    }

    public void holdCall() {
        mAVSession.holdCall();

    }

    /**
     * Sends a T140 command code and records it in the local chat.
     */
    public void sendT140Data(tmedia_t140_data_type_t tmediaT140DataType) {
        mAVSession.sendT140Data(tmediaT140DataType);
        // Add the command to the model and notify to update the View
        int modelChange = mScreenInCallModel.updateT140Data(ScreenInCallModel.CHAT_TYPE_LOCAL, tmediaT140DataType.swigValue());
        // The view is refreshed only when CHAT_TYPE_HISTORY is set in the change flags the model
        // returns.
        if ((modelChange & ScreenInCallModel.CHAT_TYPE_HISTORY) != 0) {
            mScreenInCallView.onChatEvent(modelChange);
        }
    }


    /**
     * Sends typed text to the remote side and appends it to the local chat; the view is refreshed
     * only for history changes.
     */
    public void sendT140Data(String text) {
        Log.d(TAG, "sendT140Data mDraftTextRunning[" + mDraftTextRunning + "] text:" + text);
        // Send data to remote side
        mAVSession.sendT140Data(text);
        // Add message in the model (list of strings) and notify to update the View
        int modelChange = mScreenInCallModel.updateT140Data(ScreenInCallModel.CHAT_TYPE_LOCAL, text);  // copy the text in string buffer
        Log.d(TAG, "sendT140Data type = "+modelChange);
        if ((modelChange & ScreenInCallModel.CHAT_TYPE_HISTORY) != 0) {
            mScreenInCallView.onChatEvent(modelChange);
        }
    }

    /**
     * Sends one draft chunk with CR-LF appended, e.g. "hello" goes out as "hello\r\n"; locally the
     * text and the line break are two model updates and the view is always refreshed with
     * CHAT_TYPE_LOCAL.
     */
    public void sendT140DataDraft(String text) {
        Log.d(TAG, "sendT140DataDraft text:" + text);
        StringBuilder t140Message = new StringBuilder(text + "\r\n");

        // Send data to remote side
        mAVSession.sendT140Data(t140Message.toString());
        // Add message in the model (list of strings) and notify to update the View
        mScreenInCallModel.updateT140Data(ScreenInCallModel.CHAT_TYPE_LOCAL, text);  // copy the text in string buffer
        mScreenInCallModel.updateT140Data(ScreenInCallModel.CHAT_TYPE_LOCAL, tmedia_t140_data_type_t.tmedia_t140_data_type_cr_lf.swigValue());  // add a cr lf at the end of the text in the string buffer
        mScreenInCallView.onChatEvent(ScreenInCallModel.CHAT_TYPE_LOCAL);
    }

    /**
     * Shared with the controller, which reads the chat and timer from it.
     */
    public ScreenInCallModel getModel() {
        return mScreenInCallModel;
    }

    /**
     * Synchronized so two callers cannot both pass the running check; the flag is static, so a
     * draft still sending from one screen blocks another.
     */
    public synchronized void sendT140Draft(boolean bCleanText) {
        if (mDraftTextRunning) return;
        // send the external command text in a separate task
        mDraftTextRunning = true;
        new ScreenAV.sendTextDraft().execute(bCleanText);
    }

    /**
     * Sends the external command text in chunks of 30 characters, one every 500 ms, posting each
     * to the UI thread, and stops once the call leaves INCALL and EARLY_MEDIA. E.g. 75 characters
     * give chunks 0-30 and 30-60 in the loop, then 60-75 after another 500 ms; 20 characters skip
     * the loop and go as one chunk; an empty text sends nothing.
     */
    class sendTextDraft extends AsyncTask<Boolean, Void, Void> {

        @Override
        protected Void doInBackground(Boolean... CleanText) {
            Log.d(TAG, "sendTextDraft start, mDraftTextRunning = " + mDraftTextRunning);
            try {
                // A null text means nothing to send; the running flag is still cleared at the end.
                String text = mExtCmdService.getExtCmdSendText();
                Log.d(TAG, "External command sendText = " + text);
                if (text != null) {
                    // debut and fin bound each chunk; remain is where the tail chunk starts.
                    int nbCar = 30;
                    int nbCarText = text.length();
                    int remain = 0, debut = 0, fin = 0;
                    // send the text in chunks of nbCar characters, one every 500 ms
                    while ((fin + nbCar) < nbCarText &&
                            (mAVSession.getState() == InviteState.INCALL ||
                                    mAVSession.getState() == InviteState.EARLY_MEDIA)
                    ) {
                        debut = fin;
                        fin += nbCar;
                        remain = fin;
                        mSubStringDraft = text.substring(debut, fin);
                        // Each chunk is read from mSubStringDraft when the runnable runs on the UI
                        // thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                ScreenAV.this.sendT140DataDraft(mSubStringDraft);
                            }
                        });
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                    }
                    // The tail chunk is sent only if the call is still up.
                    if (remain < nbCarText &&
                            (mAVSession.getState() == InviteState.INCALL ||
                                    mAVSession.getState() == InviteState.EARLY_MEDIA)
                    ) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                        mSubStringDraft = text.substring(remain, nbCarText);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                ScreenAV.this.sendT140DataDraft(mSubStringDraft);
                            }
                        });
                    }
                    // clear the external command text if asked
                    if (CleanText[0]) {
                        // Clears the command text only when asked, after all chunks were queued.
                        mExtCmdService.setExtCmdSendText("");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "sendTextDraft error" + e.getMessage());
            }
            // Reached after errors too, since exceptions are caught above, so a failed send does
            // not block later drafts.
            mDraftTextRunning = false;

            return null;
        }
    }


    /**
     * Starts the duration display, at once and every second, the first time only: a timer task
     * runs on one schedule only.
     */
    private void startTimerInCall() {
        if (!mTimerInCallStarted) {
            mTimerInCallStarted = true;
            mTimerInCall.schedule(mTimerTaskInCall, 0, 1000);
        }
    }

    /**
     * Computes the time elapsed since the session start and posts it as HH:MM:SS to the model and
     * controller on the UI thread. E.g. 3723000 ms gives 1 hour, 62 - 60 = 2 minutes and 3723 -
     * 3720 = 3 seconds, shown as 01:02:03.
     */
    private TimerTask mTimerTaskInCall = new TimerTask() {
        @Override
        public void run()  {
            // Skips ticks while no session is bound.
            if(mAVSession == null)
                return;
            final Date now = new Date();
            long duration = now.getTime() - mAVSession.getStartTime();
            final Date d = new Date(duration);
            long millis = TimeUnit.MILLISECONDS.toMillis(d.getTime());
            String time= String.format("%02d:%02d:%02d"
                    , TimeUnit.MILLISECONDS.toHours(millis)
                    , TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis))
                    , TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));

            ScreenAV.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mScreenInCallModel.updateTimer(time);
                    mScreenInCallView.onTimerEvent();
                }
            });
        }
    };

    /**
     * Pushes up to three blank packets, counting in mCountBlankPacket; on the run after the third
     * it cancels itself and resets the count.
     */
    private TimerTask mTimerTaskBlankPacket = new TimerTask() {
        @Override
        public void run() {
            Log.d(TAG, "Resending Blank Packet " + mCountBlankPacket);
            if (mCountBlankPacket < 3) {
                if (mAVSession != null) {
                    mAVSession.pushBlankPacket();
                }
                mCountBlankPacket++;
            } else {
                this.cancel();
                mCountBlankPacket = 0;
            }
        }
    };


    /**
     * Posts to the UI thread: if this screen is still current it first returns to the previous
     * screen, then destroys itself; during app exit it does nothing.
     */
    private TimerTask mTimerTaskSuicide = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    IBaseScreen s = mScreenService.getCurrentScreen();
                    if (!mScreenService.appIsExit()) {
                        if (s != null && s.getId() == getId()) {
                            Log.d(TAG, "mTimerTaskSuicide returnToScreen");
                            mScreenService.return2screen();
                        }
                        Log.d(TAG, "mTimerTaskSuicide destroy id:" + getId());
                        // Destroyed even when another screen is already in front.
                        mScreenService.destroy(getId());
                    }
                }
            });
        }
    };


    /**
     * Switches between the proximity view and the state view from proximity readings; the sensor
     * field is set only while the listener is registered, so start and stop can be called
     * repeatedly.
     */
    static class MyProxSensor implements SensorEventListener {
        private final ScreenAV mAVScreen;
        private final SensorManager mSensorManager;
        private Sensor mSensor;
        private float mMaxRange;

        MyProxSensor(ScreenAV avScreen) {
            mAVScreen = avScreen;
            // With no sensor manager, start and stop do nothing.
            mSensorManager = djanah.getSensorManager(); // Could be null
        }

        /**
         * Registers at UI rate and records the sensor's maximum range as the far threshold; a
         * second start while registered does nothing.
         */
        void start() {
            if (mSensorManager != null && mSensor == null) {
                mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                if (mSensor != null) {
                    mMaxRange = mSensor.getMaximumRange();
                    mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
                }
            }
        }

        /**
         * Unregisters and drops the sensor so a later start registers again.
         */
        void stop() {
            if (mSensorManager != null && mSensor != null) {
                mSensorManager.unregisterListener(this);
                mSensor = null;
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * A reading below the maximum range counts as near and shows the proximity view; a reading
         * at the maximum counts as far and restores the view for the call state. E.g. with a range
         * of 5, a reading of 0 is near and 5 is far. Errors are printed and ignored.
         */
        public void onSensorChanged(SensorEvent event) {
            try {
                if (mAVScreen == null) {
                    Log.e(TAG, "invalid state");
                    return;
                }
                if (event.values != null) {
                    if (event.values.length <= 0) {
                        return;
                    }
                    if (event.values[0] < mMaxRange) {
                        mAVScreen.loadProxSensorView();
                    } else {
                        mAVScreen.loadView();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The direction getters read the session's current audio, video and T140 directions and need a
     * bound session.
     */
    public twrap_media_direction_t getAudioDirection() {
        return mAVSession.getAudioDirection();
    }

    public twrap_media_direction_t getVideoDirection() {
        return mAVSession.getVideoDirection();
    }

    public twrap_media_direction_t getT140Direction() {
        return mAVSession.getT140Direction();
    }


    /* Divert Timeout Timer */
    private void closeAfterDelay() {
        // Closes screen automatically after delay in case No INVITE is received
        if(Engine.getInstance() != null)
            divertTimeout = Integer.parseInt(Engine.getInstance().getConfigurationService().getString("IVES_VIDEO_MAIL_DIVERT_DURATION.", "15"));
        else
            divertTimeout = 15;
        // Configured seconds become milliseconds: the default "15" gives 15000 ms, and the timer
        // adds NOTIFICATION_CLOSE_OFFSET.
        divertTimeout = TimeUnit.SECONDS.toMillis(divertTimeout);
        launchDivertTimeoutTimer();
    }

    /**
     * Runs the countdown on a dedicated thread with its own Looper, since a CountDownTimer
     * delivers its callbacks through the Looper of the thread that creates it; the thread lives
     * until the timer ends or stopDivertTimeoutTimer quits the looper.
     */
    private void launchDivertTimeoutTimer() {
        new Thread(() -> {
            Looper.prepare();
            mDivertLooper = Looper.myLooper();
            final long countdownInterval = 1_000;

            // wait a bit longer to avoid finishing if a lot of INVITE messages delayed received
            final long timeout = divertTimeout + NOTIFICATION_CLOSE_OFFSET;

            // Ticks every second with no action; only onFinish matters.
            countDownTimerDivertTimeout = new CountDownTimer(timeout, countdownInterval) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    Log.e(TAG, "Divert timeout ended. No INVITE msg received, closing application...");
                    // Quits the looper so the thread ends, then finishes the screen, clears the
                    // navigate intent and asks the engine to unregister.
                    Looper.myLooper().quit();
                    try {
                        ScreenAV.this.finish();
                        djanah.setNavigateIntent(false);
                        if(Engine.getInstance() != null)
                            Engine.getInstance().sendUnRegister(true);
                    } catch (Exception e1) {
                        Log.e(TAG, "launchDivertTimeoutTimer onFinish exception: " + e1.getMessage());
                    }
                }
            }.start();

            // Dispatches timer messages here until the looper is quit.
            Looper.loop();
        }).start();

    }

    /**
     * Called when the invite of a notification call arrives and on destroy; it does nothing for a
     * timer never started.
     */
    private void stopDivertTimeoutTimer() {
        // stop timer when call is accepted (not answer) or declined
        if (countDownTimerDivertTimeout != null)
            countDownTimerDivertTimeout.cancel();
        if (mDivertLooper != null)
            mDivertLooper.quit();
    }

    /**
     * Exposes the picker request code so callers start the picker with the code onActivityResult
     * expects.
     */
    public int getDSelectContent() {
        return SELECT_CONTENT;
    }
}
