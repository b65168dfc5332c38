/*
 * Carries a subscription event (status, optional NOTIFY body and event package) as a Parcelable.
 * writeToParcel and the Parcel constructor share one field order, from session id through event
 * package.
 */
package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

import org.fenvavia.ngn.sip.NgnSubscriptionSession;

/**
 * Subscription event, broadcast with ACTION_SUBSCRIBTION_EVENT. Content and content type come with
 * INCOMING_NOTIFY only.
 */
public class NgnSubscriptionEventArgs extends NgnEventArgs {
	public static final String ACTION_SUBSCRIBTION_EVENT = NgnSubscriptionEventArgs.class.getCanonicalName() + ".ACTION_SUBSCRIBTION_EVENT";

	private final long mSessionId;
	private final NgnSubscriptionEventTypes mEventType;
	private final short mSipCode;
	private final String mPhrase;
	/**
	 * NOTIFY body bytes, held as the array passed in; a null array survives the parcel as null.
	 */
	private final byte[] mContent;
	private final String mContentType;
	/**
	 * The subscription's event package, parcelled by its enum name.
	 */
	private final NgnSubscriptionSession.EventPackageType mEventPackage;

	public NgnSubscriptionEventArgs(long sessionId, NgnSubscriptionEventTypes eventType, short sipCode, String phrase, byte[] content,
			String contentType, NgnSubscriptionSession.EventPackageType eventPackage) {
		super();
		mSessionId = sessionId;
		mEventType = eventType;
		mSipCode = sipCode;
		mPhrase = phrase;
		mContent = content;
		mContentType = contentType;
		mEventPackage = eventPackage;
	}

	/**
	 * Each read follows writeToParcel's order. The short code comes back from an int, and a name
	 * unknown to either enum makes valueOf throw.
	 */
	private NgnSubscriptionEventArgs(Parcel in) {
		super();
		mSessionId = in.readLong();
		mEventType = NgnSubscriptionEventTypes.valueOf(in.readString());
		mSipCode = (short) in.readInt();
		mPhrase = in.readString();
		mContent = in.createByteArray();
		mContentType = in.readString();
		mEventPackage = NgnSubscriptionSession.EventPackageType.valueOf(in.readString());
	}

	public static final Parcelable.Creator<NgnSubscriptionEventArgs> CREATOR = new Parcelable.Creator<NgnSubscriptionEventArgs>() {
		public NgnSubscriptionEventArgs createFromParcel(Parcel in) {
			return new NgnSubscriptionEventArgs(in);
		}

		public NgnSubscriptionEventArgs[] newArray(int size) {
			return new NgnSubscriptionEventArgs[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Event type and event package must be non-null, as name() is called on both; phrase,
		// content and content type may be null.
		dest.writeLong(mSessionId);
		dest.writeString(mEventType.name());
		dest.writeInt(mSipCode);
		dest.writeString(mPhrase);
		dest.writeByteArray(mContent);
		dest.writeString(mContentType);
		dest.writeString(mEventPackage.name());
	}
}
