package org.fenvavia.ngn;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.BufferedReader;
import java.io.FileReader;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.impl.NgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.tinyWRAP.tdav_codec_id_t;
import org.json.JSONArray;

/**
 * Application base: keeps the application for static access, answers device questions, and follows
 * the process lifecycle (created, started, resumed, paused, stopped) for its subclass.
 */
public class NgnApplication extends Application implements LifecycleObserver {
	private static final String TAG = NgnApplication.class.getCanonicalName();

	private static NgnApplication sInstance;
	private static PackageInfo sPackageInfo;

	public NgnApplication() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate()");
		sInstance = this;
		try {
			sPackageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "No package info: " + e.getMessage());
		}
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
	public void created() {
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void started() {
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
	public void resumed() {
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
	public void paused() {
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	public void stopped() {
	}

	public static NgnApplication getInstance() {
		return sInstance;
	}

	public static Context getContext() {
		return sInstance;
	}

	public static int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static Display getDefaultDisplay() {
		return ((WindowManager) sInstance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	public static AudioManager getAudioManager() {
		return (AudioManager) sInstance.getSystemService(Context.AUDIO_SERVICE);
	}

	public static ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static KeyguardManager getKeyguardManager() {
		return (KeyguardManager) sInstance.getSystemService(Context.KEYGUARD_SERVICE);
	}

	/**
	 * Null on devices without sensors.
	 */
	public static SensorManager getSensorManager() {
		return (SensorManager) sInstance.getSystemService(Context.SENSOR_SERVICE);
	}

	public static String getVersionName() {
		return sPackageInfo == null ? "" : sPackageInfo.versionName;
	}

	public static int getVersionCode() {
		return sPackageInfo == null ? 0 : sPackageInfo.versionCode;
	}

	/**
	 * When the package was last installed or updated, in milliseconds since the epoch.
	 */
	public static long getLastUpdateTime() {
		return sPackageInfo == null ? 0 : sPackageInfo.lastUpdateTime;
	}

	/**
	 * An ARMv7 processor without the NEON extension.
	 */
	public static boolean isARMv7WithoutNeon() {
		if (!"armeabi-v7a".equals(Build.SUPPORTED_ABIS[0])) {
			return false;
		}
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("Features") && line.contains("neon")) {
					return false;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot read the CPU features: " + e.getMessage());
		}
		return true;
	}

	public static boolean isArchos() {
		return Build.MANUFACTURER.toLowerCase().contains("archos");
	}

	public static boolean isGlEs2Supported() {
		final ActivityManager activityManager = (ActivityManager) sInstance.getSystemService(Context.ACTIVITY_SERVICE);
		return activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
	}

	/**
	 * MediaCodec video with surface input needs Android 4.3 (API 18).
	 */
	public static boolean isMediaCodec18Supported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	/**
	 * True when this device model is in the list of models whose front camera is mounted upside
	 * down (a JSON array of model names kept in the configuration).
	 */
	public static boolean isCameraRotated180() {
		final INgnConfigurationService configurationService = new NgnConfigurationService();
		try {
			final JSONArray models = new JSONArray(configurationService.getString(NgnConfigurationEntry.IVES_CAMERA_ROTATED_LIST, "[]"));
			for (int i = 0; i < models.length(); i++) {
				if (Build.MODEL.equalsIgnoreCase(models.optString(i))) {
					return true;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Invalid rotated camera list: " + e.getMessage());
		}
		return false;
	}

	/**
	 * The codecs to offer: the LAN set on Wi-Fi or Ethernet, the mobile set otherwise, each as
	 * configured; an ARMv7 processor without NEON is spared the software video encoders.
	 */
	public static int getCodecFromNetAndCpu() {
		final INgnConfigurationService configurationService = new NgnConfigurationService();
		final NetworkInfo networkInfo = getConnectivityManager().getActiveNetworkInfo();
		int codecs;
		if (networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)) {
			codecs = configurationService.getInt(NgnConfigurationEntry.MEDIA_LAN_CODECS, NgnConfigurationEntry.DEFAULT_MEDIA_LAN_CODECS);
		} else {
			codecs = configurationService.getInt(NgnConfigurationEntry.MEDIA_GSM_CODECS, NgnConfigurationEntry.DEFAULT_MEDIA_GSM_CODECS);
		}
		if (isARMv7WithoutNeon()) {
			codecs &= ~(tdav_codec_id_t.tdav_codec_id_h264_bp.swigValue() | tdav_codec_id_t.tdav_codec_id_vp8.swigValue());
		}
		return codecs;
	}

	/**
	 * Called after each REGISTER, before calls can be made. The media defaults stay those the stack
	 * was started with.
	 */
	public static boolean prepareStack4Call() {
		Log.d(TAG, "prepareStack4Call()");
		return true;
	}
}
