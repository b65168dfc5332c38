/*
 * Reports a media plugin's state change and broadcasts it. broadcastEvent wraps the event in an
 * intent under EXTRA_EMBEDDED with ACTION_MEDIA_PLUGIN_EVENT and sends it through the application
 * context.
 */
package org.fenvavia.ngn.events;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigInteger;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.media.NgnMediaType;

/**
 * State of a media plugin (video producer or consumer), broadcast with ACTION_MEDIA_PLUGIN_EVENT.
 */
public class NgnMediaPluginEventArgs extends NgnEventArgs {
	public static final String ACTION_MEDIA_PLUGIN_EVENT = NgnMediaPluginEventArgs.class.getCanonicalName() + ".ACTION_MEDIA_PLUGIN_EVENT";

	/**
	 * The plugin id is a BigInteger, so it crosses the parcel as its decimal string.
	 */
	private final BigInteger mPluginId;
	private final NgnMediaType mMediaType;
	private final NgnMediaPluginEventTypes mEventType;

	public NgnMediaPluginEventArgs(BigInteger pluginId, NgnMediaType mediaType, NgnMediaPluginEventTypes eventType) {
		super();
		mPluginId = pluginId;
		mMediaType = mediaType;
		mEventType = eventType;
	}

	private NgnMediaPluginEventArgs(Parcel in) {
		super();
		// new BigInteger(String) parses base 10, matching toString() in writeToParcel. An id past
		// long's range, such as 12345678901234567890, comes back unchanged.
		mPluginId = new BigInteger(in.readString());
		mMediaType = NgnMediaType.valueOf(in.readString());
		mEventType = NgnMediaPluginEventTypes.valueOf(in.readString());
	}

	public static final Parcelable.Creator<NgnMediaPluginEventArgs> CREATOR = new Parcelable.Creator<NgnMediaPluginEventArgs>() {
		public NgnMediaPluginEventArgs createFromParcel(Parcel in) {
			return new NgnMediaPluginEventArgs(in);
		}

		public NgnMediaPluginEventArgs[] newArray(int size) {
			return new NgnMediaPluginEventArgs[size];
		}
	};

	/**
	 * A fresh intent is built on each call. Receivers of the action read the event back with
	 * getParcelableExtra(EXTRA_EMBEDDED); sendBroadcast returns before delivery happens.
	 */
	public static void broadcastEvent(NgnMediaPluginEventArgs args) {
		final Intent intent = new Intent(ACTION_MEDIA_PLUGIN_EVENT);
		intent.putExtra(EXTRA_EMBEDDED, args);
		NgnApplication.getContext().sendBroadcast(intent);
	}

	public NgnMediaPluginEventTypes getEventType() {
		return mEventType;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPluginId.toString());
		dest.writeString(mMediaType.name());
		dest.writeString(mEventType.name());
	}
}
