/*
 * Plays call sounds through Android Ringtone and ToneGenerator objects. Each object is created on
 * the first start call and kept in a field until its stop method ends it and clears the field, so
 * the next start builds a new one. The start and stop methods for these sounds are synchronized on
 * the service, and the flash blink runnable takes the same lock on the main looper. Starting the
 * ringtone also starts the flash blinking when it is configured, and stopping the ringtone stops
 * the flash. stop() ends every sound and releases the Bluetooth session.
 */
package org.fenvavia.ngn.services.impl;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.INgnSoundService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.BluetoothAudio;

/**
 * Call sounds: the ringtone of an incoming call (with the camera flash blinking while it rings when
 * flash notifications are on), the ringback tone of an outgoing one, the new-event
 * and connection-change signals and the DTMF keypad tones, plus the Bluetooth headset audio route.
 */
public class NgnSoundService extends NgnBaseService implements INgnSoundService {
	private static final String TAG = NgnSoundService.class.getCanonicalName();
	/**
	 * ToneGenerator volume, on its 0 to 100 scale relative to the stream's maximum.
	 */
	private static final int TONE_VOLUME = 80;
	private static final int SIGNAL_DURATION_MS = 200;
	/**
	 * Half period of the blink: the torch toggles every 500 ms, so one on-off cycle lasts one
	 * second.
	 */
	private static final long FLASH_BLINK_MS = 500;

	private Ringtone mRingTone;
	private Ringtone mNewEventTone;
	private ToneGenerator mRingBackToneGenerator;
	private ToneGenerator mDTMFToneGenerator;
	private ToneGenerator mSignalToneGenerator;
	/**
	 * Bound to the main looper, so the blink runs on the main thread whatever thread started the
	 * ringtone.
	 */
	private final Handler mFlashHandler = new Handler(Looper.getMainLooper());
	private String mFlashCameraId;
	/**
	 * Last torch state that was actually set; it stays unchanged when setTorchMode fails.
	 */
	private boolean mFlashOn;
	private final Runnable mFlashBlink = new Runnable() {
		@Override
		public void run() {
			// stopFlashing clears the camera id under this same lock. A blink that was already
			// running then sees null and stops rescheduling itself.
			synchronized (NgnSoundService.this) {
				if (mFlashCameraId != null) {
					setTorchMode(!mFlashOn);
					mFlashHandler.postDelayed(this, FLASH_BLINK_MS);
				}
			}
		}
	};

	public NgnSoundService() {
		super();
	}

	@Override
	public boolean start() {
		Log.d(TAG, "starting...");
		return true;
	}

	@Override
	public boolean stop() {
		Log.d(TAG, "stopping...");
		stopRingTone();
		stopRingBackTone();
		stopNewEvent();
		stopDTMF();
		stopConnectionChanged(false);
		stopBluetoothAudio();
		return true;
	}

	private static Context getContext() {
		return NgnApplication.getContext();
	}

	@Override
	public synchronized void startRingBackTone() {
		if (mRingBackToneGenerator == null) {
			mRingBackToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_VOLUME);
		}
		// No duration is given, so the tone plays until stopRingBackTone.
		mRingBackToneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
	}

	@Override
	public synchronized void stopRingBackTone() {
		if (mRingBackToneGenerator != null) {
			mRingBackToneGenerator.stopTone();
			mRingBackToneGenerator.release();
			mRingBackToneGenerator = null;
		}
	}

	/**
	 * Plays the device's ringtone over and over until stopped.
	 */
	@Override
	public synchronized void startRingTone() {
		// Runs before the ringtone lookup, so the flash blinks even when no ringtone is found.
		startFlashing();
		if (mRingTone == null) {
			mRingTone = RingtoneManager.getRingtone(getContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			if (mRingTone == null) {
				Log.w(TAG, "No ringtone");
				return;
			}
			// Ringtone.setLooping exists only from Android P (API 28).
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				mRingTone.setLooping(true);
			}
		}
		// A second call while the ringtone is ringing does not restart it.
		if (!mRingTone.isPlaying()) {
			mRingTone.play();
		}
	}

	@Override
	public synchronized void stopRingTone() {
		stopFlashing();
		if (mRingTone != null) {
			mRingTone.stop();
			mRingTone = null;
		}
	}

	private static CameraManager getCameraManager() {
		return (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
	}

	/**
	 * Blinks the camera flash, when flash notifications are on and the phone has a flash.
	 */
	private void startFlashing() {
		// The call returns early if the flash is already blinking, on API levels before M
		// (setTorchMode needs API 23), or when the setting is off.
		if (mFlashCameraId != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| !NgnEngine.getInstance().getConfigurationService().getBoolean(NgnConfigurationEntry.IVES_FLASHING, false)) {
			return;
		}
		try {
			final CameraManager cameras = getCameraManager();
			for (String cameraId : cameras.getCameraIdList()) {
				// The characteristic can be null, which counts as no flash. The first camera with
				// a flash is used.
				if (Boolean.TRUE.equals(cameras.getCameraCharacteristics(cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
					mFlashCameraId = cameraId;
					// mFlashOn is false on entry, so the first run turns the torch on.
					mFlashHandler.post(mFlashBlink);
					return;
				}
			}
		} catch (CameraAccessException e) {
			Log.e(TAG, "No camera flash: " + e.getMessage());
		}
	}

	private void stopFlashing() {
		if (mFlashCameraId != null) {
			mFlashHandler.removeCallbacks(mFlashBlink);
			// The torch is forced off before the id is cleared, because setTorchMode needs the id.
			setTorchMode(false);
			mFlashCameraId = null;
		}
	}

	/**
	 * This method is not synchronized itself. Its callers hold the service lock.
	 */
	private void setTorchMode(boolean on) {
		try {
			getCameraManager().setTorchMode(mFlashCameraId, on);
			mFlashOn = on;
		} catch (CameraAccessException e) {
			Log.e(TAG, "Camera flash not available: " + e.getMessage());
		}
	}

	@Override
	public synchronized void startNewEvent() {
		if (mNewEventTone == null) {
			mNewEventTone = RingtoneManager.getRingtone(getContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		if (mNewEventTone != null) {
			mNewEventTone.play();
		}
	}

	@Override
	public synchronized void stopNewEvent() {
		if (mNewEventTone != null) {
			mNewEventTone.stop();
			mNewEventTone = null;
		}
	}

	/**
	 * Sends the call audio to the Bluetooth headset, if one is there.
	 */
	@Override
	public void startBluetoothAudio() {
		BluetoothAudio.getSession().enable(true);
	}

	@Override
	public void stopBluetoothAudio() {
		if (BluetoothAudio.haveSession()) {
			BluetoothAudio.getSession().releaseSession();
		}
	}

	/**
	 * @param toneType a ToneGenerator DTMF tone: 0 to 9 for the digits, 10 for '*', 11 for '#'
	 */
	@Override
	public synchronized void startDTMF(int toneType) {
		if (mDTMFToneGenerator == null) {
			mDTMFToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, TONE_VOLUME);
		}
		// No duration is given, so the tone plays until stopDTMF.
		mDTMFToneGenerator.startTone(toneType);
	}

	@Override
	public synchronized void stopDTMF() {
		if (mDTMFToneGenerator != null) {
			mDTMFToneGenerator.stopTone();
			mDTMFToneGenerator.release();
			mDTMFToneGenerator = null;
		}
	}

	/**
	 * A short acknowledge signal when the connection comes up, a negative one when it is lost.
	 */
	@Override
	public synchronized void startConnectionChanged(boolean currentConnection) {
		if (mSignalToneGenerator == null) {
			mSignalToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, TONE_VOLUME);
		}
		// The tone stops by itself after 200 ms. For example, true plays the acknowledge tone and
		// false the negative one.
		mSignalToneGenerator.startTone(currentConnection ? ToneGenerator.TONE_PROP_ACK : ToneGenerator.TONE_PROP_NACK, SIGNAL_DURATION_MS);
	}

	@Override
	public synchronized void stopConnectionChanged(boolean lastConnection) {
		if (mSignalToneGenerator != null) {
			mSignalToneGenerator.stopTone();
			mSignalToneGenerator.release();
			mSignalToneGenerator = null;
		}
	}
}
