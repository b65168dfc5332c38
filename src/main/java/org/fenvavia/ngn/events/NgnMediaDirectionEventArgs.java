/*
 * Carries the media directions of one call session as a Parcelable, written by writeToParcel and
 * rebuilt through CREATOR in the same field order.
 */
package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

import org.fenvavia.ngn.media.NgnMediaType;

/**
 * Media directions of a call, broadcast with ACTION_MEDIA_DIRECTION_EVENT. The local and remote
 * media are NgnMediaType names run together (for example "AudioVideo").
 */
public class NgnMediaDirectionEventArgs extends NgnEventArgs {
	/**
	 * Receivers match this action, then take the event from the intent's EXTRA_EMBEDDED extra.
	 */
	public static final String ACTION_MEDIA_DIRECTION_EVENT = NgnMediaDirectionEventArgs.class.getCanonicalName() + ".ACTION_MEDIA_DIRECTION_EVENT";

	private final long mSessionId;
	private final NgnMediaDirectionEventTypes mEventType;
	private final NgnMediaType mMediaType;
	/**
	 * Local and remote media are kept as the strings given, not parsed;
	 * NgnMediaType.String2NgnMediaType turns one name back into a type, with unknown text giving
	 * None.
	 */
	private final String mLocalMedia;
	private final String mRemoteMedia;

	public NgnMediaDirectionEventArgs(long sessionId, NgnMediaDirectionEventTypes eventType, NgnMediaType mediaType, String localMedia, String remoteMedia) {
		super();
		mSessionId = sessionId;
		mEventType = eventType;
		mMediaType = mediaType;
		mLocalMedia = localMedia;
		mRemoteMedia = remoteMedia;
	}

	/**
	 * Field order mirrors writeToParcel: session id, event type name, media type name, local
	 * media, remote media. An unknown enum name makes valueOf throw.
	 */
	private NgnMediaDirectionEventArgs(Parcel in) {
		super();
		mSessionId = in.readLong();
		mEventType = NgnMediaDirectionEventTypes.valueOf(in.readString());
		mMediaType = NgnMediaType.valueOf(in.readString());
		mLocalMedia = in.readString();
		mRemoteMedia = in.readString();
	}

	public static final Parcelable.Creator<NgnMediaDirectionEventArgs> CREATOR = new Parcelable.Creator<NgnMediaDirectionEventArgs>() {
		public NgnMediaDirectionEventArgs createFromParcel(Parcel in) {
			return new NgnMediaDirectionEventArgs(in);
		}

		public NgnMediaDirectionEventArgs[] newArray(int size) {
			return new NgnMediaDirectionEventArgs[size];
		}
	};

	public String getLocalMedia() {
		return mLocalMedia;
	}

	public String getRemoteMedia() {
		return mRemoteMedia;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Event and media types must be non-null here; either media string may be null and reads
		// back as null.
		dest.writeLong(mSessionId);
		dest.writeString(mEventType.name());
		dest.writeString(mMediaType.name());
		dest.writeString(mLocalMedia);
		dest.writeString(mRemoteMedia);
	}
}
