/*
 * Carries a message event as a Parcelable inside an intent. Session id, type, phrase, payload and
 * content type travel in the parcel, written and read in one order. The remote party, date and
 * T140 type sit beside it as plain intent extras, read straight from the intent.
 */
package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Message event (SIP MESSAGE result or incoming content, real-time text), broadcast with
 * ACTION_MESSAGING_EVENT. The sender adds the remote party, the date and, for real-time text, the
 * T140 data type as extras of their own.
 */
public class NgnMessagingEventArgs extends NgnEventArgs {
	public static final String ACTION_MESSAGING_EVENT = NgnMessagingEventArgs.class.getCanonicalName() + ".ACTION_MESSAGING_EVENT";

	/**
	 * These are intent extra keys, not parcel fields: writeToParcel never writes them.
	 */
	public static final String EXTRA_REMOTE_PARTY = "from";
	public static final String EXTRA_DATE = "date";
	public static final String EXTRA_T140_DATA_TYPE = "t140DataType";

	private final long mSessionId;
	private final NgnMessagingEventTypes mEventType;
	private final String mPhrase;
	/**
	 * Raw message bytes, held and returned as the very array given, so later changes to it show
	 * through getPayload; after a parcel round trip the array is a new one.
	 */
	private final byte[] mPayload;
	private final String mContentType;

	public NgnMessagingEventArgs(long sessionId, NgnMessagingEventTypes eventType, String phrase, byte[] payload, String contentType) {
		super();
		mSessionId = sessionId;
		mEventType = eventType;
		mPhrase = phrase;
		mPayload = payload;
		mContentType = contentType;
	}

	/**
	 * The order mirrors writeToParcel. createByteArray gives null for a null payload, otherwise a
	 * new array of the written length.
	 */
	private NgnMessagingEventArgs(Parcel in) {
		super();
		mSessionId = in.readLong();
		mEventType = NgnMessagingEventTypes.valueOf(in.readString());
		mPhrase = in.readString();
		mPayload = in.createByteArray();
		mContentType = in.readString();
	}

	public static final Parcelable.Creator<NgnMessagingEventArgs> CREATOR = new Parcelable.Creator<NgnMessagingEventArgs>() {
		public NgnMessagingEventArgs createFromParcel(Parcel in) {
			return new NgnMessagingEventArgs(in);
		}

		public NgnMessagingEventArgs[] newArray(int size) {
			return new NgnMessagingEventArgs[size];
		}
	};

	public NgnMessagingEventTypes getEventType() {
		return mEventType;
	}

	public byte[] getPayload() {
		return mPayload;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mSessionId);
		dest.writeString(mEventType.name());
		dest.writeString(mPhrase);
		dest.writeByteArray(mPayload);
		dest.writeString(mContentType);
	}
}
