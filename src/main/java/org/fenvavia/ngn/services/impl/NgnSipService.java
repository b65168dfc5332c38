/*
 * Configures and starts the native SIP stack from stored settings, registers with the proxy, and
 * turns every native stack callback into an Android broadcast or an observer notification.
 * Registration runs register → _register, which fills the preferences, stops and reconfigures the
 * stack, picks a transport and SRTP mode, restarts the stack and then calls sendTestMTU. Over UDP
 * a 1500-character MESSAGE probe is sent first, and the REGISTER goes out only when
 * OnMessagingEvent sees a response; other transports send it at once. A one-shot timer task
 * re-runs registration with the next transport when the probe gets no answer. A local alarm
 * receiver re-registers or sends OPTIONS keep-alives, and a main-looper check forces a local IP
 * refresh when no 2xx answer comes back. MySipCallback holds the service and reads and writes its
 * private fields (mRegSession, mSipStack, switchTransportMode, the MTU state) directly from the
 * callbacks.
 */
package org.fenvavia.ngn.services.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.R;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventTypes;
import org.fenvavia.ngn.events.NgnMediaDirectionEventArgs;
import org.fenvavia.ngn.events.NgnMediaDirectionEventTypes;
import org.fenvavia.ngn.events.NgnMessagingEventArgs;
import org.fenvavia.ngn.events.NgnMessagingEventTypes;
import org.fenvavia.ngn.events.NgnPublicationEventArgs;
import org.fenvavia.ngn.events.NgnPublicationEventTypes;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.events.NgnSubscriptionEventArgs;
import org.fenvavia.ngn.events.NgnSubscriptionEventTypes;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.model.NgnDeviceInfo;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnExtCmdService;
import org.fenvavia.ngn.services.INgnNetworkService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession;
import org.fenvavia.ngn.sip.NgnMessagingSession;
import org.fenvavia.ngn.sip.NgnMsrpSession;
import org.fenvavia.ngn.sip.NgnPresenceStatus;
import org.fenvavia.ngn.sip.NgnPublicationSession;
import org.fenvavia.ngn.sip.NgnRegistrationSession;
import org.fenvavia.ngn.sip.NgnSipPrefrences;
import org.fenvavia.ngn.sip.NgnSipSession;
import org.fenvavia.ngn.sip.NgnSipStack;
import org.fenvavia.ngn.sip.NgnSubscriptionSession;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.ngn.utils.NgnDateTimeUtils;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.tinyWRAP.ActionConfig;
import org.fenvavia.tinyWRAP.CallSession;
import org.fenvavia.tinyWRAP.DDebugCallback;
import org.fenvavia.tinyWRAP.DialogEvent;
import org.fenvavia.tinyWRAP.InviteEvent;
import org.fenvavia.tinyWRAP.InviteSession;
import org.fenvavia.tinyWRAP.MediaSessionMgr;
import org.fenvavia.tinyWRAP.MessagingEvent;
import org.fenvavia.tinyWRAP.MessagingSession;
import org.fenvavia.tinyWRAP.MsrpSession;
import org.fenvavia.tinyWRAP.OptionsEvent;
import org.fenvavia.tinyWRAP.OptionsSession;
import org.fenvavia.tinyWRAP.RPMessage;
import org.fenvavia.tinyWRAP.SMSData;
import org.fenvavia.tinyWRAP.SMSEncoder;
import org.fenvavia.tinyWRAP.SipCallback;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.SipSession;
import org.fenvavia.tinyWRAP.StackEvent;
import org.fenvavia.tinyWRAP.SubscriptionEvent;
import org.fenvavia.tinyWRAP.SubscriptionSession;
import org.fenvavia.tinyWRAP.tinyWRAPConstants;
import org.fenvavia.tinyWRAP.tmedia_srtp_mode_t;
import org.fenvavia.tinyWRAP.tmedia_srtp_type_t;
import org.fenvavia.tinyWRAP.tsip_invite_event_type_t;
import org.fenvavia.tinyWRAP.tsip_message_event_type_t;
import org.fenvavia.tinyWRAP.tsip_options_event_type_t;
import org.fenvavia.tinyWRAP.tsip_request_type_t;
import org.fenvavia.tinyWRAP.tsip_subscribe_event_type_t;
import org.fenvavia.tinyWRAP.twrap_media_direction_t;
import org.fenvavia.tinyWRAP.twrap_media_type_t;
import org.fenvavia.tinyWRAP.twrap_sms_type_t;
import org.fenvavia.utils.NgnObservable;
import org.fenvavia.utils.NgnObserver;

public class NgnSipService extends NgnBaseService implements INgnSipService, tinyWRAPConstants , NgnObservable{
    /**
     * States of the MTU probe: MtuNotTested only before the first probe, MtuTestSend while the
     * probe MESSAGE is outstanding, MtuTestOk once any outgoing-message response arrives or when
     * the transport is not UDP, and MtuTestKo when sending the probe fails at once.
     */
    private enum eSipTestMtuState {
        MtuNotTested,
        MtuTestSend,
        MtuTestOk,
        MtuTestKo
    };

	private static final String TAG = NgnSipService.class.getCanonicalName();

	/**
	 * Action carried by every registration broadcast this class sends, both the dialog-driven ones
	 * and the 503 failure notices built in register, sendRegister and mtuCheckTask.
	 */
	private static final String ACTION_REGISTRATION_CHANGED = "org.fenvavia.ngn.events.ACTION_REGISTRATION_CHANGED";

	/**
	 * Handed to the native stack when the stack is created; every dialog, invite, messaging,
	 * stack, subscription and options event comes back through it.
	 */
	private final MySipCallback mSipCallback;
	/**
	 * Filled by _register from the configuration and the network service on each call, then pushed
	 * into the stack and the registration session.
	 */
	private final NgnSipPrefrences mPreferences;
	private final INgnConfigurationService mConfigurationService;
	private final INgnNetworkService mNetworkService;
	private final INgnExtCmdService mExtCmdService;
	/**
	 * Created on the first _register call that gets that far and reused afterwards; each later
	 * call stops it, reconfigures it and starts it again rather than replacing it.
	 */
	private NgnSipStack mSipStack;
	/**
	 * Created only when a P-CSCF host is configured, set back to null by _register when the host
	 * is missing, and deleted by removeSession; sendRegister dereferences it without a check.
	 */
	private NgnRegistrationSession mRegSession;
	/**
	 * Configured registration timeout, stored in seconds and converted to milliseconds here.
	 */
	private final long mRegistrationTimeout;

	/**
	 * Written by sendTestMTU, by the messaging callback and read by mtuCheckTask, so it is the
	 * link between the probe and the REGISTER that follows it.
	 */
	private eSipTestMtuState mSipTestMtuState = eSipTestMtuState.MtuNotTested;
	/**
	 * Transport tried last in AUTO mode; _register rotates it on each attempt until a registration
	 * succeeds, and start() sets it back to SIP_UNKNOWN.
	 */
	private eSipConnectMode mSipConnectMode = eSipConnectMode.SIP_UNKNOWN;
	private String mCurrentFilename = "";
	public enum eSipConnectMode {SIP_UNKNOWN,SIP_UDP,SIP_TCP,SIP_TLS}
	/**
	 * Becomes true when the registration dialog connects; _register then keeps the transport that
	 * worked instead of rotating, and the alarm receiver re-registers or sends keep-alives only
	 * while it is true.
	 */
	private boolean mHaveOnRegister = false;
	private boolean mStarted = false;
    /**
     * Local IP of the last fully successful registration; when the next call sees a different IP,
     * the stack's DNS cache is refreshed. It starts as loopback so the first comparison with a
     * real address triggers a refresh.
     */
    private String mCurrIp=null;
    /**
     * Upper bound, in milliseconds of sleep, on each wait for the stack to reach STARTED or
     * STOPPED; with WAIT_STEP at 200 that is at most 25 polls.
     */
    private final int MAX_WAIT_CR = 5000;
    private final int WAIT_STEP = 200;
    /**
     * Time the last REGISTER was sent successfully; zero means none is pending, so the next
     * _register call is not throttled.
     */
    private long mLastRegisterSend = 0;
    /**
     * Example: last REGISTER at 100000 ms and a new call at 105000 ms gives 5000 < 10000, so
     * _register returns true without doing anything.
     */
    private final int REGISTER_STEP = 10000;    // auto register if long than that ( in millisec)
    private BroadcastReceiver mAlarmReceiver = null;
    /**
     * Delay before mtuCheckTask runs after a probe is launched.
     */
    private static final int MTU_TEST_CHECK_DELAY = 3000;   // in millisec
    /**
     * Non-null while an MTU check is scheduled; launchMTUTestChecker refuses to schedule a second
     * one until stopMTUTestChecker clears it.
     */
    private Timer mMTUCheckerTimer = null;
    /**
     * Stamped when the registration dialog connects; cleared by start, stop and setUnRegistered,
     * and otherwise only written to the alarm log.
     */
    private long mLastRegisterReceivedOk = 0;
    /**
     * Delay after a keep-alive OPTIONS before OptionCheckRunnable checks for its 2xx answer.
     */
    private final long TIME_FOR_OPTION_CHECK = 3000;        //in millisec
    /**
     * Static, so it is shared by all instances; set true when a keep-alive is sent and cleared by
     * any 2xx OPTIONS response, whatever session it belongs to.
     */
    private static boolean mOptions200OkNotReceived = true;
    /**
     * Bound to the main looper so the delayed OPTIONS check runs on the UI thread; stop() removes
     * any pending check.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single instance posted by every keep-alive, which lets stop() cancel all pending posts with
     * one removeCallbacks call.
     */
    private final Runnable optionCheckRunnable = new OptionCheckRunnable(this);
    /**
     * Counts UDP probes since the last success or the last give-up; mtuCheckTask stops retrying
     * once it exceeds twice the number of connect modes.
     */
    private int mtuTestRetryCount = 0;
    /**
     * Set while mtuCheckTask is running; alarmCheckOn will not install the receiver during that
     * time.
     */
    private boolean mtuCheckTaskIsRunning = false;
    /**
     * Set by mtuCheckTask before a transport-switching re-register so that the stack stop this
     * causes is not reported to observers; only a connected registration clears it.
     */
    private boolean switchTransportMode = false;


    /**
     * Exists only during the HACK AoR OPTIONS exchange in _register, where its monitor is waited
     * on, and is set back to null afterwards.
     */
    private ConditionVariable mCondHackAoR;
	
	// Observable variable
	private List<NgnObserver> observers;

	/**
	 * Collaborator services come from the engine singleton, so the engine must already provide
	 * them when this service is built. The registration timeout is read as seconds and multiplied
	 * by 1000.
	 */
	public NgnSipService(){
		super();		
		this.mSipCallback = new MySipCallback(this); 
		this.mPreferences = new NgnSipPrefrences();
		this.mConfigurationService = NgnEngine.getInstance().getConfigurationService();
		this.mNetworkService = NgnEngine.getInstance().getNetworkService();
		this.mExtCmdService = NgnEngine.getInstance().getExtCmdService();
        this.mCurrIp = "127.0.0.1";
		this.mRegistrationTimeout = NgnEngine.getInstance().getConfigurationService().getInt("NETWORK_REGISTRATION_TIMEOUT.", NgnConfigurationEntry.DEFAULT_NETWORK_REGISTRATION_TIMEOUT)*1000;
		this.observers = new ArrayList<>();
        switchTransportMode = false;
	}

    /**
     * Only logs before delegating; no native resource is released here.
     */
    @Override
    protected void finalize() throws Throwable {
        Log.d(TAG,"Destroy Sip service ...");
        super.finalize();
    }

    /**
     * Idempotent: the first call clears the registration timestamps and flags, resets the
     * transport rotation to SIP_UNKNOWN and installs the alarm receiver, then returns true. Later
     * calls return false until stop() runs.
     */
    @Override
	public boolean start() {
        Log.d(TAG,"Starting...");
		if(!mStarted){
			mStarted = true;
			mHaveOnRegister = false;
            mLastRegisterSend = 0;
            mLastRegisterReceivedOk = 0;
            mSipConnectMode = eSipConnectMode.SIP_UNKNOWN;
            alarmCheckOn();
            return true;
		}
		return false;

	}

	/**
	 * Always returns true. Removes the alarm receiver, any pending OPTIONS check and the MTU
	 * watchdog, but neither stops the native stack nor unregisters.
	 */
	@Override
	public boolean stop() {
        Log.d(TAG,"stopping...");
		mStarted = false;
		mHaveOnRegister = false;
        mLastRegisterSend = 0;
        mLastRegisterReceivedOk = 0;
		this.alarmCheckOff();
        if(handler!=null)
            this.handler.removeCallbacks(optionCheckRunnable);
        this.stopMTUTestChecker();
		return true;
	}
	/**
	 * Null until _register has created the stack.
	 */
	@Override
	public NgnSipStack getSipStack() {
		return mSipStack;
	}

	/**
	 * True only when a registration session exists and its connection state is connected.
	 */
	@Override
	public boolean isRegistered() {
		return mRegSession != null && mRegSession.isConnected();
	}

    /**
     * Marks the session as not connected locally without sending anything, and zeroes both
     * timestamps so the next register call is not throttled.
     */
    @Override
    public void setUnRegistered(){
        if (mRegSession != null) {
            mRegSession.setConnectionState(NgnSipSession.ConnectionState.NONE);
        }
        mLastRegisterReceivedOk = 0;
        mLastRegisterSend = 0;

    }


    /**
     * Like isRegistered, but also requires the network service to report a connection.
     */
    @Override
	public boolean isValid() {
		return mRegSession != null && mRegSession.isConnected() && mNetworkService.IsConnected();
	}

	public void setHaveOnRegister(boolean value) {
		this.mHaveOnRegister = value;
	}
	@Override
	public boolean getHaveOnRegister() {
		return this.mHaveOnRegister;
	}
	@Override
	public void setmSipConnectMode(eSipConnectMode mode) {
		this.mSipConnectMode = mode;
	}

	@Override
	public void setCurrentPictureFilename(String filename) {
		mCurrentFilename=filename;
	}

	@Override
	public String getCurrentPictureFilename() {
		return mCurrentFilename;
	}

    /**
     * NONE when no registration session exists, so callers never get null.
     */
    @Override
    public NgnSipSession.ConnectionState getRegistrationState(){
        if (mRegSession != null){
            return mRegSession.getConnectionState();

        }else{
            return NgnSipSession.ConnectionState.NONE;
        }
    }


    /**
     * Returns true at once when there is no stack or it is NONE or STOPPED. Otherwise it calls
     * stop() and polls every 200 ms, up to 5000 ms of sleep, for STOPPED, which only OnStackEvent
     * sets from the native callback. An interrupted sleep does not advance the counter, so that
     * poll is repeated. If the state still isn't STOPPED, it returns false.
     */
    @Override
	public boolean stopStack() {
		// Stop the stack (if running)
		Log.d(TAG,"stopStack");

		if(mSipStack != null && mSipStack.getState() != NgnSipStack.STACK_STATE.NONE && mSipStack.getState() != NgnSipStack.STACK_STATE.STOPPED) {
            Log.d(TAG,"stopStack stop the SIP stack state :" + mSipStack.getState());
            mSipStack.stop();
            int count = 0;
            while(count < MAX_WAIT_CR){
                if (mSipStack != null && mSipStack.getState() == NgnSipStack.STACK_STATE.STOPPED) {
                    break;
                }
                try {
                    Thread.sleep(WAIT_STEP);
                    count = count + WAIT_STEP;
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
            if (mSipStack != null && mSipStack.getState() != NgnSipStack.STACK_STATE.STOPPED) {
                Log.e(TAG, "Failed to stop the SIP stack state :" + mSipStack.getState());
                return false;
            }
        }
        return true;
	}


	/**
	 * Passing true zeroes mLastRegisterSend, so the 10 s throttle in _register cannot skip this
	 * attempt.
	 */
	@Override
	public boolean register(Context context, boolean bEnableValidation){
        if(bEnableValidation)
            mLastRegisterSend =0;

       return  register(context);
   }

	/**
	 * Any false result from _register, including one from the TLS certificate step, is followed by
	 * a REGISTRATION_NOK broadcast with code 503 and an empty phrase.
	 */
	@Override
	public boolean register(Context context) {
        boolean ret_value = _register(context);
		
		if(!ret_value)
		{
			Intent intent = new Intent(ACTION_REGISTRATION_CHANGED);
			intent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED, new NgnRegistrationEventArgs(
					0,
					NgnRegistrationEventTypes.REGISTRATION_NOK, (short)503, ""));
			NgnApplication.getContext().sendBroadcast(intent);
		}
		return ret_value;
	}

	/**
	 * Synchronized on the service, so callers from the alarm receiver, the MTU timer thread and
	 * the app run one after another. The call can block the caller for up to about 5 s stopping
	 * the stack, 5 s starting it, and the HACK AoR timeout. Returning true means that the stack is
	 * started and the probe or REGISTER has been launched, not that registration succeeded; the
	 * result arrives later through OnDialogEvent.
	 */
	private synchronized boolean _register(Context context) {
        Log.d(TAG,"register() last:"+mLastRegisterSend);

        // Throttle check: a REGISTER sent less than REGISTER_STEP ago counts as success, so
        // repeated triggers within 10 s send nothing.
        long timnow = System.currentTimeMillis();
        boolean ipV6 = NgnStringUtils.equals(mPreferences.getIPVersion(), "ipv6", true);
        if((timnow - mLastRegisterSend) < REGISTER_STEP )
        {
            Log.d(TAG,"register() already sent !!!");
            return true;
        }

		// Every later step runs only while success is still true, so the first failure skips the
		// rest of the configuration.
		boolean success = true;
        // Loopback stays only on the failure paths; a connected network replaces it with the
        // network service's address.
        String localIP = "127.0.0.1";
		
		// With no network, the method fails before touching the stack.
		if(!mNetworkService.IsConnected()){
			Log.e(TAG, "register failed network not connected !");
			{ 
		    	Intent intent = new Intent(ACTION_REGISTRATION_CHANGED);
				intent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED, new NgnRegistrationEventArgs(
						0,
						NgnRegistrationEventTypes.REGISTRATION_NOK, (short)503, ""));
			}
			
			success = false;
		}
		else 
		{
            // The stack is stopped before it is reconfigured, so the new identity, transport and
            // proxy settings take effect when it is started again below.
            if(mSipStack != null){
                Log.d(TAG, "sip stack state :"+mSipStack.getState()+" Stopping stack");
                stopStack();
            }

            // An empty local IP is treated as no route to the proxy and fails the attempt.
            localIP = mNetworkService.getLocalIP();
			if(localIP.equals("")){
				Log.e(TAG, "register failed can't contact proxy !");
				{ 
			    	Intent intent = new Intent(ACTION_REGISTRATION_CHANGED);
					intent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED, new NgnRegistrationEventArgs(
							0,
							NgnRegistrationEventTypes.REGISTRATION_NOK, (short)503, ""));
				}
				success = false;
			}
		}

		// Identity settings come from the configuration with placeholder defaults when a key is
		// missing.
		if(success)
		{
			// preferences           
			mPreferences.setLocalIP(localIP);
			mPreferences.setRealm(mConfigurationService.getString("NETWORK_REALM.", "sip.example"));
			mPreferences.setIMPI(mConfigurationService.getString("IDENTITY_IMPI.", "SampleAccount"));
			mPreferences.setIMPU(mConfigurationService.getString("IDENTITY_IMPU.", "sip:SampleAccount@sip.example"));
			Log.d(TAG, String.format("realm='%s', impu='%s', impi='%s'", mPreferences.getRealm(), mPreferences.getIMPU(), mPreferences.getIMPI()));
			
			// create stack if not already done
			if(mSipStack == null){
				// A new stack gets the callback and the identity at construction; the else branch
				// updates an existing stack field by field and stops at the first setter that
				// fails.
				mSipStack = new NgnSipStack(mSipCallback, mPreferences.getRealm(), mPreferences.getIMPI(), mPreferences.getIMPU()); 
				mSipStack.setDebugCallback(new DDebugCallback());
			}
			else{
				if(!mSipStack.setRealm(mPreferences.getRealm())){
					Log.e(TAG, "Failed to set realm");
					success = false;
				}
				if(success && !mSipStack.setIMPI(mPreferences.getIMPI())){
					Log.e(TAG, "Failed to set IMPI");
					success = false;
				}
				if(success && !mSipStack.setIMPU(mPreferences.getIMPU())){
					Log.e(TAG, "Failed to set IMPU");
					success = false;
				}
                if(success){
                    // DNS cache data is cleared only when the local IP has changed since the last
                    // fully successful registration.
                    if(!mCurrIp.equals(localIP)) {
                        // clear all cache data
                        this.mSipStack.refreshDNS();
                    }
                }
            }
		}

        //	security
        if(success){
            // Credentials and the AKA AMF and operator id are pushed on every attempt, so changes
            // to the configuration apply on the next register.
            this.mSipStack.setPassword(mConfigurationService.getString("IDENTITY_PASSWORD.", "YOUR_PASSWORD"));
            this.mSipStack.setAMF(mConfigurationService.getString("SECURITY_IMSAKA_AMF.", "0x0000"));
            this.mSipStack.setOperatorId(mConfigurationService.getString("SECURITY_IMSAKA_OPID.", "0x00000000000000000000000000000000"));
            // An invalid stack ends the attempt before any transport or network setting is
            // applied.
            if(!mSipStack.isValid()){
                Log.e(TAG, "Trying to use invalid stack");
                success = false;
            }
        }

        // STUN and turn
        if(success) {
            // STUN has three modes: discovery by DNS SRV on the realm's domain, a fixed server and
            // port from the configuration, or disabled with a null server and port 0.
            if(mConfigurationService.getBoolean("NATT_USE_STUN.", false)){
                Log.d(TAG,"STUN=yes");
                if(mConfigurationService.getBoolean("NATT_STUN_DISCO.", false)){
                    String domain = mPreferences.getRealm();
                    // Keeps only the text after the first colon: "sip:example.org" gives
                    // "example.org"; with no colon indexOf returns -1 and substring(0) leaves the
                    // realm unchanged.
                    domain = domain.substring(domain.indexOf(':')+1);

                    // One-element array used as an out parameter for the SRV port; it starts at 0.
                    int[] port = new int[1];
                    String server = mSipStack.dnsSrv(String.format("_stun._udp.%s", domain), port);

                    // A failed discovery is only logged; the stack then gets a null server and
                    // whatever port is in the array.
                    if(server == null){
                        Log.e(TAG, "STUN discovery has failed");
                    }
                    Log.d(TAG, String.format("STUN1 - server=%s and port=%d", server, port[0]));
                    mSipStack.setSTUNServer(server, port[0]);
                }
                else{
                    String server = mConfigurationService.getString("NATT_STUN_SERVER.", "numb.viagenie.ca");
                    int port = mConfigurationService.getInt("NATT_STUN_PORT.", NgnConfigurationEntry.DEFAULT_NATT_STUN_PORT);
                    Log.d(TAG, String.format("STUN2 - server=%s and port=%d", server, port));
                    mSipStack.setSTUNServer(server, port);
                }
            }
            else{
                Log.d(TAG,"STUN=no");
                mSipStack.setSTUNServer(null, 0);
            }

			// Mode and type strings are matched case-insensitively against the enum constants'
			// names, so stored values must use those names.
			String ssrtpMode = mConfigurationService.getString("SECURITY_SRTP_MODE.", NgnConfigurationEntry.DEFAULT_SECURITY_SRTP_MODE);
		    String ssrtpTypeCheck = mConfigurationService.getString("SECURITY_SRTP_TYPE.", NgnConfigurationEntry.DEFAULT_SECURITY_SRTP_TYPE);

			boolean bSSRTPMandatoryMode = ssrtpMode.equalsIgnoreCase(tmedia_srtp_mode_t.tmedia_srtp_mode_mandatory.toString());
			boolean bSSRTPOptionalMode = ssrtpMode.equalsIgnoreCase(tmedia_srtp_mode_t.tmedia_srtp_mode_optional.toString());
			boolean bSSRTPTypeNone =  ssrtpTypeCheck.equalsIgnoreCase(tmedia_srtp_type_t.tmedia_srtp_type_none.toString());
			// This check only logs; the flags computed above are what drive the transport and SRTP
			// choices below.
			if(bSSRTPOptionalMode || bSSRTPMandatoryMode){
				Log.d(TAG, "[TLS] sRTP is required");
			}

			// An empty host is turned into null, which later skips creating the registration
			// session, so no REGISTER is sent.
			String pcscfHost = mConfigurationService.getString("NETWORK_PCSCF_HOST.", null);
			if (pcscfHost != null && pcscfHost.equals("")) {
				pcscfHost = null;
			}
			mPreferences.setPcscfHost(pcscfHost);
			// This port can be overridden by 5061 when AUTO rotation picks TLS below.
			mPreferences.setPcscfPort(mConfigurationService.getInt("NETWORK_PCSCF_PORT.", NgnConfigurationEntry.DEFAULT_NETWORK_PCSCF_PORT));

            // Set the transport to be used
            String default_transport = mConfigurationService.getString("NETWORK_TRANSPORT.", "AUTO").toUpperCase();
            // On mobile data with the force option on, TCP is used and written back to
            // NETWORK_TRANSPORT, so later AUTO logic sees TCP rather than AUTO.
            if(mConfigurationService.getBoolean("GENERAL_FORCE_TCP_ON_3G.", false)
                    && (NgnApplication.getConnectivityManager().getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE))
            {
                Log.d(TAG,"3g network force TCP mode ");
                this.mPreferences.setTransport("TCP");
                mConfigurationService.putString("NETWORK_TRANSPORT.","TCP",true);

            } else if (mHaveOnRegister){
                // Once a registration has succeeded, AUTO keeps the mode that worked, with
                // SIP_UNKNOWN and SIP_UDP both mapped to UDP; the choice is persisted.
                if (default_transport.equalsIgnoreCase("AUTO") ){
                    switch (mSipConnectMode){
                        case SIP_TCP:
                            this.mPreferences.setTransport("TCP");
                            mConfigurationService.putString("NETWORK_TRANSPORT.","TCP",true);
                            break;
                        case SIP_TLS:
                            this.mPreferences.setTransport("TLS");
                            mConfigurationService.putString("NETWORK_TRANSPORT.","TLS",true);
                            break;
                        case SIP_UDP:
                        case SIP_UNKNOWN:
                        default:
                            this.mPreferences.setTransport("UDP");
                            mConfigurationService.putString("NETWORK_TRANSPORT.","UDP",true);
                            break;
                    }
                }else
                    this.mPreferences.setTransport(default_transport);
            }
            else
            {
                // Before any success, each AUTO attempt moves to the next mode: UNKNOWN goes to
                // TLS if SRTP is mandatory or optional, else to UDP; UDP goes to TCP; TCP goes to
                // TLS on port 5061; TLS goes back to UDP. Each choice is written to
                // NETWORK_TRANSPORT, so the next call reads that transport instead of AUTO;
                // rotation only continues when mtuCheckTask first writes AUTO back. Example with
                // no SRTP: attempts use UDP, then TCP, then TLS, then UDP again.
                if (default_transport.equals("AUTO")) {
                    switch (mSipConnectMode) {
                        case SIP_UDP:
                            Log.d(TAG,"Register auto transport mode :  udp -> tcp");
                            mSipConnectMode = eSipConnectMode.SIP_TCP;
                            this.mPreferences.setTransport("TCP");
                            mConfigurationService.putString("NETWORK_TRANSPORT.","TCP",true);

                            break;
                        case SIP_TCP:
                            Log.d(TAG,"Register auto transport mode :  tcp -> tls");
                            mSipConnectMode = eSipConnectMode.SIP_TLS;
                            this.mPreferences.setTransport("TLS");

                            // TLS overrides the configured P-CSCF port with 5061 for this attempt
                            // only; the preference is reloaded from the configuration on the next
                            // call.
                            this.mPreferences.setPcscfPort(5061);
                            mConfigurationService.putString("NETWORK_TRANSPORT.","TLS",true);
                            break;
                        case SIP_TLS:
                            // With SRTP mandatory, falling back from TLS to an unencrypted
                            // transport is refused and the attempt fails.
                            if (bSSRTPMandatoryMode) {
                                Log.d(TAG,"Failed to register in mandatory TLS mode. Unsafe signalization: Stop now!");
                                success = false;

                            } else {
                                Log.d(TAG,"Register auto transport mode :  tls -> udp");

                                mSipConnectMode = eSipConnectMode.SIP_UDP;
                                this.mPreferences.setTransport("UDP");
                                mConfigurationService.putString("NETWORK_TRANSPORT.","UDP",true);
                            }
                            break;
                        case SIP_UNKNOWN:
                            // With SRTP required or optional, the first AUTO attempt goes straight
                            // to TLS on port 5061.
                            if (bSSRTPMandatoryMode || bSSRTPOptionalMode) {
                                Log.d(TAG,"Register auto transport mode :  unknown -> tls " + (bSSRTPMandatoryMode?"mandatory":"optional"));

                                mSipConnectMode = eSipConnectMode.SIP_TLS;
                                this.mPreferences.setTransport("TLS");
                                mConfigurationService.putString("NETWORK_TRANSPORT.","TLS",true);

                                this.mPreferences.setPcscfPort(5061);
                            } else {
                                Log.d(TAG,"Register auto transport mode :  unknown -> udp");
                                mSipConnectMode = eSipConnectMode.SIP_UDP;
                                this.mPreferences.setTransport("UDP");
                                mConfigurationService.putString("NETWORK_TRANSPORT.","UDP",true);
                            }
                            break;
                        default:
                            break;
                    }

                } else
                    this.mPreferences.setTransport(default_transport);
            }

            // SRTP is turned off only when the transport isn't TLS and SRTP is either of type none
            // or in neither optional nor mandatory mode. Any TLS transport therefore takes the
            // else branch: for example, TLS with SRTP mode none ends up with SRTP mode optional.
            if(!mPreferences.getTransport().equalsIgnoreCase("TLS") &&
                    (bSSRTPTypeNone || (!bSSRTPMandatoryMode && !bSSRTPOptionalMode))){
				MediaSessionMgr.defaultsSetSRtpMode(tmedia_srtp_mode_t.tmedia_srtp_mode_none);
                MediaSessionMgr.defaultsSetSRtpType(tmedia_srtp_type_t.tmedia_srtp_type_none);
			}
			else{
				// Copy certs
				this.CopyAssetCertFileInCacheDir("/private.pem");
				// Certificates are copied from the app assets into the cache directory on first
				// use; the same certificate path is passed below as both the CA and the local
				// certificate.
				this.CopyAssetCertFileInCacheDir("/certificate.pem");
				String strPrivKey = NgnApplication.getContext().getCacheDir() + "/private.pem";
				String strPubKey = NgnApplication.getContext().getCacheDir() + "/certificate.pem";
				
				// Peer certificate verification is off unless the configuration enables it.
				boolean bVerifyCert = mConfigurationService.getBoolean("SECURITY_TLS_VERIFY_CERTS.", false);
				if(!mSipStack.setSSLCertificates(strPrivKey, strPubKey, strPubKey, bVerifyCert)){
					Log.e(TAG, "[TLS] Failed to set TLS certificates");
					// Returns directly instead of clearing success, so register still broadcasts
					// the NOK notice but nothing after this point runs.
					return false;
				}

                // Inside this branch SRTP is never set to none: mandatory when configured,
                // otherwise optional.
                if(bSSRTPMandatoryMode){
                    MediaSessionMgr.defaultsSetSRtpMode(tmedia_srtp_mode_t.tmedia_srtp_mode_mandatory);
                }
                else {
                    MediaSessionMgr.defaultsSetSRtpMode(tmedia_srtp_mode_t.tmedia_srtp_mode_optional);
                }
                // Only an exact dtls setting selects DTLS alone; any other type, including SDES,
                // gets the combined SDES and DTLS setting.
                if(ssrtpTypeCheck.equalsIgnoreCase(tmedia_srtp_type_t.tmedia_srtp_type_dtls.toString())) {
                    MediaSessionMgr.defaultsSetSRtpType(tmedia_srtp_type_t.tmedia_srtp_type_dtls);
                }
                else{
                    MediaSessionMgr.defaultsSetSRtpType(tmedia_srtp_type_t.tmedia_srtp_type_sdes_dtls);
                }
            }
            // The IP version comes from the network service, replacing the preference value read
            // at the top of the method.
            mPreferences.setIPVersion(mNetworkService.getLocalIPversion());
            Log.d(TAG, String.format("pcscf-host='%s', pcscf-port='%d', transport='%s', ipversion='%s'",
				mPreferences.getPcscfHost() != null ? mPreferences.getPcscfHost() : "null",
				mPreferences.getPcscfPort(),
				mPreferences.getTransport(),
				mPreferences.getIPVersion()));
			// P-CSCF settigs
			if(!mSipStack.setProxyCSCF(mPreferences.getPcscfHost(), mPreferences.getPcscfPort(), mPreferences.getTransport(), mPreferences.getIPVersion())){
				// The proxy host may be null here when none is configured; the session step below
				// then sends no REGISTER.
				Log.e(TAG, "Failed to set Proxy-CSCF parameters");
				success = false;
			}

			// The local IP is applied only if the proxy step succeeded.
			if(success && !this.mSipStack.setLocalIP(localIP)){
				Log.e(TAG, "Failed to set the local IP");
				success = false;
			} else
                Log.d(TAG, String.format("register SIP Local IP='%s'", localIP));

		}
		
		if(success){
			// DNS NAPTR+SRV discovery is enabled only when the setting matches that label,
			// ignoring case; any other value disables it.
			String discovery = mConfigurationService.getString("NETWORK_PCSCF_DISCOVERY.", "None");
			mSipStack.setDnsDiscovery(NgnStringUtils.equals(discovery, "DNS NAPTR+SRV", true));
			this.mSipStack.setEarlyIMS(mConfigurationService.getBoolean("NETWORK_USE_EARLY_IMS.", false));
			// SigComp gets a new random urn:uuid identity on every attempt; null disables it.
			if(mConfigurationService.getBoolean("NETWORK_USE_SIGCOMP.", false)){
				String comp_id = String.format("urn:uuid:%s", UUID.randomUUID().toString());			
				this.mSipStack.setSigCompId(comp_id);
			}
			else {
				this.mSipStack.setSigCompId(null);
			}

            // Starting the stack if needed
            if(mSipStack.getState() != NgnSipStack.STACK_STATE.STARTED && mSipStack.getState() != NgnSipStack.STACK_STATE.STARTING) {
                // The stack is started only if it is not already STARTED or STARTING, and then
                // polled every 200 ms for STARTED, which OnStackEvent sets. If the state isn't
                // STARTED after 5000 ms, the attempt fails. A failed_to_start event does not
                // change the state, so the poll simply times out.
                Log.d(TAG, "sip stack state :" + mSipStack.getState() + " Starting stack");
                mSipStack.start();
            }

            int count = 0;
            while(count < MAX_WAIT_CR){
                if (mSipStack != null && mSipStack.getState() == NgnSipStack.STACK_STATE.STARTED) {
                    break;
                }
                try {
                    Thread.sleep(WAIT_STEP);
                    count = count + WAIT_STEP;
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
            if (mSipStack != null && mSipStack.getState() != NgnSipStack.STACK_STATE.STARTED) {
                Log.e(TAG, "Failed to start the SIP stack");
                success = false;
            }
		}
		if(success){
			// Feature flags for XCAP, presence and MWI are copied into the preferences.
			mPreferences.setXcapEnabled(mConfigurationService.getBoolean("XCAP_ENABLED.", false));
			mPreferences.setPresenceEnabled(mConfigurationService.getBoolean("RCS_USE_PRESENCE.", false));
			mPreferences.setMWI( mConfigurationService.getBoolean("RCS_USE_MWI.", false));

			// [START] IMS Registration
			if(mPreferences.getPcscfHost() != null){
				// An existing session only gets the new SigComp identity; it is not recreated when
				// the stack is reconfigured.
				if (mRegSession == null){
					mRegSession = new NgnRegistrationSession(mSipStack);
				}
				else{
					mRegSession.setSigCompId(mSipStack.getSigCompId());
				}
			}
			else if(mRegSession != null){
				// Without a P-CSCF host, a previous session is dropped without being deleted, and
				// the method ends after starting the stack.
				mRegSession = null;
			}
			
			if(mRegSession != null){
                mRegSession.setFromUri(mPreferences.getIMPU());

                // The same probe URI, built from the realm, is the target of the HACK AoR OPTIONS
                // and of the MTU MESSAGE.
                String strMtuTestUri = NgnUriUtils.makeValidSipUri(String.format("sip:%s@%s", "test_mtu", mPreferences.getRealm()));
 
                mPreferences.setHackAoR(mConfigurationService.getBoolean("NATT_HACK_AOR.", false));
				
                // With HACK AoR on, an OPTIONS is sent to the probe URI and the thread waits on
                // the variable's monitor for up to the configured timeout in milliseconds before
                // the variable is dropped and the session deleted. This all happens inside the
                // synchronized method.
                if(mPreferences.isHackAoR()){
                    if(mCondHackAoR == null){
                        mCondHackAoR = new ConditionVariable();
                    }
                    OptionsSession optionsSession = new OptionsSession(mSipStack);
                    optionsSession.setToUri(strMtuTestUri);
                    optionsSession.send(new ActionConfig());
                    try{
                        synchronized(mCondHackAoR){
                            mCondHackAoR.wait(mConfigurationService.getInt("NATT_HACK_AOR_TIMEOUT.", NgnConfigurationEntry.DEFAULT_NATT_HACK_AOR_TIMEOUT));
                        }
                    }
                    catch(InterruptedException e){
                        Log.e(TAG, e.getMessage());
                    }
                    mCondHackAoR = null;
                    optionsSession.delete();
                }

                // The REGISTER itself is sent from here at once, or later from OnMessagingEvent
                // when a UDP probe is answered.
                sendTestMTU(strMtuTestUri);
			}
		}
		// mCurrIp is updated only when every step succeeded and a registration session exists, so
		// the DNS refresh check compares against the last fully configured address.
		if(success && this.mRegSession != null){
            mCurrIp = localIP;
		}
		return success;	
	}

    /**
     * Arms the MTU watchdog on every call. Over UDP it counts a retry, sends a 1500-character
     * MESSAGE to the probe URI and marks the state MtuTestSend; the REGISTER then waits for
     * OnMessagingEvent or for mtuCheckTask. On TCP or TLS the state becomes MtuTestOk and the
     * REGISTER is sent at once, so the watchdog later finds success and stops.
     */
    private void sendTestMTU(String strMtuTestUri){
        this.launchMTUTestChecker();

        if(mPreferences.getTransport().equalsIgnoreCase("UDP")) {
            mtuTestRetryCount++;
            int mtu = mNetworkService.getMTU();
            Log.d(TAG, "Send message to test mtu["+mtu+"] body size:1500 transport mode: " + mSipConnectMode);

            NgnMessagingSession mMessagingSession =  NgnMessagingSession.createOutgoingSession(getSipStack(), strMtuTestUri);
            String strContent = getRandomString(1500);
            setTestMtuState(eSipTestMtuState.MtuTestSend);
            // An immediate send failure marks MtuTestKo; the watchdog then sees no success and
            // retries with the next transport.
            if(!mMessagingSession.sendTextMessage(strContent)){
                Log.e(TAG,"Send message to test mtu failed.");
                setTestMtuState(eSipTestMtuState.MtuTestKo);
            }
            // The session is released right after sending; the response is tied back to the probe
            // only through the MTU state, not through the session.
            if(mMessagingSession != null){
                NgnMessagingSession.releaseSession(mMessagingSession);
            }
        } else {
            Log.d(TAG,"sendTestMTU: Transport is not UDP, skipping MTU Test.");
            setTestMtuState(eSipTestMtuState.MtuTestOk);
            sendRegister();
        }

    }

    /**
     * Requires mRegSession to be non-null. On success it stamps mLastRegisterSend, which starts
     * the 10 s throttle, and applies codec selection; the result of the REGISTER itself arrives
     * later through OnDialogEvent.
     */
    private void sendRegister() {
        boolean sendRegister = true;
        if (sendRegister) {
            if (!mRegSession.register()){
                Log.e(TAG, "Failed to send REGISTER request");
                sendRegister = false;
            } else {
                mLastRegisterSend = System.currentTimeMillis();
            }
        }
        if(sendRegister){
            this.setCodec(getSipStack());

            if (mRegSession != null) {
                Log.d(TAG, "Send REGISTER command success waiting CR");
            } else {
                Log.d(TAG, "Working on unregistered mode .");
                Intent intent = new Intent(ACTION_REGISTRATION_CHANGED);
                intent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED, new NgnRegistrationEventArgs(
                        0,
                        NgnRegistrationEventTypes.REGISTRATION_OK, (short)503, ""));
                NgnApplication.getContext().sendBroadcast(intent);

            }
        }
    }


    /**
     * Resends a REGISTER on the existing session without reconfiguring the stack and without
     * updating the throttle timestamp. Returns false when there is no session or the send fails.
     */
    public boolean refresh() {
        Log.d(TAG,"refresh");
        if(mRegSession != null){
            if(mRegSession.register()){
                return true;
            }
        }
        return false;
    }

    // Builds a string of the given size by repeating "test mtu "
    private String getRandomString(int size){

        // The loop starts at index 9, the pattern's length, so a size of 12 gives "test mtu " plus
        // "tes". The result is exactly size characters for any size of 9 or more, and the full
        // 9-character pattern for smaller sizes.
        final String pattern = "test mtu ";
        String str = pattern;
        for(int i = pattern.length();i< size;i++){
            char c = pattern.charAt(i%pattern.length());
            str = str  + c;
        }
        return str;
    }




    /**
     * Copies asset "cert" plus the name into the cache directory only when the target is missing,
     * so a changed asset replaces nothing already copied. The buffer is sized from available() and
     * filled by a single read. Failures are only logged, and the TLS setup then gets a path with
     * no file.
     */
    private void CopyAssetCertFileInCacheDir(String fileToCopy){
		File file = new File(NgnApplication.getContext().getCacheDir() + fileToCopy);
		InputStream mInputStream;
		if(!file.exists()){
			try{
				AssetManager am = NgnApplication.getContext().getAssets();
			    mInputStream = am.open("cert" + fileToCopy);
			    
			    byte[] buffer = new byte[mInputStream.available()];
			    mInputStream.read(buffer);
			    mInputStream.close();

			    FileOutputStream fos = new FileOutputStream(file);
			    fos.write(buffer);
			    fos.close();
			}
			catch(Exception e){
				Log.e(TAG, "Failed to copy certificate file [" + fileToCopy + "] in cache");
			}
		}
	}

	/**
	 * Uses the stack only as a null check: codecs are chosen for the current network and CPU, the
	 * stack is prepared for calls, and the configuration is committed, which also saves the
	 * NETWORK_TRANSPORT values written by _register.
	 */
	private void setCodec(NgnSipStack sipStack) {

		if(sipStack != null){
			NgnSipStack.setCodecs_2(NgnApplication.getCodecFromNetAndCpu());

			NgnApplication.prepareStack4Call();			
			if(!mConfigurationService.commit()){
				Log.e(TAG, "setCodec : Failed to commit() configuration");
			}
		}
	}

	/**
	 * Always returns true. An un-REGISTER is sent only when the session is registered and the
	 * network is up. When registered but offline, the session is just marked CONNECTING and
	 * mHaveOnRegister stays true. In every other case mHaveOnRegister is cleared, which stops the
	 * alarm receiver from re-registering.
	 */
	@Override
	public boolean unRegister(){
        Log.d(TAG,"========= unRegister() =============");

		if (mRegSession != null){
            if(isRegistered()) {
                Log.d(TAG, "unRegister isRegistered = true");
                if (mNetworkService.IsConnected()) {
                    Log.d(TAG, "unRegister networkService isConnected = true");
                    this.mHaveOnRegister = false;
                    mRegSession.unregister();
                } else {
                    mRegSession.setConnectionState(NgnSipSession.ConnectionState.CONNECTING);
                }
            }else
                this.mHaveOnRegister = false;
		}else
            this.mHaveOnRegister = false;

		return true;
	}	
	
	
	// [START] callback events
	private static String getSipPhrase(int code){
		// Maps SIP status codes and the stack's dialog and stack event codes to localized strings;
		// unmapped codes, including 0, return null, and callers then fall back to the phrase
		// carried by the event.
		String message = null;
		switch (code) {
		// DIALOG RESPONSE
		// 1xx response
		case 180: 
			message = NgnApplication.getContext().getString(R.string.Ringing);
			break;
		case 181: 
			message = NgnApplication.getContext().getString(R.string.Call_Forwarded);
			break;
		case 182: 
			message = NgnApplication.getContext().getString(R.string.Queued);
			break;
		case 183: 
			message = NgnApplication.getContext().getString(R.string.Session_Progress);
			break;
		// 2xx-6xx	
		case 100:
			message = NgnApplication.getContext().getString(R.string.Trying);
			break;
		case 200:
			message = NgnApplication.getContext().getString(R.string.OK);
			break;
		case 202: 
			message = NgnApplication.getContext().getString(R.string.Accepted);
			break;
	
		case 380: 
			message = NgnApplication.getContext().getString(R.string.Alternative_Service);
			break;
		case 300:
			message = NgnApplication.getContext().getString(R.string.Multiple_Choices);
			break;
		case 301: 
			message = NgnApplication.getContext().getString(R.string.Moved_Permanently);
			break;
		case 302: 
			message = NgnApplication.getContext().getString(R.string.Moved_Temporarily);
			break;
		case 305: 
			message = NgnApplication.getContext().getString(R.string.Use_Proxy);
			break;
		case 400: 
			message = NgnApplication.getContext().getString(R.string.Bad_Request);
			break;
		case 401: 
			message = NgnApplication.getContext().getString(R.string.Unauthorized);
			break;
		case 433: 
			message = NgnApplication.getContext().getString(R.string.Anonymity_Disallowed);
			break;
		case 403: 
			message = NgnApplication.getContext().getString(R.string.Forbidden);
			break;
		case 404: 
			message = NgnApplication.getContext().getString(R.string.Not_Found);
			break;
		case 405: 
			message = NgnApplication.getContext().getString(R.string.Method_Not_Allowed);
			break;
		case 406: 
			message = NgnApplication.getContext().getString(R.string.Not_Acceptable);
			break;
		case 407: 
			message = NgnApplication.getContext().getString(R.string.Proxy_Authentication_Required);
			break;
		case 408: 
			message = NgnApplication.getContext().getString(R.string.Request_Timeout);
			break;
		case 409: 
			message = NgnApplication.getContext().getString(R.string.Conflict);
			break;
		case 410: 
			message = NgnApplication.getContext().getString(R.string.Gone);
			break;
		case 412: 
			message = NgnApplication.getContext().getString(R.string.Conditional_Request_Failed);
			break;
		case 413: 
			message = NgnApplication.getContext().getString(R.string.Request_Entity_Too_Large);
			break;
		case 414: 
			message = NgnApplication.getContext().getString(R.string.Request_URI_Too_Long);
			break;
		case 415: 
			message = NgnApplication.getContext().getString(R.string.Unsupported_Media_Type);
			break;
		case 416: 
			message = NgnApplication.getContext().getString(R.string.Unsupported_URI_Scheme);
			break;
		case 417: 
			message = NgnApplication.getContext().getString(R.string.Unknown_Resource_Priority);
			break;
		case 420: 
			message = NgnApplication.getContext().getString(R.string.Bad_Extension);
			break;
		case 421: 
			message = NgnApplication.getContext().getString(R.string.Extension_Required);
			break;
		case 422: 
			message = NgnApplication.getContext().getString(R.string.Session_Interval_Too_Small);
			break;
		case 423: 
			message = NgnApplication.getContext().getString(R.string.Interval_Too_Brief);
			break;
		case 424: 
			message = NgnApplication.getContext().getString(R.string.Bad_Location_Information);
			break;
		case 480: 
			message = NgnApplication.getContext().getString(R.string.Temporarily_Unavailable);
			break;
		case 481: 
			message = NgnApplication.getContext().getString(R.string.Call_Does_Not_Exist);
			break;
		case 482: 
			message = NgnApplication.getContext().getString(R.string.Loop_Detected);
			break;
		case 483: 
			message = NgnApplication.getContext().getString(R.string.Too_Many_Hops);
			break;
		case 484: 
			message = NgnApplication.getContext().getString(R.string.Address_Incomplete);
			break;
		case 485: 
			message = NgnApplication.getContext().getString(R.string.Ambiguous);
			break;
		case 486: 
			message = NgnApplication.getContext().getString(R.string.Busy_Here);
			break;
		case 487: 
			message = NgnApplication.getContext().getString(R.string.Request_Terminated);
			break;
		case 488: 
			message = NgnApplication.getContext().getString(R.string.Not_Acceptable_Here);
			break;
		case 491: 
			message = NgnApplication.getContext().getString(R.string.Request_Pending);
			break;
		case 493: 
			message = NgnApplication.getContext().getString(R.string.Undecipherable);
			break;
		case 500: 
			message = NgnApplication.getContext().getString(R.string.Server_Internal_Error);
			break;
		case 501: 
			message = NgnApplication.getContext().getString(R.string.Not_Implemented);
			break;
		case 502: 
			message = NgnApplication.getContext().getString(R.string.Bad_Gateway);
			break;
		case 503: 
			message = NgnApplication.getContext().getString(R.string.Service_Unavailable);
			break;
		case 504: 
			message = NgnApplication.getContext().getString(R.string.Server_Time_out);
			break;
		case 505: 
			message = NgnApplication.getContext().getString(R.string.Version_Not_Supported);
			break;
		case 513: 
			message = NgnApplication.getContext().getString(R.string.Message_Too_Large);
			break;
		case 580: 
			message = NgnApplication.getContext().getString(R.string.Precondition_Failure);
			break;
		case 600: 
			message = NgnApplication.getContext().getString(R.string.Busy_Everywhere);
			break;
		case 603: 
			message = NgnApplication.getContext().getString(R.string.Decline);
			break;
		case 604: 
			message = NgnApplication.getContext().getString(R.string.Does_Not_Exist_Anywhere);
			break;
		case 429: 
			message = NgnApplication.getContext().getString(R.string.Provide_Referrer_Identity);
			break;
		case 494: 
			message = NgnApplication.getContext().getString(R.string.Security_Agreement_Required);
			break;
		case 428:
			message = NgnApplication.getContext().getString(R.string.Use_Identity_Header);
			break;
		case 436: 
			message = NgnApplication.getContext().getString(R.string.Bad_Identity_Info);
			break;
		case 437: 
			message = NgnApplication.getContext().getString(R.string.Unsupported_Certificate);
			break;
		case 438: 
			message = NgnApplication.getContext().getString(R.string.Invalid_Identity_Header);
			break;
		case 489: 
			message = NgnApplication.getContext().getString(R.string.Bad_Event);
			break;
			
		// dialog-related events
		case 702: 
			message = NgnApplication.getContext().getString(R.string.tsip_event_code_dialog_transport_error);
			break;
		case 703: 
			message = NgnApplication.getContext().getString(R.string.tsip_event_code_dialog_global_error);
			break;
		case 704: 
			message = NgnApplication.getContext().getString(R.string.tsip_event_code_dialog_message_error);
			break;
		case 800: 
			message = NgnApplication.getContext().getString(R.string.tsip_event_code_dialog_request_incoming);
			break;
		case 802: 
			message = NgnApplication.getContext().getString(R.string.tsip_event_code_dialog_request_outgoing);
			break;
		case 803: 
			message = NgnApplication.getContext().getString(R.string.tsip_event_code_dialog_request_cancelled);
			break;
		case 804: 
			message = NgnApplication.getContext().getString(R.string.tsip_event_code_dialog_request_sent);
			break;
			
		case 900: 
			message = NgnApplication.getContext().getString(R.string.tsip_event_code_dialog_connecting);
			break;
		case 901: 
			message = NgnApplication.getContext().getString(R.string.tsip_event_code_dialog_connected);
			break;
		case 902: 
			message = NgnApplication.getContext().getString(R.string.tsip_event_code_dialog_terminating);
			break;
		case 903: 
			message = NgnApplication.getContext().getString(R.string.tsip_event_code_dialog_terminated);
			break;
			
		case 950: 
			message = NgnApplication.getContext().getString(R.string.tsip_event_code_stack_started);
			break;
		case 951: 
			message = NgnApplication.getContext().getString(R.string.tsip_event_code_stack_stopped);
			break;
		case 952: 
			message = NgnApplication.getContext().getString(R.string.tsip_event_code_stack_failed_to_start);
			break;
		case 953: 
			message = NgnApplication.getContext().getString(R.string.tsip_event_code_stack_failed_to_stop);
			break;
		case 0: 
			break;
		}
		return message;
	}
	
	/**
	 * Static nested callback holding a strong reference to the service. It reaches into the
	 * service's private fields directly, so its cases and _register share mRegSession, mSipStack
	 * and the flags without any extra locking. Every handler returns 0 except where noted.
	 */
	static class MySipCallback extends SipCallback{
		private final NgnSipService mSipService;
		private MySipCallback(NgnSipService sipService){
			mSipService = sipService;
		}

        /***
         * Called by the native stack to notify dialog events.
         * @param e         Dialog event.
         * @retval Always 0.
         */
		@Override
		public int OnDialogEvent(DialogEvent e) {
			
			// The localized text is preferred over the stack's phrase; getSipPhrase is evaluated
			// twice when it finds a match.
			final String phrase = ((getSipPhrase(e.getCode()) != null) ? getSipPhrase(e.getCode())
					: e.getPhrase());  // we prefer to have msg in to the response		
			// Dialog event code such as connecting or connected, not a SIP status.
			final short sipCode = e.getCode();
			SipSession  baseSession = e.getBaseSession();
			long session_id;
			
			// Events without a session are ignored.
			if (baseSession == null) {
				return 0;
			}
			else {
				session_id = baseSession.getId();
			}

			// Extract SIP code from the SIP message
			SipMessage msg;
			// When the event carries a SIP response, its status code replaces the event code; the
			// connected and terminated cases report this real code, while connecting and
			// terminating report the event code.
			short realSipCode = sipCode;
			if ((msg = e.getSipMessage()) != null) {
				if (msg.isResponse()) {
					realSipCode = msg.getResponseCode();
				}
			}
			
			Log.d(TAG, String.format("OnDialogEvent code[%d] phrase[%s  / %s] session[%d])",sipCode, phrase, e.getPhrase(), session_id));
			
			// Each case matches the session id in a fixed order: the registration session, then
			// AV, then MSRP, then publication, then subscription. Ids that match none are ignored,
			// apart from the messaging release on termination.
			switch(sipCode){
				case tinyWRAPConstants.tsip_event_code_dialog_connecting:
				{
					// The registration session moving to connecting is reported as
					// REGISTRATION_INPROGRESS.
					if(mSipService.mRegSession != null && mSipService.mRegSession.getId() == session_id){
						mSipService.mRegSession.setConnectionState(NgnSipSession.ConnectionState.CONNECTING);
						mSipService.broadcastRegistrationEvent(new NgnRegistrationEventArgs(
								session_id, 
								NgnRegistrationEventTypes.REGISTRATION_INPROGRESS, 
								sipCode, phrase));
					}
					else {
						
						// AV and MSRP sessions are both invite sessions, which is why the else
						// branch below can cast either one to NgnInviteSession.
						NgnSipSession baseSessionCall = NgnAVSession.getSession(session_id);
                        if (baseSessionCall == null){
							baseSessionCall = NgnMsrpSession.getSession(session_id);
						}
						if(baseSessionCall == null){
							if((baseSessionCall = NgnPublicationSession.getSession(session_id)) != null){
								baseSessionCall.setConnectionState(NgnSipSession.ConnectionState.CONNECTING);
								mSipService.broadcastPublicationEvent(new NgnPublicationEventArgs(
										session_id, 
										NgnPublicationEventTypes.PUBLICATION_INPROGRESS, 
										sipCode, phrase));
							}
							else if((baseSessionCall = NgnSubscriptionSession.getSession(session_id)) != null){
								baseSessionCall.setConnectionState(NgnSipSession.ConnectionState.CONNECTING);
								mSipService.broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(
										session_id, 
										NgnSubscriptionEventTypes.SUBSCRIPTION_INPROGRESS, 
										sipCode, phrase, null, null, ((NgnSubscriptionSession) baseSessionCall).getEventPackage()));
							} 
						}
                        else{
							// An AV or MSRP session goes to INPROGRESS and is reported with its
							// own media type.
							baseSessionCall.setConnectionState(NgnSipSession.ConnectionState.CONNECTING);
							((NgnInviteSession)baseSessionCall).setState(NgnInviteSession.InviteState.INPROGRESS);
							mSipService.broadcastInviteEvent(new NgnInviteEventArgs(
								session_id,
								NgnInviteEventTypes.INPROGRESS,
								((NgnInviteSession)baseSessionCall).getMediaType(),
								phrase));
                        }
					}
					break;
				}
				 
				case tinyWRAPConstants.tsip_event_code_dialog_connected:
				{
					
					// A connected registration locks in the current transport, because
					// mHaveOnRegister now makes _register keep it, stamps the success time and
					// ends any transport-switching phase.
					if(mSipService.mRegSession != null && mSipService.mRegSession.getId() == session_id){
						mSipService.mRegSession.setConnectionState(NgnSipSession.ConnectionState.CONNECTED);
                        mSipService.setHaveOnRegister(true);

                        String preferredIdentity;
						// setDefaultIdentity has an empty body in this class, so the preferred
						// identity has no effect here.
						if(!NgnStringUtils.isNullOrEmpty((preferredIdentity = mSipService.mSipStack.getPreferredIdentity()))){
							mSipService.setDefaultIdentity(preferredIdentity);
						}
						
						mSipService.broadcastRegistrationEvent(new NgnRegistrationEventArgs(
								session_id, 
								NgnRegistrationEventTypes.REGISTRATION_OK, 
								realSipCode, phrase));

                        mSipService.mLastRegisterReceivedOk = System.currentTimeMillis();
                        // Clearing this flag lets later stack stops reach the observers again.
                        mSipService.switchTransportMode = false;

                    }
					else {
						
						NgnSipSession baseSessionCall = NgnAVSession.getSession(session_id);
                        if (baseSessionCall == null){
							baseSessionCall = NgnMsrpSession.getSession(session_id);
						}
						if(baseSessionCall == null){
							if((baseSessionCall = NgnPublicationSession.getSession(session_id)) != null){
								baseSessionCall.setConnectionState(NgnSipSession.ConnectionState.CONNECTED);
								mSipService.broadcastPublicationEvent(new NgnPublicationEventArgs(
										session_id, 
										NgnPublicationEventTypes.PUBLICATION_OK, 
										realSipCode, phrase));
							}
							else if((baseSessionCall = NgnSubscriptionSession.getSession(session_id)) != null){
								baseSessionCall.setConnectionState(NgnSipSession.ConnectionState.CONNECTED);
								mSipService.broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(
										session_id, 
										NgnSubscriptionEventTypes.SUBSCRIPTION_OK, 
										realSipCode, phrase, null, null, ((NgnSubscriptionSession)baseSessionCall).getEventPackage()));
							}
						}
                        else{
							baseSessionCall.setConnectionState(NgnSipSession.ConnectionState.CONNECTED);
                            ((NgnInviteSession)baseSessionCall).setState(NgnInviteSession.InviteState.INCALL);
							mSipService.broadcastInviteEvent(new NgnInviteEventArgs(session_id, 
										NgnInviteEventTypes.CONNECTED,
										((NgnInviteSession)baseSessionCall).getMediaType(),
										phrase));
						}
					}
					break;
				}
				
				case tinyWRAPConstants.tsip_event_code_dialog_terminating:
				{
					// Terminating on the registration session is reported as unregistration in
					// progress.
					if(mSipService.mRegSession != null && mSipService.mRegSession.getId() == session_id){
						mSipService.mRegSession.setConnectionState(NgnSipSession.ConnectionState.TERMINATING);
						mSipService.broadcastRegistrationEvent(new NgnRegistrationEventArgs(
								session_id,
								NgnRegistrationEventTypes.UNREGISTRATION_INPROGRESS,
								sipCode, phrase));
					}
					else {
						NgnSipSession baseSessionCall = NgnAVSession.getSession(session_id);
						if (baseSessionCall == null){
							baseSessionCall = NgnMsrpSession.getSession(session_id);
						}
						if(baseSessionCall == null){
							if((baseSessionCall = NgnPublicationSession.getSession(session_id)) != null){
								baseSessionCall.setConnectionState(NgnSipSession.ConnectionState.TERMINATING);
								mSipService.broadcastPublicationEvent(new NgnPublicationEventArgs(
										session_id, 
										NgnPublicationEventTypes.UNPUBLICATION_INPROGRESS, 
										sipCode, phrase));
							}
							else if((baseSessionCall = NgnSubscriptionSession.getSession(session_id)) != null){
								baseSessionCall.setConnectionState(NgnSipSession.ConnectionState.TERMINATING);
								mSipService.broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(
										session_id, 
										NgnSubscriptionEventTypes.UNSUBSCRIPTION_INPROGRESS,
										sipCode, phrase, null, null, ((NgnSubscriptionSession)baseSessionCall).getEventPackage()));
							}
						}
                        else{
							baseSessionCall.setConnectionState(NgnSipSession.ConnectionState.TERMINATING);
                            ((NgnInviteSession)baseSessionCall).setState(NgnInviteSession.InviteState.TERMINATING);
							mSipService.broadcastInviteEvent(new NgnInviteEventArgs(session_id, 
										NgnInviteEventTypes.TERMWAIT,
										((NgnInviteSession)baseSessionCall).getMediaType(),
										phrase));
						}
					}
					break;
				}
				
				case tinyWRAPConstants.tsip_event_code_dialog_terminated:
				{
                    Log.d(TAG,"tinyWRAPConstants.tsip_event_code_dialog_terminated RECEIVED");
					// The registration session ending is always reported as UNREGISTRATION_OK,
					// whatever the cause. A background thread then polls the stack every 200 ms
					// for up to 5000 ms and only logs if it is not STOPPED; nothing here stops the
					// stack.
					if(mSipService.mRegSession != null && mSipService.mRegSession.getId() == session_id){
						mSipService.mRegSession.setConnectionState(NgnSipSession.ConnectionState.TERMINATED);
						mSipService.broadcastRegistrationEvent(new NgnRegistrationEventArgs(
								session_id,
								NgnRegistrationEventTypes.UNREGISTRATION_OK, 
								realSipCode,
								phrase));
                        new Thread(new Runnable() {
                        @Override
                        public void run() {
                        int count = 0;
                        while(count < mSipService.MAX_WAIT_CR){
                            if (mSipService.mSipStack.getState() == NgnSipStack.STACK_STATE.STOPPED) {
                                break;
                            }
                            try {
                                Thread.sleep(mSipService.WAIT_STEP);
                                count = count + mSipService.WAIT_STEP;
                            }catch (InterruptedException e1){
                                e1.printStackTrace();
                            }
                        }
                        if (mSipService.mSipStack.getState() != NgnSipStack.STACK_STATE.STOPPED) {
                            Log.e(TAG, "Failed to stop the SIP stack state :" + mSipService.mSipStack.getState());
                        }
                        }
                        }).start();
                    }
					else if(NgnMessagingSession.hasSession(session_id)){
						// Messaging sessions are only released on termination; nothing is
						// broadcast for them.
						NgnMessagingSession.releaseSession(session_id);
					}
					else {

						NgnSipSession baseSessionCall = NgnAVSession.getSession(session_id);
                        if (baseSessionCall == null){
							baseSessionCall = NgnMsrpSession.getSession(session_id);
						}
						if(baseSessionCall == null){
							if((baseSessionCall = NgnPublicationSession.getSession(session_id)) != null){
								// The state before termination tells the outcome: from TERMINATING
								// it is a clean UNPUBLICATION_OK or UNSUBSCRIPTION_OK, from any
								// other state a PUBLICATION_NOK or SUBSCRIPTION_NOK.
								final NgnSipSession.ConnectionState prevConnState = baseSessionCall.getConnectionState();
								baseSessionCall.setConnectionState(NgnSipSession.ConnectionState.TERMINATED);
								mSipService.broadcastPublicationEvent(new NgnPublicationEventArgs(
										session_id, 
										prevConnState == NgnSipSession.ConnectionState.TERMINATING ? NgnPublicationEventTypes.UNPUBLICATION_OK : NgnPublicationEventTypes.PUBLICATION_NOK, 
										realSipCode, phrase));
							}
							else if((baseSessionCall = NgnSubscriptionSession.getSession(session_id)) != null){
								final NgnSipSession.ConnectionState prevConnState = baseSessionCall.getConnectionState();
								baseSessionCall.setConnectionState(NgnSipSession.ConnectionState.TERMINATED);
								mSipService.broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(
										session_id, 
										prevConnState == NgnSipSession.ConnectionState.TERMINATING ? NgnSubscriptionEventTypes.UNSUBSCRIPTION_OK : NgnSubscriptionEventTypes.SUBSCRIPTION_NOK, 
										realSipCode, phrase, null, null, ((NgnSubscriptionSession)baseSessionCall).getEventPackage()));
							}
						}
                        else{
							// State change and TERMINATED broadcast happen only while at most one
							// AV session exists. Example: with a call up and a second incoming
							// call rejected as busy, the size is 2, so the rejected call's end is
							// not reported to the UI.
							if(NgnAVSession.getSize() <= 1){
								baseSessionCall.setConnectionState(NgnSipSession.ConnectionState.TERMINATED);
                                ((NgnInviteSession)baseSessionCall).setState(NgnInviteSession.InviteState.TERMINATED);
								mSipService.broadcastInviteEvent(new NgnInviteEventArgs(session_id, 
										NgnInviteEventTypes.TERMINATED, 
										((NgnInviteSession)baseSessionCall).getMediaType(),
										phrase));
							}
						}
						
						// The terminated AV or MSRP session is released whether or not it was
						// broadcast.
						if(baseSessionCall instanceof NgnAVSession){
							NgnAVSession.releaseSession((NgnAVSession)baseSessionCall);
						}
						else if (baseSessionCall instanceof NgnMsrpSession){
							NgnMsrpSession.releaseSession((NgnMsrpSession)baseSessionCall);
						}
					}

					break;
				}
				default:
				    break;
			}


			return 0;
		}

		/**
		 * Called by the native stack to notify Audio/Video/MSRP events.
		 * @param e         Invite event.
		 * @retval  0, or -1 when the session or message is invalid.
		 */
		@Override
		public int OnInviteEvent(InviteEvent e) {

			// Returns -1 for a missing session on in-dialog requests, for a new call that already
			// has a session, or when session ownership cannot be taken; 0 otherwise.
			final tsip_invite_event_type_t eType;
			final short sipCode = e.getCode();
			final String phrase = ((getSipPhrase(e.getCode()) != null) ? getSipPhrase(e.getCode())
					: e.getPhrase());
			
			InviteSession baseSession = e.getSession();
			Log.d(TAG, "OnInviteEvent type[" + e.getType() + "] code[" + sipCode + "] phrase [" +  phrase+ "] ");

			switch((eType = e.getType())){
				// For a response to our INVITE, a 180 on an AV or MSRP session sets REMOTE_RINGING
				// and broadcasts RINGING. Every response on such a session, including that 180, is
				// then also broadcast as SIP_RESPONSE with the status code in the sipCode extra.
				case tsip_ao_request:{
					if(sipCode == 180 && (baseSession = e.getSession()) != null){
						NgnSipSession session;
						if((session = NgnAVSession.getSession(baseSession.getId())) != null
								|| (session = NgnMsrpSession.getSession(baseSession.getId())) != null){
							((NgnInviteSession)session).setState(NgnInviteSession.InviteState.REMOTE_RINGING);
							mSipService.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(), 
								NgnInviteEventTypes.RINGING, 
								((NgnInviteSession)session).getMediaType(),
								phrase));
						}
					}
                    if((baseSession = e.getSession()) != null) {
						NgnSipSession session;
						if((session = NgnAVSession.getSession(baseSession.getId())) != null
							|| (session = NgnMsrpSession.getSession(baseSession.getId())) != null) {
							mSipService.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(),
								NgnInviteEventTypes.SIP_RESPONSE,
								((NgnInviteSession) session).getMediaType(),
								phrase), sipCode);
						}
        			}

					break;
				}
						
				// In-dialog requests; "c" is the compact form of the Content-Type header.
				case tsip_i_request: {
					if((baseSession = e.getSession()) == null){
						Log.e(TAG, "Invalid session");
						return -1;
					}
					
					final SipMessage sipMessage = e.getSipMessage();
					String contentType;
					if((contentType = sipMessage.getSipHeaderValue("c")) != null
							&& baseSession != null){
						Log.d(TAG, "OnInviteEvent info request:"+contentType);

						if(NgnAVSession.getSession(baseSession.getId()) != null){
							// A picture request must target an active AV session; its label is the
							// body decoded as UTF-8 without its last byte.
							if (contentType.equals("application/x-make-picture")) {
								byte[] bytes = e.getSipMessage().getSipContent();
								try{
									String label = new String(bytes, 0, bytes.length-1, "UTF8");
									Log.d(TAG, "Make picture request "+label);

									mSipService.broadcastInviteEvent(new NgnInviteEventArgs(baseSession.getId(),
											NgnInviteEventTypes.MAKE_PICTURE,
											NgnMediaType.None,
											label));
								}catch (UnsupportedEncodingException e1) {
									Log.d(TAG, "Body convertion failed"+e1.getMessage());
								}
							}
						}

                        // INFO requests on an AV session carry either device information or
                        // form-encoded commands.
                        final SipMessage message = e.getSipMessage();
                        if(message != null){
                            final NgnAVSession avSession = NgnAVSession.getSession(baseSession.getId());
                            if (avSession != null){
                                if(message.getRequestType() == tsip_request_type_t.tsip_INFO) {
                                    contentType = message.getSipHeaderValue("c");
                                    if(NgnStringUtils.equals(contentType , "djanah/device-info",true)){
                                        final byte[] bytes = message.getSipContent();
                                        if(bytes != null){
                                            // The body is split into CRLF lines of key:value. Only
                                            // lines with exactly one colon count; orientation
                                            // accepts landscape or portrait and lang takes any
                                            // value. Example: "orientation:landscape" sets
                                            // LANDSCAPE, while "lang:en:US" is skipped because it
                                            // splits into three parts.
                                            final String[] lines = (new String(bytes)).split("\r\n");
                                            for(final String line : lines){
                                                if(line!=null){
                                                    final String[] pair = line.split(":");
                                                    if(pair.length == 2){
                                                        if(NgnStringUtils.equals(pair[0], "orientation", true)){
                                                            if(NgnStringUtils.equals(pair[1], "landscape", true)){
                                                                avSession.getRemoteDeviceInfo().setOrientation(NgnDeviceInfo.Orientation.LANDSCAPE);
                                                            }
                                                            else if(NgnStringUtils.equals(pair[1], "portrait", true)){
                                                                avSession.getRemoteDeviceInfo().setOrientation(NgnDeviceInfo.Orientation.PORTRAIT);
                                                            }
                                                        }
                                                        else if(NgnStringUtils.equals(pair[0], "lang", true)){
                                                            avSession.getRemoteDeviceInfo().setLang(pair[1]);
                                                        }
                                                    }
                                                }
                                            }


                                            // The change event is broadcast even when no line
                                            // matched.
                                            final NgnInviteEventArgs args = new NgnInviteEventArgs(baseSession.getId(),
                                                    NgnInviteEventTypes.REMOTE_DEVICE_INFO_CHANGED,
                                                    avSession.getMediaType(),
                                                    phrase);
                                            mSipService.broadcastInviteEvent(args);
                                        }
                                    }
                                    // Each CRLF-separated line of a form-encoded INFO body is
                                    // passed on to the external command service.
                                    if (NgnStringUtils.equals(contentType , "application/x-www-form-urlencoded",true)) {
                                        final byte[] bytes = message.getSipContent();
                                        if (bytes != null) {
                                            final String[] lines = (new String(bytes)).split("\r\n");
                                            for(final String line : lines){
                                                if(line!=null){
                                                    mSipService.mExtCmdService.extCmdExtractUrlInfo(line);
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                        }
					}
					break;
				}//case i_request
				
				// 1xx Ringing 2xx OK's
				case tsip_m_early_media: 
				{
					// Early media sets the invite state to EARLY_MEDIA and is broadcast with the
					// session's media type.
					if((baseSession = e.getSession()) != null) {
						NgnSipSession session;
						if((session = NgnAVSession.getSession(baseSession.getId())) != null
								|| (session = NgnMsrpSession.getSession(baseSession.getId())) != null) {
							NgnInviteSession inviteSession = (NgnInviteSession)session;
							inviteSession.setState(NgnInviteSession.InviteState.EARLY_MEDIA);
							mSipService.broadcastInviteEvent(new NgnInviteEventArgs(baseSession.getId(),
									NgnInviteEventTypes.EARLY_MEDIA,
									inviteSession.getMediaType(),
									phrase));
						}
					}
					break;
				}
					
				case tsip_m_local_hold_ok: 
				{
					// The hold, resume and update cases below use the session read at the top of
					// the method and look its id up among AV sessions first, then MSRP.
					NgnSipSession session;
					if((session = NgnAVSession.getSession(baseSession.getId())) != null
						|| (session = NgnMsrpSession.getSession(baseSession.getId())) != null) {
						NgnInviteSession inviteSession = (NgnInviteSession)session;
						inviteSession.setLocalHold(true);
						mSipService.broadcastInviteEvent(new NgnInviteEventArgs(baseSession.getId(),
								NgnInviteEventTypes.LOCAL_HOLD_OK, 
								inviteSession.getMediaType(),
								phrase));
					}						
					break;
				}

				case tsip_m_updating: 
				{
					NgnSipSession sess;
					if((sess = NgnAVSession.getSession(baseSession.getId())) != null
						|| (sess = NgnMsrpSession.getSession(baseSession.getId())) != null) {
						mSipService.broadcastInviteEvent(new NgnInviteEventArgs(baseSession.getId(), 
								NgnInviteEventTypes.MEDIA_UPDATING,
								((NgnInviteSession)sess).getMediaType(),
								phrase));
					}
					break;
				}
				
				case tsip_m_updated: 
				{
					NgnSipSession sess;
					if((sess = NgnAVSession.getSession(baseSession.getId())) != null
							|| (sess = NgnMsrpSession.getSession(baseSession.getId())) != null) {
							// For AV sessions the new media type is applied before MEDIA_UPDATED
							// is broadcast, so receivers read the updated type.
							if(sess instanceof NgnAVSession){
								NgnAVSession.handleMediaUpdate(sess.getId(), e.getMediaType());
							}
							mSipService.broadcastInviteEvent(new NgnInviteEventArgs(baseSession.getId(),
									NgnInviteEventTypes.MEDIA_UPDATED,
									((NgnInviteSession)sess).getMediaType(),
									phrase));
					}
					break;
				}
				
				case tsip_m_local_hold_nok: 
				{
					NgnSipSession sess;
					if((sess = NgnAVSession.getSession(baseSession.getId())) != null
						|| (sess = NgnMsrpSession.getSession(baseSession.getId())) != null) {
						mSipService.broadcastInviteEvent(new NgnInviteEventArgs(baseSession.getId(),
								NgnInviteEventTypes.LOCAL_HOLD_NOK,
								((NgnInviteSession)sess).getMediaType(),
								phrase));
					}
					break;
				}

				case tsip_m_local_resume_ok: 
				{
					NgnSipSession sess;
					if((sess = NgnAVSession.getSession(baseSession.getId())) != null
						|| (sess = NgnMsrpSession.getSession(baseSession.getId())) != null) {
						NgnInviteSession inviteSession = (NgnInviteSession)sess;
						inviteSession.setLocalHold(false);
						mSipService.broadcastInviteEvent(new NgnInviteEventArgs(baseSession.getId(),
								NgnInviteEventTypes.LOCAL_RESUME_OK, 
								inviteSession.getMediaType(),
								phrase));
					}
					break;
				}

				case tsip_m_local_resume_nok: 
				{
					NgnSipSession sess;
					if((sess = NgnAVSession.getSession(baseSession.getId())) != null
						|| (sess = NgnMsrpSession.getSession(baseSession.getId())) != null) {
						mSipService.broadcastInviteEvent(new NgnInviteEventArgs(baseSession.getId(),
								NgnInviteEventTypes.LOCAL_RESUME_NOK,
								((NgnInviteSession)sess).getMediaType(),
								phrase));
					}
					break;
				}

				case tsip_m_remote_hold: 
				{
					NgnSipSession session;
					if((session = NgnAVSession.getSession(baseSession.getId())) != null
						|| (session = NgnMsrpSession.getSession(baseSession.getId())) != null) {
						NgnInviteSession inviteSession = (NgnInviteSession)session;
						inviteSession.setRemoteHold(true);
						mSipService.broadcastInviteEvent(new NgnInviteEventArgs(baseSession.getId(), 
								NgnInviteEventTypes.REMOTE_HOLD, 
								inviteSession.getMediaType(),
								phrase));
					}
					break;
				}

				case tsip_m_remote_resume: 
				{
					NgnSipSession session;
					if((session = NgnAVSession.getSession(baseSession.getId())) != null
						|| (session = NgnMsrpSession.getSession(baseSession.getId())) != null) {
						NgnInviteSession inviteSession = (NgnInviteSession)session;
						inviteSession.setRemoteHold(false);
						mSipService.broadcastInviteEvent(new NgnInviteEventArgs(baseSession.getId(),
								NgnInviteEventTypes.REMOTE_RESUME, 
								inviteSession.getMediaType(),
								phrase));
					}
					break;
				}

				// A new call is expected to arrive without an attached session and to be taken by
				// ownership below; an event that already has one is hung up and rejected with -1.
				case tsip_i_newcall: {
					if((baseSession = e.getSession()) != null) {
						Log.e(TAG, "Invalid incoming session");
						baseSession.hangup();
						return -1;
					}
					final SipMessage sipMessage;
					if(((sipMessage = e.getSipMessage()) == null)) {
						Log.e(TAG, "Invalid message");
						return -1;
					}
					// The media type picks MSRP or one of the audio, video and T.140 combinations;
					// any other type is logged and the call is left as is.
					twrap_media_type_t sessionType = e.getMediaType();
                    Log.d(TAG, "OnInviteEvent sessionType[" + sessionType + "] ");
					switch(sessionType){
						case twrap_media_msrp: {
							MsrpSession msrpSession;
							// Ownership of the native MSRP session passes to this code; if it
							// cannot be wrapped, the session is hung up and deleted, but the
							// method still returns 0.
							if((msrpSession = e.takeMsrpSessionOwnership()) == null) {
								Log.e(TAG, "Failed to take MSRP session ownership");
								return -1;
							}
							
							NgnMsrpSession ngnMsrpSession = NgnMsrpSession.takeIncomingSession(mSipService.getSipStack(), msrpSession, sipMessage);
							if(ngnMsrpSession == null) {
								Log.e(TAG, "Failed to create new session");
								msrpSession.hangup();
								msrpSession.delete();
								return 0;
							}
							
							mSipService.broadcastInviteEvent(new NgnInviteEventArgs(ngnMsrpSession.getId(), 
									NgnInviteEventTypes.INCOMING,
									ngnMsrpSession.getMediaType(),
									phrase));

							break;
						}

                        case twrap_media_audio:
						case twrap_media_audiovideo:
						case twrap_media_audio_video: 
						case twrap_media_video:
						case twrap_media_audio_t140: 
						case twrap_media_audio_video_t140: 
						case twrap_media_video_t140:
						case twrap_media_t140:
						{
							String avMediaDirSend = "", avMediaDirRecv = "";
							twrap_media_direction_t avMediaDir;
							CallSession callSession;
							if((callSession = e.takeCallSessionOwnership()) == null) {
								Log.e(TAG, "Failed to take audio/video session ownership");
								return -1;
							}
							
							// Taking the incoming call adds it to the AV session set, so a count
							// above one means a call was already up. Example: one active call plus
							// a new INVITE gives 2, and the new call is hung up.
							NgnAVSession avSession = NgnAVSession.takeIncomingSession(mSipService.getSipStack(), callSession, sessionType, sipMessage);
							if(NgnAVSession.getSize() > 1){
								Log.e(TAG, "Already in call");
								avSession.hangUpCall();
								return 0;
							}

							// Each present media kind adds its name to the send and receive
							// strings according to its negotiated direction. Example: audio
							// sendrecv with video recvonly gives a send string of the audio name,
							// and a receive string of the audio name followed by the video name.
							if(NgnMediaType.isAudioType(avSession.getMediaType()) ){
								avMediaDir = e.getMediaDirection(twrap_media_type_t.twrap_media_audio);
                                avSession.setAudioDirection(avMediaDir);
								switch(avMediaDir){
									case twrap_media_sendrecv:
										avMediaDirSend += NgnMediaType.Audio.toString();
										avMediaDirRecv += NgnMediaType.Audio.toString();
										break;
									case twrap_media_sendonly:
										avMediaDirSend += NgnMediaType.Audio.toString();
										break;
									case twrap_media_recvonly:
										avMediaDirRecv += NgnMediaType.Audio.toString();
										break;
									default:
										break;
								}
							}

							if(NgnAVSession.isVideoType(avSession.getMediaType())){
								avMediaDir = e.getMediaDirection(twrap_media_type_t.twrap_media_video);
                                avSession.setVideoDirection(avMediaDir);
								switch(avMediaDir){
									case twrap_media_sendrecv:
										avMediaDirSend += NgnMediaType.Video.toString();
										avMediaDirRecv += NgnMediaType.Video.toString();
										break;
									case twrap_media_sendonly:
										avMediaDirSend += NgnMediaType.Video.toString();
										break;
									case twrap_media_recvonly:
										avMediaDirRecv += NgnMediaType.Video.toString();
										break;
									default:
										break;
								}
							}

                            if(NgnMediaType.isT140Type(avSession.getMediaType())){
                                avMediaDir = e.getMediaDirection(twrap_media_type_t.twrap_media_t140);
                                avSession.setT140Direction(avMediaDir);
                                switch(avMediaDir){
                                    case twrap_media_sendrecv:
										avMediaDirSend += NgnMediaType.T140.toString();
										avMediaDirRecv += NgnMediaType.T140.toString();
                                        break;
                                    case twrap_media_sendonly:
										avMediaDirSend += NgnMediaType.T140.toString();
                                        break;
                                    case twrap_media_recvonly:
										avMediaDirRecv += NgnMediaType.T140.toString();
                                        break;
                                    default:
                                        break;
                                }
                            }
							
							mSipService.broadcastInviteEvent(new NgnInviteEventArgs(avSession.getId(), 
									NgnInviteEventTypes.INCOMING,
									avSession.getMediaType(),
									phrase));

							// Notify remote direction
							if(!avMediaDirSend.isEmpty() && !avMediaDirRecv.isEmpty()){
								// The direction event is sent only when both strings are
								// non-empty, meaning some stream sends and some stream receives.
								// Example: a call that is only audio sendonly leaves the receive
								// string empty, so no event is sent.
								Log.d(TAG, "Media direction received: local media ["+avMediaDirSend+"] and remote_media ["+avMediaDirRecv+"]. Notify ScreenAV.");
								mSipService.broadcastMediaDirectionEvent(new NgnMediaDirectionEventArgs(
										avSession.getId(),
										NgnMediaDirectionEventTypes.MEDIA_DIRECTION_RECEIVED,
										avSession.getMediaType(),
										avMediaDirSend, avMediaDirRecv));
							}
							else{
								Log.w(TAG, "Invalid media direction received. No event dispatched");
							}
							break;
						}
						default: {
							Log.e(TAG, "Invalid media type");
							break;
						}
					}
					

					break;
				}//case tsip_i_newcall
				default:
                    break;
			}//switch(e->get_type())
			return 0;
		}

        /***
         * Called by the native stack to notify messaging events.
         * @param e         Messaging event.
         * @retval 0, or -1 when the session ownership can't be taken.
         */
		@Override
		public int OnMessagingEvent(MessagingEvent e) {
			tsip_message_event_type_t eType;
			String phrase = (getSipPhrase(e.getCode()) != null) ? getSipPhrase(e.getCode())
					: e.getPhrase();

			Log.d(TAG, "OnMessagingEvent type[" + (eType = e.getType()) + "] phrase [" + phrase + "] session["+e.getSession()+"]");

			// Only responses to our MESSAGEs and incoming MESSAGEs are handled; every other type
			// returns 0 with no effect.
			switch(eType){
				case tsip_ao_message: {
					
					final short sipCode;
					final long sessionId;
					final MessagingSession session;

					session = e.getSession();
					SipMessage mssg = e.getSipMessage();
					sipCode = e.getCode();

                    // Any response to an outgoing message, of any status and from any session,
                    // while a probe is pending counts as the probe's success and triggers the
                    // REGISTER.
                    if(mSipService.getTestMtuState() == eSipTestMtuState.MtuTestSend)
                    {
                        Log.d(TAG,"test mtu validated ");
                        mSipService.setTestMtuState(eSipTestMtuState.MtuTestOk );
                        mSipService.sendRegister();
                    }

 					// Only final responses (200 and above) that carry a message are broadcast:
 					// SUCCESS for 2xx, FAILURE otherwise, with empty content and the From header
 					// as the remote party.
 					if(session != null && sipCode >= 200 && mssg != null){
						mSipService.broadcastMessagingEvent(new NgnMessagingEventArgs(
								sessionId = session.getId(),
								(sipCode >= 200 && sipCode <= 299) ? NgnMessagingEventTypes.SUCCESS : NgnMessagingEventTypes.FAILURE,
								phrase,
								new byte[0], null), mssg.getSipHeaderValue("f"), NgnDateTimeUtils.now());
					}
				
					break;
				}

				case tsip_i_message: {
					
					final SipMessage sipMessage;
					NgnMessagingSession baseSessionMessaging = null;
					MessagingSession session ;

					// take ownership of the session
					sipMessage = e.getSipMessage();
					// An incoming MESSAGE may arrive without a session attached; ownership is then
					// taken from the event, and failing that returns -1.
					if((session = e.getSession()) == null) {
						session = e.takeSessionOwnership();
					}
					if(session == null) {
						Log.e(TAG, "Failed to take session ownership");
						return -1;
					}
					
					baseSessionMessaging = NgnMessagingSession.takeIncomingSession(mSipService.mSipStack, session, sipMessage);

					// A missing message or an empty body is rejected and the wrapper's reference
					// dropped before returning 0.
					if(sipMessage == null){
						baseSessionMessaging.reject();
						baseSessionMessaging.decRef();
						return 0;
					}
					
					String from = sipMessage.getSipHeaderValue("f");
					final String contentType = sipMessage.getSipHeaderValue("c");
					final byte[] content = sipMessage.getSipContent();
					
					if(content != null && content.length != 0){
						baseSessionMessaging.accept();
					}
					else{
						Log.e(TAG, "Invalid MESSAGE");
						baseSessionMessaging.reject();
						baseSessionMessaging.decRef();
						return 0;
					}
					
					
					byte[] msgContent = null;
					
					// A 3GPP SMS body is decoded as an RP message. Other content types are
					// delivered as they arrive.
					if(NgnStringUtils.equals(contentType, "application/vnd.3gpp.sms", true)){
						ByteBuffer bb = ByteBuffer.allocateDirect(content.length);
                        bb.put(content);
                        // The direct buffer's capacity equals the body length, so the whole body
                        // is passed to the decoder.
                        SMSData data = SMSEncoder.decode(bb, bb.capacity(), false);
                        if(data != null){
                        	twrap_sms_type_t type = data.getType();
                        	if(type == twrap_sms_type_t.twrap_sms_type_rpdata){
                        		final long size = data.getPayloadLength();
                        		String ipSmGw = sipMessage.getSipHeaderValue("P-Asserted-Identity");
                        		String smscPhoneNumber;
                        		// The sender becomes the SMS originating address as a SIP URI.
                        		// Without one, a phone number must be extractable from the From
                        		// header, or the message is dropped without a broadcast.
                        		String originatingAddress = data.getOA();
                        		if(originatingAddress != null){
                        			from = NgnUriUtils.makeValidSipUri(originatingAddress);
                        		}
                        		else{
                        			if((originatingAddress = NgnUriUtils.getValidPhoneNumber(from)) == null){
                            			Log.e(TAG, "Invalid destination address");
                                		return 0;
                            		}
                        		}
                        		
                        		// The SMSC number comes from the P-Asserted-Identity header, or
                        		// from the configured RCS_SMSC value when that header yields no
                        		// phone number; if neither does, the message is dropped.
                        		if((smscPhoneNumber = NgnUriUtils.getValidPhoneNumber(ipSmGw)) == null){ // must be the SMSC
                        			ipSmGw = NgnEngine.getInstance().getConfigurationService().getString("RCS_SMSC.", "sip:+331000000000@fenvavia.org");
                        			if((smscPhoneNumber = NgnUriUtils.getValidPhoneNumber(ipSmGw)) == null){
                        				Log.e(TAG, "Invalid IP-SM-GW address");
                                		return 0;
                        			}
                        		}
                        		
                        		// RP-DATA with a payload is acknowledged with an RP-ACK sent as a
                        		// new MESSAGE to the gateway, and its payload becomes the
                        		// delivered content; an empty payload gets an RP-ERROR instead and
                        		// nothing is delivered.
                        		if(size > 0){ // "MT SMS"
                        			RPMessage rpMessage = SMSEncoder.encodeACK(data.getMR(), smscPhoneNumber, originatingAddress, false);
                        			if(rpMessage != null){
                        				final long payloadSize;
                        				if((payloadSize = rpMessage.getPayloadLength()) > 0){
                        					// The buffer is sized from the reported payload
                        					// length, and the byte count getPayload returns is
                        					// what is sent; both native objects are deleted after
                        					// use.
                        					ByteBuffer rpAck = ByteBuffer.allocateDirect((int)payloadSize);
                        					final long ackSize = rpMessage.getPayload(rpAck, rpAck.capacity());
                        					MessagingSession sess = new MessagingSession(mSipService.getSipStack());
                        					sess.setToUri(ipSmGw);
                        					sess.addHeader("Content-Type", "application/vnd.3gpp.sms");
                        					sess.addHeader("Content-Transfer-Encoding","binary");
                        					sess.addCaps("+g.3gpp.smsip");
                        					sess.send(rpAck, ackSize);
                        					sess.delete();
                        				}
                        				rpMessage.delete();
                        			}
                        			
                        			// The payload is read into a direct buffer of the reported
                        			// length, then copied into a plain array for the broadcast.
                        			byte[] SMS = new byte[(int)size];
                        			bb = ByteBuffer.allocateDirect(SMS.length);
                        			data.getPayload(bb, bb.capacity());
                        			bb.get(SMS);
                        			msgContent = SMS;
                        		}
                        		else{ //MT-ERROR 
                        			RPMessage rpMessage = SMSEncoder.encodeError(data.getMR(), smscPhoneNumber, originatingAddress, false);
                        			if(rpMessage != null){
                        				final long payloadSize;
                        				if((payloadSize = rpMessage.getPayloadLength()) > 0){
                        					ByteBuffer rpAck = ByteBuffer.allocateDirect((int)payloadSize);
                        					final long ackSize = rpMessage.getPayload(rpAck, rpAck.capacity());
                        					MessagingSession sess = new MessagingSession(mSipService.getSipStack());
                        					sess.setToUri(ipSmGw);
                        					sess.addHeader("Content-Type", "application/vnd.3gpp.sms");
                        					sess.addHeader("Transfer-Encoding","binary");
                        					sess.addCaps("+g.3gpp.smsip");
                        					sess.send(rpAck, ackSize);
                        					sess.delete();
                        				}
                        				rpMessage.delete();
                        			}
                        		}
                        	}
                        	else if(type == twrap_sms_type_t.twrap_sms_type_ack){
                        		// RP-ACK and RP-ERROR messages are only logged; msgContent stays
                        		// null, so nothing is broadcast for them.
                        		Log.d(TAG, "RP-ACK");
                        	}
                        	else if(type == twrap_sms_type_t.twrap_sms_type_error){
                        		Log.d(TAG, "RP-ERROR");
                        	}
                        }
					}
					else{ // Cpim, LWA, ... ?
						msgContent = content;	
					}
					
					// Incoming content is broadcast with the event's raw phrase rather than the
					// localized one.
					if(msgContent != null){
						mSipService.broadcastMessagingEvent(new NgnMessagingEventArgs(
								session.getId(), 
								NgnMessagingEventTypes.INCOMING, e.getPhrase(), msgContent, contentType), from, NgnDateTimeUtils.now());
					}
					
					break;
				}

                default:
                    break;
            }
        	return 0;
		}
		
		
		@Override
		public int OnStackEvent(StackEvent e) {
			final short eType;
			String phrase;

			phrase = e.getPhrase();
			Log.d(TAG, "OnStackEvent phrase [" + phrase + "] code["+e.getCode() + "]");

			// The STARTED and STOPPED states set here are what the polling loops in stopStack,
			// _register and the termination thread wait for.
			switch((eType = e.getCode())){
				// stack events
				case tinyWRAPConstants.tsip_event_code_stack_started:
					mSipService.mSipStack.setState(NgnSipStack.STACK_STATE.STARTED);
					mSipService.notifyObservers(NgnSipStack.STACK_STATE.STARTED);
					Log.d(TAG, "Stack started");
					break;

				case tinyWRAPConstants.tsip_event_code_stack_stopped: {
                        Log.d(TAG, "switchTransportMode= " + mSipService.switchTransportMode);
						// While switchTransportMode is set, stops are not reported; since only a
						// connected registration clears the flag, every stop until then stays
						// silent.
						mSipService.mSipStack.setState(NgnSipStack.STACK_STATE.STOPPED);
						// While switching transport mode the stack is stopped then restarted,
						// so observers are not notified of this stop.
						if (!mSipService.switchTransportMode) {
							Log.d(TAG, "Stack stopped. Notifying observers.");
							mSipService.notifyObservers(NgnSipStack.STACK_STATE.STOPPED);
						} else {
							Log.d(TAG, "Stack stopped. Do not notify observers because we're switching transport mode.");
						}

                }
					break;

				// A failed start only logs; the stack state is not changed, so the poll in
				// _register waits the full 5 s and then fails.
				case tinyWRAPConstants.tsip_event_code_stack_failed_to_start: {

                    phrase = ((getSipPhrase(e.getCode()) != null) ? getSipPhrase(e.getCode())
                            : e.getPhrase());
					Log.e(TAG, String.format("Failed to start the stack. \nAdditional info:\n%s", phrase));
					break;
				}

				case tinyWRAPConstants.tsip_event_code_stack_failed_to_stop: {
					Log.e(TAG, "Failed to stop the stack");
					break;
				}
				default:
					break;
			}

			return 0;
		}
		
		/**
		 * Only NOTIFY is handled; any NOTIFY that has both a message and a session is broadcast
		 * with its raw content and content type.
		 */
		@Override
		public int OnSubscriptionEvent(SubscriptionEvent e) {
			
			tsip_subscribe_event_type_t eType;
			SubscriptionSession session;
						
			Log.d(TAG, "OnSubscriptionEvent type[" + (eType = e.getType()) + "] phrase [" + e.getPhrase() + "] session["+e.getSession()+"]");
			
			switch(eType){
				case tsip_i_notify: {

					short sipCode = e.getCode();
                    String phrase = ((getSipPhrase(e.getCode()) != null) ? getSipPhrase(e.getCode()) : e.getPhrase());
					final SipMessage sipMessage = e.getSipMessage();
					
					if(sipMessage != null && (session = e.getSession()) != null){
						final String contentType = sipMessage.getSipHeaderValue("c");
						final byte[] content = sipMessage.getSipContent();
						// Registration and watcher-info documents get no special handling and fall
						// through to the common broadcast.
						if(NgnStringUtils.equals(contentType, "application/reginfo+xml", true)
								|| NgnStringUtils.equals(contentType, "application/watcherinfo+xml", true) ){
							// reg and watcher-info documents get no specific handling
						}

						// The event package comes from the local subscription session, or None
						// when no such session is known.
						final NgnSubscriptionSession ss = NgnSubscriptionSession.getSession(session.getId());
						final NgnSubscriptionEventArgs eSub = new NgnSubscriptionEventArgs(session.getId(), NgnSubscriptionEventTypes.INCOMING_NOTIFY, sipCode, phrase, content, contentType, ss == null ? NgnSubscriptionSession.EventPackageType.None : ss.getEventPackage());
						mSipService.broadcastSubscriptionEvent(eSub);
					}
					break;
				}
				
                default:
                    break;
            }


			return 0;
		}

		/**
		 * Called by the native stack to notify OPTIONS events.
		 * @param e         Options event.
		 * @retval Always 0.
		 */
		@Override
		public int OnOptionsEvent(OptionsEvent e) {
			
			// Always returns 0. Incoming OPTIONS outside any session are answered by taking
			// ownership, accepting and deleting the session.
			tsip_options_event_type_t eType;
			OptionsSession session;

			Log.d(TAG, "OnOptionsEvent type[" + (eType = e.getType()) + "] phrase [" + e.getPhrase() + "] session["+e.getSession()+"]");

            // Any 2xx OPTIONS response clears the shared flag, so a reply to the HACK AoR probe
            // would count as a keep-alive reply too.
            final SipMessage optMsg = e.getSipMessage();
            if (optMsg != null && optMsg.isResponse() && optMsg.getResponseCode() >= 200 && optMsg.getResponseCode() <= 299) {
                mOptions200OkNotReceived = false;
            }
			
			switch(eType){
				case tsip_i_options: {
					if((session = e.getSession()) == null){
						OptionsSession ownedSession;
						if((ownedSession = e.takeSessionOwnership()) != null){
							ownedSession.accept();
							ownedSession.delete();
						}
					}
					break;							
				}
					
                default:
                    break;
			}

			return 0;
		}
	};
	// [END] callback events

	@Override
	public boolean PresencePublish() {
		// Presence publishing is not done by this class; both overloads return false.
		return false;
	}

	@Override
	public boolean PresencePublish(NgnPresenceStatus status) {
		return false;
	}

	/**
	 * Deletes the native registration session; the next _register creates a new one if a proxy
	 * host is set.
	 */
	@Override
	public void removeSession() {
        if (mRegSession != null) {
            mRegSession.delete();
            mRegSession = null;
        }
    }

    //  START Observable methods implementation
    @Override
    public void registerObserver(final NgnObserver obs) {
        // The contains check keeps each observer registered at most once.
        if (!this.observers.contains(obs))
            this.observers.add(obs);
    }

    /**
     * Removes the observer if present; unknown observers are ignored.
     */
    @Override
    public void unregisterObserver(final NgnObserver obs) {
        if (this.observers.contains(obs))
            this.observers.remove(obs);
    }

    /**
     * Iterates the live list: an exception from any observer, including a
     * ConcurrentModificationException when an observer unregisters during the loop, ends the loop
     * and the remaining observers are not notified.
     */
    @Override
    public void notifyObservers(final Object data) {
        try {
            for (final NgnObserver observer : this.observers) {
                observer.onChanged(data);
            }
        } catch (final Exception e) {
            Log.e(TAG, "notifyObservers: Exception= " + e.getMessage());
        }
    }

    /**
     * Clears the list; exceptions are logged rather than thrown.
     */
    @Override
    public void deleteAllObservers() {
        try {
            if (this.observers.size() > 0) {
                this.observers.clear();
            }

        } catch (final Exception e) {
            Log.e(TAG, "deleteAllObservers: Exception occurred= " + e.getMessage());
        }
    }
    // END Observable methods implementation

    @Override
    public void setCodecs(int codecs) {
    }

    /**
     * Like the other INgnSipService overrides below, this has no effect here: setters are empty
     * and getters return false, null or 0.
     */
    @Override
    public void setDefaultIdentity(String identity) {
    }

    @Override
    public boolean isPublicationEnabled() {
        return false;
    }

    @Override
    public boolean isSubscriptionEnabled() {
        return false;
    }

    @Override
    public boolean isSubscriptionToRLSEnabled() {
        return false;
    }

    @Override
    public boolean isXcapEnabled() {
        return false;
    }

    @Override
    public byte[] getSubMwiContent() {
        return null;
    }

    @Override
    public byte[] getSubRLSContent() {
        return null;
    }

    @Override
    public byte[] getSubRegContent() {
        return null;
    }

    @Override
    public byte[] getSubWinfoContent() {
        return null;
    }

    @Override
    public String getDefaultIdentity() {
        return null;
    }

    @Override
    public int getCodecs() {
        return 0;
    }


    /**
     * Uses a global Context broadcast, not LocalBroadcastManager, so receivers must register with
     * the context.
     */
    private void broadcastRegistrationEvent(NgnRegistrationEventArgs eargs){
        Log.d(TAG,"broadcastRegistrationEvent args Phrase: " + eargs.getPhrase());
        Log.d(TAG,"broadcastRegistrationEvent args SIP CODE: " + eargs.getSipCode());
        Log.d(TAG,"broadcastRegistrationEvent args SIP EVENT TYPE: " + eargs.getEventType());
		Intent intent = new Intent(ACTION_REGISTRATION_CHANGED);
		intent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED, eargs);
		NgnApplication.getContext().sendBroadcast(intent);
	}

	/**
	 * The sipCode extra is a short here but an int 0 in the other overload, so receivers must read
	 * it with the getter matching the overload that sent it.
	 */
	private void broadcastInviteEvent(NgnInviteEventArgs eargs,final short user_defined_code){
		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, eargs);
		intent.putExtra("sipCode",user_defined_code);
		NgnApplication.getContext().sendBroadcast(intent);
    }

	/**
	 * Used by every invite event except SIP_RESPONSE.
	 */
	private void broadcastInviteEvent(NgnInviteEventArgs eargs){
		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, eargs);
		intent.putExtra("sipCode",0);
		NgnApplication.getContext().sendBroadcast(intent);
	}
	
	/**
	 * Carries the send and receive direction strings built when a call comes in.
	 */
	private void broadcastMediaDirectionEvent(NgnMediaDirectionEventArgs eargs){
		Intent intent = new Intent(NgnMediaDirectionEventArgs.ACTION_MEDIA_DIRECTION_EVENT);
		intent.putExtra(NgnMediaDirectionEventArgs.EXTRA_EMBEDDED, eargs);
		NgnApplication.getContext().sendBroadcast(intent);
	}
	
	/**
	 * Remote party and time go in their own extras beside the embedded event arguments.
	 */
	private void broadcastMessagingEvent(NgnMessagingEventArgs eargs, String from, String dateTime){
		Intent intent = new Intent(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT);
		intent.putExtra(NgnMessagingEventArgs.EXTRA_REMOTE_PARTY, from);
		intent.putExtra(NgnMessagingEventArgs.EXTRA_DATE, dateTime);
		intent.putExtra(NgnMessagingEventArgs.EXTRA_EMBEDDED, eargs);
		NgnApplication.getContext().sendBroadcast(intent);
	}
	
	private void broadcastPublicationEvent(NgnPublicationEventArgs eargs){
		Intent intent = new Intent(NgnPublicationEventArgs.ACTION_PUBLICATION_EVENT);
		intent.putExtra(NgnPublicationEventArgs.EXTRA_EMBEDDED, eargs);
		NgnApplication.getContext().sendBroadcast(intent);
	}
	
	private void broadcastSubscriptionEvent(NgnSubscriptionEventArgs eargs){
		Intent intent = new Intent(NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT);
		intent.putExtra(NgnSubscriptionEventArgs.EXTRA_EMBEDDED, eargs);
		NgnApplication.getContext().sendBroadcast(intent);
	}
    /**
     * Runs once on the Timer's thread 3 s after sendTestMTU arms it. If the network is up and the
     * probe succeeded, it resets the retry count and cancels the timer. Otherwise, with a
     * registration session present, it cancels the timer so that the nested register can arm a new
     * one, and either starts the next transport attempt or gives up.
     */
    private class mtuCheckTask extends TimerTask{
        /**
         * Not used in the scheduling shown; launchMTUTestChecker passes MTU_TEST_CHECK_DELAY
         * instead.
         */
        public static final int TIME_TO_CHECK = 2000;

        @Override
        public void run() {
            try {
                mtuCheckTaskIsRunning = true;
                // A success seen while the network is down is treated as a failure and takes the
                // retry path.
                if (mNetworkService.IsConnected() && getTestMtuState().equals(eSipTestMtuState.MtuTestOk)){
                    Log.d(TAG,"mtuCheckTask: MTU test succeeded");
                    mtuTestRetryCount = 0;
                    stopMTUTestChecker();
                    mtuCheckTaskIsRunning = false;
                } else {
                    String transport = mConfigurationService.getString("NETWORK_TRANSPORT.", "AUTO").toUpperCase();
                    Log.d(TAG,"mtuCheckTask: executing MTU test using "
                            + transport + " mode.");
                    if(mRegSession != null){
                        Log.d(TAG,"Response to MTU Test not received." );
                        stopMTUTestChecker();
                        // Four connect modes give a limit of 8; mtuTestRetryCount rises only on
                        // UDP probes, so count 9 is the first to give up.
                        int maxRetries = 2 * eSipConnectMode.values().length;
                        Log.d(TAG, "run: maxRetries= " + maxRetries);
                        Log.d(TAG, "run: mtuTestRetryCount= " + mtuTestRetryCount);

                        if (mtuTestRetryCount <= maxRetries) {
                            Log.d(TAG,"Launch register with next transport mode mtuTestRetryCount= " +mtuTestRetryCount  +" mSipConnectMode= " + mSipConnectMode + " transport= " + transport );
                            // AUTO is written back so that _register rotates to the next transport
                            // instead of reusing the one just saved.
                            mConfigurationService.putString("NETWORK_TRANSPORT.","AUTO",true);
                            switchTransportMode = true;
                            // A failed UDP probe never reached sendRegister, so mLastRegisterSend
                            // was not updated and the 10 s throttle does not stop this attempt.
                            register(null);
                        }else{
                            // After all retries a 503 REGISTRATION_NOK is broadcast and the count
                            // starts again at zero.
                            Log.d(TAG,"MTU test failed with all transport modes.");
                            Intent intent = new Intent(ACTION_REGISTRATION_CHANGED);
                            intent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED, new NgnRegistrationEventArgs(
                                    0,
                                    NgnRegistrationEventTypes.REGISTRATION_NOK, (short)503, ""));
                            NgnApplication.getContext().sendBroadcast(intent);
                            mtuTestRetryCount = 0;
                        }
                    }
                    mtuCheckTaskIsRunning = false;

                }
            }
            catch (Exception e){
                Log.e(TAG, "mtuCheckTask failed." + e.getMessage() );
                mtuCheckTaskIsRunning = false;

            }

        }
    }

	/**
	 * Schedules at most one check at a time; repeated probes within the 3 s window share the
	 * pending check, and each launch creates a new Timer with its own thread.
	 */
	private void launchMTUTestChecker() {
		try {
            if(mMTUCheckerTimer == null) {
                Log.d(TAG,"Start MTU Check watch dog .");

                mMTUCheckerTimer = new Timer();
                mMTUCheckerTimer.schedule(new mtuCheckTask(), MTU_TEST_CHECK_DELAY);
            }
        }
		catch (Exception e) {
			Log.d(TAG,"Failed to start MTU Test Checker watch dog !" + e.getMessage());
		}
	}

	/**
	 * Called from inside the running task too; cancel() drops any scheduled run and the null lets
	 * the next launch create a new timer.
	 */
	public void stopMTUTestChecker() {
        Log.d(TAG,"Stop MTU Check watch dog  .");
        if(mMTUCheckerTimer!= null)
        {
            try {
                mMTUCheckerTimer.cancel();
                mMTUCheckerTimer = null;
            }
            catch (Exception e) {
                Log.d(TAG,"Failed to stop MTU Test Checker watch dog !" + e.getMessage());
            }
        }
	}

	/**
	 * Plain field access; the probe, the messaging callback and mtuCheckTask all go through these
	 * two methods.
	 */
	public void setTestMtuState(eSipTestMtuState state) {
		mSipTestMtuState = state;
	}

	public eSipTestMtuState getTestMtuState() {
		return mSipTestMtuState;
	}

	/**
	 * Unregisters from LocalBroadcastManager; errors are logged and the receiver reference is
	 * cleared only on success.
	 */
	public void alarmCheckOff() {
        Log.d(TAG,"Stop alarm watch dog  .");
        if(mAlarmReceiver!= null)
        {
            try {
                LocalBroadcastManager.getInstance(NgnApplication.getContext()).unregisterReceiver(mAlarmReceiver);
                mAlarmReceiver = null;
            }
            catch (Exception e) {
                Log.d(TAG,"Failed to stop Alarm watch dog !" + e.getMessage());
            }
        }
	}

	/**
	 * Installs the receiver only when none exists and no MTU check is running at that moment;
	 * otherwise the call does nothing. It listens through LocalBroadcastManager, so the alarm
	 * intent must be sent locally with the action given below.
	 */
	public void alarmCheckOn() {
        Log.d(TAG,"Start Alarm watch dog .");
        if(!this.mtuCheckTaskIsRunning) {
            try {
                if (mAlarmReceiver == null) {
                    mAlarmReceiver = new BroadcastReceiver() {
                        /**
                         * Re-registers when registration was lost, otherwise sends a keep-alive.
                         *
                         * @param context The Context in which the receiver is running.
                         * @param intent  The Intent being received.
                         */
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            Log.d(TAG, "Alarm watch dog .");

                            boolean notDoKeepAlive = false;

                            try {
                                // Re-registers only when a registration once succeeded, the
                                // network is up, the session is no longer registered and no AV
                                // call exists; the re-register still passes through the 10 s
                                // throttle. When no re-register was started and the session is
                                // registered, an OPTIONS keep-alive is sent instead.
                                if (getHaveOnRegister() && mNetworkService.IsConnected() && !isRegistered()) {
                                    Log.d(TAG, "Alarm watch dog , state unregister HaveOnRegister["+getHaveOnRegister()+ "] isRegistered["+isRegistered()+"] Connected["+mNetworkService.IsConnected()+"] mLastRegisterReceivedOk[" +mLastRegisterReceivedOk+"] now["+System.currentTimeMillis()+
                                            "] lastbut network valid , send new register !!");
                                    if (NgnAVSession.getSize() > 0) {
                                        Log.d(TAG, "Alarm watch dog , but have a call ");
                                    } else {
                                        notDoKeepAlive = true;
                                        register(null);
                                    }

                                }
                                if (!notDoKeepAlive && getHaveOnRegister() && mNetworkService.IsConnected() && isRegistered()) {
                                    sendKeepAlive();
                                }
                            }catch (Exception e){
                                Log.e(TAG, "Alarm failed." + e.getMessage() );
                            }

                        }
                    };
                    IntentFilter intentFilter = new IntentFilter("fr.drasatra.djanah.alarm");
                    LocalBroadcastManager.getInstance(NgnApplication.getContext()).registerReceiver(mAlarmReceiver, intentFilter);
                }
            }
            catch (Exception e) {
                Log.d(TAG, "Failed to start  alarm watch dog !" + e.getMessage());
            }
        }
	}

    /**
     * Holds the service through a weak reference, so a pending post does not keep it alive; the
     * instanceof test also rejects the null returned after collection.
     */
    private static class OptionCheckRunnable implements Runnable {
        private final WeakReference service;

        public OptionCheckRunnable(final NgnSipService service) {
            this.service = new WeakReference(service);
        }

        @Override
        public void run() {
            final NgnSipService service = (NgnSipService) this.service.get();
            if (service instanceof NgnSipService) {
                try {
                    // If no 2xx OPTIONS response cleared the flag within the 3 s delay, the local
                    // IP is refreshed through the network service.
                    if (mOptions200OkNotReceived) {
                        Log.i(TAG,
                                new StringBuilder()
                                        .append("Option 200 OK not received after ")
                                        .append(service.TIME_FOR_OPTION_CHECK / 1000).append("s")
                                        .append(" . Force to refresh the local ip by checking the proxy")
                                        .toString());
                        service.mNetworkService.forceLocalIpRefresh();
                    }
                } catch (final Exception e) {
                    Log.e(TAG, "optionCheckRunnable failed." + e.getMessage());
                }
            }
        }
    }

	/**
	 * Creates a new OPTIONS session per call, sets the shared flag, then schedules the check 3 s
	 * later. postDelayed does not remove earlier posts, so keep-alives sent in quick succession
	 * queue several checks that all read the same flag. Returns false only when no stack exists.
	 */
	private boolean sendKeepAlive(){
		// Send OPTION to keep the contact active and test if connection is alive
        Log.d(TAG,"sendKeepAlive");

		if(mSipStack != null){
			OptionsSession options = new OptionsSession(mSipStack);
			options.send();
			mOptions200OkNotReceived = true;
            handler.postDelayed(optionCheckRunnable, TIME_FOR_OPTION_CHECK);
		    return true;
		}
		return false;
	}

}
