/*
 * Wraps a network connected or disconnected change for broadcast; only the event type crosses the
 * parcel, as its enum name.
 */
package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Network connection change, broadcast with ACTION_NETWORK_EVENT.
 */
public class NgnNetworkEventArgs extends NgnEventArgs {
	public static final String ACTION_NETWORK_EVENT = NgnNetworkEventArgs.class.getCanonicalName() + ".ACTION_NETWORK_EVENT";

	private final NgnNetworkEventTypes mEventType;

	public NgnNetworkEventArgs(NgnNetworkEventTypes eventType) {
		super();
		mEventType = eventType;
	}

	private NgnNetworkEventArgs(Parcel in) {
		super();
		// An unknown name makes valueOf throw IllegalArgumentException, so sender and receiver
		// need the same enum.
		mEventType = NgnNetworkEventTypes.valueOf(in.readString());
	}

	public static final Parcelable.Creator<NgnNetworkEventArgs> CREATOR = new Parcelable.Creator<NgnNetworkEventArgs>() {
		public NgnNetworkEventArgs createFromParcel(Parcel in) {
			return new NgnNetworkEventArgs(in);
		}

		public NgnNetworkEventArgs[] newArray(int size) {
			return new NgnNetworkEventArgs[size];
		}
	};

	public NgnNetworkEventTypes getEventType() {
		return mEventType;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The event type must be non-null, as name() is called on it.
		dest.writeString(mEventType.name());
	}
}
