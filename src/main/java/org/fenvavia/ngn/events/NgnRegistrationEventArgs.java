/*
 * Carries a registration result (session id, event type, SIP code, phrase) as a Parcelable; the
 * getters expose all of it but the session id.
 */
package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Registration event, broadcast with the action "org.fenvavia.ngn.events.ACTION_REGISTRATION_CHANGED".
 */
public class NgnRegistrationEventArgs extends NgnEventArgs {
	private final long mSessionId;
	private final NgnRegistrationEventTypes mEventType;
	private final short mSipCode;
	private final String mPhrase;

	public NgnRegistrationEventArgs(long sessionId, NgnRegistrationEventTypes eventType, short sipCode, String phrase) {
		super();
		mSessionId = sessionId;
		mEventType = eventType;
		mSipCode = sipCode;
		mPhrase = phrase;
	}

	/**
	 * Reads in writeToParcel's order. The short code was written as an int, so a 401 cast back
	 * stays 401; an unknown event name makes valueOf throw.
	 */
	private NgnRegistrationEventArgs(Parcel in) {
		super();
		mSessionId = in.readLong();
		mEventType = NgnRegistrationEventTypes.valueOf(in.readString());
		mSipCode = (short) in.readInt();
		mPhrase = in.readString();
	}

	public static final Parcelable.Creator<NgnRegistrationEventArgs> CREATOR = new Parcelable.Creator<NgnRegistrationEventArgs>() {
		public NgnRegistrationEventArgs createFromParcel(Parcel in) {
			return new NgnRegistrationEventArgs(in);
		}

		public NgnRegistrationEventArgs[] newArray(int size) {
			return new NgnRegistrationEventArgs[size];
		}
	};

	public NgnRegistrationEventTypes getEventType() {
		return mEventType;
	}

	public short getSipCode() {
		return mSipCode;
	}

	public String getPhrase() {
		return mPhrase;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The event type must be non-null here; a null phrase is written and read back as null.
		dest.writeLong(mSessionId);
		dest.writeString(mEventType.name());
		dest.writeInt(mSipCode);
		dest.writeString(mPhrase);
	}
}
