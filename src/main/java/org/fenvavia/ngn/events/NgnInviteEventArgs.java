/*
 * Carries one call event as a Parcelable. The engine side builds it with the public constructor,
 * and the receiver rebuilds it through CREATOR from the parcel that writeToParcel filled.
 */
package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

import org.fenvavia.ngn.media.NgnMediaType;

/**
 * Call (INVITE) event, broadcast with ACTION_INVITE_EVENT.
 */
public class NgnInviteEventArgs extends NgnEventArgs {
	public static final String ACTION_INVITE_EVENT = NgnInviteEventArgs.class.getCanonicalName() + ".ACTION_INVITE_EVENT";

	private final long mSessionId;
	private final NgnInviteEventTypes mEventType;
	private final NgnMediaType mMediaType;
	private final String mPhrase;

	public NgnInviteEventArgs(long sessionId, NgnInviteEventTypes eventType, NgnMediaType mediaType, String phrase) {
		super();
		mSessionId = sessionId;
		mEventType = eventType;
		mMediaType = mediaType;
		mPhrase = phrase;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. The enums travel as their
	 * names, so valueOf throws IllegalArgumentException on a name this build lacks.
	 */
	private NgnInviteEventArgs(Parcel in) {
		super();
		mSessionId = in.readLong();
		mEventType = NgnInviteEventTypes.valueOf(in.readString());
		mMediaType = NgnMediaType.valueOf(in.readString());
		mPhrase = in.readString();
	}

	public static final Parcelable.Creator<NgnInviteEventArgs> CREATOR = new Parcelable.Creator<NgnInviteEventArgs>() {
		public NgnInviteEventArgs createFromParcel(Parcel in) {
			return new NgnInviteEventArgs(in);
		}

		public NgnInviteEventArgs[] newArray(int size) {
			return new NgnInviteEventArgs[size];
		}
	};

	public long getSessionId() {
		return mSessionId;
	}

	public NgnInviteEventTypes getEventType() {
		return mEventType;
	}

	public NgnMediaType getMediaType() {
		return mMediaType;
	}

	public String getPhrase() {
		return mPhrase;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The event and media types must be non-null, since name() is called on them; a null
		// phrase is written and read back as null.
		dest.writeLong(mSessionId);
		dest.writeString(mEventType.name());
		dest.writeString(mMediaType.name());
		dest.writeString(mPhrase);
	}
}
