/*
 * Carries a presence publication result (session id, event type, SIP status code, reason phrase)
 * as a Parcelable, written by writeToParcel and rebuilt through CREATOR in the same order.
 */
package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Presence publication event, broadcast with ACTION_PUBLICATION_EVENT.
 */
public class NgnPublicationEventArgs extends NgnEventArgs {
	public static final String ACTION_PUBLICATION_EVENT = NgnPublicationEventArgs.class.getCanonicalName() + ".ACTION_PUBLICATION_EVENT";

	private final long mSessionId;
	private final NgnPublicationEventTypes mEventType;
	/**
	 * The SIP status code is held as a short; three-digit codes such as 200 or 404 fit.
	 */
	private final short mSipCode;
	private final String mPhrase;

	public NgnPublicationEventArgs(long sessionId, NgnPublicationEventTypes eventType, short sipCode, String phrase) {
		super();
		mSessionId = sessionId;
		mEventType = eventType;
		mSipCode = sipCode;
		mPhrase = phrase;
	}

	private NgnPublicationEventArgs(Parcel in) {
		super();
		mSessionId = in.readLong();
		mEventType = NgnPublicationEventTypes.valueOf(in.readString());
		// The code crosses the parcel as an int. Casting it back to short is lossless because
		// writeInt received a widened short, so 487 stays 487.
		mSipCode = (short) in.readInt();
		mPhrase = in.readString();
	}

	public static final Parcelable.Creator<NgnPublicationEventArgs> CREATOR = new Parcelable.Creator<NgnPublicationEventArgs>() {
		public NgnPublicationEventArgs createFromParcel(Parcel in) {
			return new NgnPublicationEventArgs(in);
		}

		public NgnPublicationEventArgs[] newArray(int size) {
			return new NgnPublicationEventArgs[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mSessionId);
		dest.writeString(mEventType.name());
		dest.writeInt(mSipCode);
		dest.writeString(mPhrase);
	}
}
