/* Stand-in for the Crashlytics crash reporter (old Fabric SDK, served by no registry): what it would report is written to the device log instead. */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	private static final String TAG = Crashlytics.class.getCanonicalName();

	/** A line for the next crash report. */
	public static void log(String msg) {
		Log.i(TAG, msg);
	}

	/** A caught exception, reported as non-fatal. */
	public static void logException(Throwable throwable) {
		Log.e(TAG, "Non-fatal exception", throwable);
	}
}
