package org.fenvavia.ngn.events;

import android.os.Parcelable;

/**
 * Base of the events the engine broadcasts. Each event travels in its intent under EXTRA_EMBEDDED,
 * whatever its action.
 */
public abstract class NgnEventArgs implements Parcelable {
	public static final String EXTRA_EMBEDDED = "EXTRA_" + NgnEventArgs.class.getCanonicalName();

	protected NgnEventArgs() {
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
