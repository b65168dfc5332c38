package org.fenvavia.ngn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnExtCmdService;
import org.fenvavia.ngn.services.INgnNetworkService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.INgnSoundService;
import org.fenvavia.ngn.services.impl.NgnConfigurationService;
import org.fenvavia.ngn.services.impl.NgnContactService;
import org.fenvavia.ngn.services.impl.NgnExtCmdService;
import org.fenvavia.ngn.services.impl.NgnNetworkService;
import org.fenvavia.ngn.services.impl.NgnSipService;
import org.fenvavia.ngn.services.impl.NgnSoundService;
import org.fenvavia.ngn.sip.NgnSipSession;
import org.fenvavia.ngn.sip.NgnSipStack;

/**
 * The engine: owns the services, each built on first use, and starts and stops them. The single
 * instance lives in sEngineInstance, which the application's subclass creates; stop() halts the
 * engine by setting sEngineStop, which only the subclass clears.
 */
public class NgnEngine {
	private static final String TAG = NgnEngine.class.getCanonicalName();
	/**
	 * Time given to an unregistration before the stack is stopped, and the step it is checked at.
	 */
	private static final int UNREGISTER_WAIT_MS = 5000;
	private static final int UNREGISTER_WAIT_STEP_MS = 200;

	protected static NgnEngine sEngineInstance;
	protected static boolean sEngineStop = false;

	/**
	 * Start and stop hold this lock, not the engine's, so that the services stay reachable while a
	 * stop waits for the SIP stack.
	 */
	private final Object mStartStopLock = new Object();
	private volatile boolean mStarted = false;
	private Activity mMainActivity;
	private String mApplicationId;
	private boolean mPhoneCallAnswered = false;

	private INgnConfigurationService mConfigurationService;
	private INgnNetworkService mNetworkService;
	private INgnSoundService mSoundService;
	private INgnExtCmdService mExtCmdService;
	private NgnContactService mContactService;
	private INgnSipService mSipService;

	protected NgnEngine() {
		Log.d(TAG, "NgnEngine()");
	}

	/**
	 * The instance the subclass created, halted or not; null before.
	 */
	public static NgnEngine getInstance() {
		return sEngineInstance;
	}

	/**
	 * A line telling the SIP stack's state and the registration's, for the logs.
	 */
	public static String testStackState() {
		final NgnEngine engine = sEngineInstance;
		if (engine == null || engine.mSipService == null) {
			return "no SIP service";
		}
		final NgnSipStack sipStack = engine.mSipService.getSipStack();
		return "stack " + (sipStack == null ? NgnSipStack.STACK_STATE.NONE : sipStack.getState())
				+ ", registration " + engine.mSipService.getRegistrationState()
				+ (sEngineStop ? ", engine halted" : "");
	}

	/**
	 * Starts the services (SIP's watchdog with them), then the native service, and tells
	 * the native service's listeners that the engine runs. Starting a started engine does nothing.
	 */
	public boolean start() {
		synchronized (mStartStopLock) {
			return startServices();
		}
	}

	private boolean startServices() {
		if (mStarted) {
			Log.d(TAG, "Engine already started");
			return true;
		}
		Log.d(TAG, "Starting the engine...");
		boolean success = getConfigurationService().start();
		success &= getNetworkService().start();
		success &= getSoundService().start();
		success &= getExtCmdService().start();
		// false when already started (the network observers may start it first)
		getSipService().start();
		if (!success) {
			Log.e(TAG, "Failed to start the services");
			return false;
		}
		mStarted = true;

		final Class<? extends NgnNativeService> nativeServiceClass = getNativeServiceClass();
		if (nativeServiceClass != null) {
			final Context context = NgnApplication.getContext();
			try {
				context.startService(new Intent(context, nativeServiceClass));
			} catch (Exception e) {
				Log.e(TAG, "Cannot start the native service: " + e.getMessage());
			}
			final Intent intent = new Intent(nativeServiceClass.getCanonicalName() + ".ACTION_STATE_EVENT");
			intent.putExtra("started", true);
			context.sendBroadcast(intent);
		}
		Log.d(TAG, "Engine started");
		return true;
	}

	/**
	 * Stops the services and the native service, and halts the engine.
	 */
	public boolean stop() {
		Log.d(TAG, "Stopping the engine...");
		synchronized (mStartStopLock) {
			stopBuiltServices();
			final Class<? extends NgnNativeService> nativeServiceClass = getNativeServiceClass();
			if (nativeServiceClass != null) {
				final Context context = NgnApplication.getContext();
				context.stopService(new Intent(context, nativeServiceClass));
			}
			mStarted = false;
			sEngineStop = true;
		}
		return true;
	}

	public boolean isStarted() {
		return mStarted;
	}

	/**
	 * Stops each service built so far, the SIP stack included. Safe to call again.
	 */
	public void stopServices() {
		Log.d(TAG, "stopServices()");
		synchronized (mStartStopLock) {
			stopBuiltServices();
			mStarted = false;
		}
	}

	private void stopBuiltServices() {
		if (mSipService != null) {
			mSipService.stopStack();
			mSipService.stop();
		}
		if (mContactService != null) {
			mContactService.stop();
		}
		if (mExtCmdService != null) {
			mExtCmdService.stop();
		}
		if (mSoundService != null) {
			mSoundService.stop();
		}
		if (mNetworkService != null) {
			mNetworkService.stop();
		}
		if (mConfigurationService != null) {
			mConfigurationService.stop();
		}
	}

	/**
	 * The service the engine runs in the background; none here.
	 */
	public Class<? extends NgnNativeService> getNativeServiceClass() {
		return null;
	}

	public synchronized INgnConfigurationService getConfigurationService() {
		if (mConfigurationService == null) {
			mConfigurationService = new NgnConfigurationService();
		}
		return mConfigurationService;
	}

	public synchronized INgnNetworkService getNetworkService() {
		if (mNetworkService == null) {
			mNetworkService = new NgnNetworkService();
		}
		return mNetworkService;
	}

	public synchronized INgnSoundService getSoundService() {
		if (mSoundService == null) {
			mSoundService = new NgnSoundService();
		}
		return mSoundService;
	}

	public synchronized INgnExtCmdService getExtCmdService() {
		if (mExtCmdService == null) {
			mExtCmdService = new NgnExtCmdService();
		}
		return mExtCmdService;
	}

	public synchronized NgnContactService getContactService() {
		if (mContactService == null) {
			mContactService = new NgnContactService(getConfigurationService());
		}
		return mContactService;
	}

	/**
	 * Built on first use: the SIP service takes the other services from this engine's instance.
	 */
	public synchronized INgnSipService getSipService() {
		if (mSipService == null) {
			mSipService = new NgnSipService();
		}
		return mSipService;
	}

	/**
	 * The activity that hosts the screens; null when there is none.
	 */
	public Activity getMainActivity() {
		return mMainActivity;
	}

	public void setMainActivity(Activity mainActivity) {
		mMainActivity = mainActivity;
	}

	public String getApplicationId() {
		return mApplicationId;
	}

	public void setApplicationID(String applicationId) {
		mApplicationId = applicationId;
	}

	/**
	 * Whether the pushed call was answered from its notification.
	 */
	public boolean getPhoneCallAnswered() {
		return mPhoneCallAnswered;
	}

	public void setPhoneCallAnswered(boolean answered) {
		mPhoneCallAnswered = answered;
	}

	/**
	 * Unregisters from the SIP network in the background; with stopStack, the SIP stack is then
	 * stopped once the unregistration is over (or has had its time).
	 */
	public void sendUnRegister(final boolean stopStack) {
		Log.d(TAG, "sendUnRegister(" + stopStack + ")");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final INgnSipService sipService = getSipService();
				if (sipService.isRegistered()) {
					sipService.unRegister();
					int waited = 0;
					while (waited < UNREGISTER_WAIT_MS && sipService.getRegistrationState() != NgnSipSession.ConnectionState.TERMINATED
							&& sipService.getRegistrationState() != NgnSipSession.ConnectionState.NONE) {
						try {
							Thread.sleep(UNREGISTER_WAIT_STEP_MS);
						} catch (InterruptedException e) {
							break;
						}
						waited += UNREGISTER_WAIT_STEP_MS;
					}
				}
				if (stopStack) {
					sipService.stopStack();
				}
			}
		}, TAG).start();
	}
}
