/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): receives the stack's trace of the requests it sends. */
package org.fenvavia.tinyWRAP;

import android.util.Log;

public class DDebugCallback {
	private static final String TAG = DDebugCallback.class.getCanonicalName();

	public DDebugCallback() {
	}

	public int OnDebugInfo(String message) {
		Log.d(TAG, message);
		return 0;
	}

	public void delete() {
	}
}
