/*
 * Wraps an engine call session for audio, video and real-time text, and keeps a static registry of
 * calls keyed by engine session id. Calls enter the registry through createOutgoingSession or
 * takeIncomingSession and leave it through releaseSession, which also drops the creator's
 * reference. The static plugin manager callback attaches video to a call: it finds the call from
 * the plugin's session id, wraps the plugin as the call's producer or consumer, and detaches it
 * when the plugin is destroyed. Remote real-time text arrives through a per-call T140 callback and
 * goes out as a broadcast. The speaker, mute and volume controls act on the AudioManager from
 * NgnApplication, not on the engine session.
 */
package org.fenvavia.ngn.sip;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnMessagingEventArgs;
import org.fenvavia.ngn.events.NgnMessagingEventTypes;
import org.fenvavia.ngn.media.NgnCameraProducer;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.media.NgnProxyPlugin;
import org.fenvavia.ngn.media.NgnProxyVideoConsumer;
import org.fenvavia.ngn.media.NgnProxyVideoProducer;
import org.fenvavia.ngn.media.NgnProxyVideoProducerGL;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.ngn.utils.NgnDateTimeUtils;
import org.fenvavia.ngn.utils.NgnPredicate;
import org.fenvavia.tinyWRAP.CallSession;
import org.fenvavia.tinyWRAP.ProxyPluginMgr;
import org.fenvavia.tinyWRAP.ProxyPluginMgrCallback;
import org.fenvavia.tinyWRAP.ProxyVideoConsumer;
import org.fenvavia.tinyWRAP.ProxyVideoProducer;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.SipSession;
import org.fenvavia.tinyWRAP.T140Callback;
import org.fenvavia.tinyWRAP.tmedia_srtp_mode_t;
import org.fenvavia.tinyWRAP.tmedia_t140_data_type_t;
import org.fenvavia.tinyWRAP.twrap_media_direction_t;
import org.fenvavia.tinyWRAP.twrap_media_type_t;
import org.fenvavia.tinyWRAP.twrap_proxy_plugin_type_t;

/**
 * An audio/video/real-time-text call. The sessions are kept by id until released. When a call's
 * media start, the engine hands its video plugins to the plugin manager callback, which wraps them
 * in this call's video producer (camera) and consumer (remote video display). Real-time text from
 * the remote party is broadcast with ACTION_MESSAGING_EVENT and its T140 data type.
 */
public class NgnAVSession extends NgnInviteSession {
	private static final String TAG = NgnAVSession.class.getCanonicalName();

	/**
	 * Every access synchronizes on the map itself. Because it is a TreeMap, iteration runs in
	 * ascending id order, so getSession(predicate) and getCurrentAvId return the lowest matching
	 * id.
	 */
	private static final Map<Long, NgnAVSession> sSessions = new TreeMap<Long, NgnAVSession>();
	/**
	 * Must be declared before sPluginMgr: static fields initialize in textual order, and
	 * createInstance needs the callback to exist.
	 */
	private static final MyProxyPluginMgrCallback sPluginMgrCallback = new MyProxyPluginMgrCallback();
	private static final ProxyPluginMgr sPluginMgr = ProxyPluginMgr.createInstance(sPluginMgrCallback);

	private final CallSession mSession;
	private final MyT140Callback mT140Callback;
	private final INgnConfigurationService mConfigurationService;
	private Context mContext;
	/**
	 * The plugin manager callback writes this and the consumer below, both when a plugin attaches
	 * and when it detaches. Every method that uses them checks for null first.
	 */
	private volatile NgnProxyVideoProducer mVideoProducer;
	private volatile NgnProxyVideoConsumer mVideoConsumer;
	/**
	 * Set only after both the producer and the consumer have attached; see setVideoProducer and
	 * setVideoConsumer.
	 */
	private volatile boolean mConsumersAndProducersInitialzed;
	private twrap_media_direction_t mAudioDirection;
	private twrap_media_direction_t mVideoDirection;
	private twrap_media_direction_t mT140Direction;
	/**
	 * Starts from the auto-start-video setting and becomes the producer's pause state when it
	 * attaches.
	 */
	private boolean mSendingVideo;
	/**
	 * Records the last setHpMute call; isAudioHPActivated reads this field, not the stream.
	 */
	private boolean mHpMute;

	private NgnAVSession(CallSession session, NgnMediaType mediaType, InviteState callState) {
		super(mediaType, callState);
		mSession = session;
		mT140Callback = new MyT140Callback(this);
		// Keeping the callback in a field holds it for the session's lifetime, and delete() frees
		// it before the native session.
		mSession.setT140Callback(mT140Callback);
		mConfigurationService = NgnEngine.getInstance().getConfigurationService();
		mSendingVideo = mConfigurationService.getBoolean(NgnConfigurationEntry.GENERAL_AUTO_START_VIDEO, NgnConfigurationEntry.DEFAULT_GENERAL_AUTO_START_VIDEO);
		mAudioDirection = NgnMediaType.isAudioType(mediaType) ? twrap_media_direction_t.twrap_media_sendrecv : twrap_media_direction_t.twrap_media_none;
		// Uses isVideoType below. For example, VideoT140 gives a sendrecv video direction, while
		// Audio gives none.
		mVideoDirection = isVideoType(mediaType) ? twrap_media_direction_t.twrap_media_sendrecv : twrap_media_direction_t.twrap_media_none;
		mT140Direction = NgnMediaType.isT140Type(mediaType) ? twrap_media_direction_t.twrap_media_sendrecv : twrap_media_direction_t.twrap_media_none;
		// The registry put comes last because getId() delegates to getSession(), which needs
		// mSession to be assigned.
		synchronized (sSessions) {
			sSessions.put(getId(), this);
		}
	}

	/**
	 * A new call to place with makeCall(); it counts as in progress from now on.
	 */
	public static NgnAVSession createOutgoingSession(NgnSipStack sipStack, NgnMediaType mediaType) {
		// Starts as INPROGRESS, so isActive() is true before makeCall is even called.
		return new NgnAVSession(new CallSession(sipStack), mediaType, InviteState.INPROGRESS);
	}

	/**
	 * Wraps a call the remote party placed; the caller is the From of its INVITE.
	 */
	public static NgnAVSession takeIncomingSession(NgnSipStack sipStack, CallSession session, twrap_media_type_t mediaType, SipMessage sipMessage) {
		// An engine media type with no case in getMediaType becomes None.
		final NgnAVSession avSession = new NgnAVSession(session, getMediaType(mediaType), InviteState.INCOMING);
		if (sipMessage != null) {
			// "f" is the SIP compact form of the From header. If both it and P-Asserted-Identity
			// are missing, the remote URI becomes null. If sipMessage is null, the URI is not set
			// at all.
			String fromUri = sipMessage.getSipHeaderValue("f");
			if (fromUri == null) {
				fromUri = sipMessage.getSipHeaderValue("P-Asserted-Identity");
			}
			avSession.setRemotePartyUri(fromUri);
		}
		return avSession;
	}

	public static NgnAVSession getSession(long id) {
		synchronized (sSessions) {
			// Null for an id that was never registered or has already been released.
			return sSessions.get(id);
		}
	}

	/**
	 * The first session (the oldest) that the predicate accepts, null if none.
	 */
	public static NgnAVSession getSession(NgnPredicate<NgnAVSession> predicate) {
		// The predicate runs while the registry lock is held. Java locks are reentrant, so the
		// predicate can call the other static lookups.
		synchronized (sSessions) {
			for (NgnAVSession session : sSessions.values()) {
				if (predicate.apply(session)) {
					return session;
				}
			}
		}
		return null;
	}

	public static NgnAVSession getFirstActiveCallAndNot(final long id) {
		return getSession(new NgnPredicate<NgnAVSession>() {
			@Override
			public boolean apply(NgnAVSession session) {
				// For example, with call 5 INCALL and call 7 TERMINATED, passing 3 returns call 5
				// and passing 5 returns null.
				return session.getId() != id && session.isActive();
			}
		});
	}

	/**
	 * The id of the current call (the oldest session kept), -1 when there is none.
	 */
	public static long getCurrentAvId() {
		synchronized (sSessions) {
			return sSessions.isEmpty() ? -1 : sSessions.values().iterator().next().getId();
		}
	}

	public static int getSize() {
		synchronized (sSessions) {
			return sSessions.size();
		}
	}

	public static void releaseSession(NgnAVSession session) {
		if (session == null) {
			return;
		}
		synchronized (sSessions) {
			// The reference is dropped only if this call removed the entry. A second release of
			// the same session does nothing, so it cannot take away a reference that someone else
			// holds.
			if (sSessions.remove(session.getId()) == null) {
				return;
			}
		}
		// Called outside the lock, so if this frees the native session, that work does not block
		// registry lookups.
		session.decRef();
	}

	/**
	 * After a re-INVITE changed the media of the call.
	 */
	public static void handleMediaUpdate(long id, twrap_media_type_t newMediaType) {
		final NgnAVSession session = getSession(id);
		if (session != null) {
			Log.d(TAG, "Media of session " + id + " now " + newMediaType);
			// Only the media type changes. The directions and any attached video plugins stay as
			// they were, and an unmapped type becomes None.
			session.mMediaType = getMediaType(newMediaType);
		}
	}

	@Override
	protected SipSession getSession() {
		return mSession;
	}

	@Override
	public void delete() {
		// decRef reaches this when the last reference drops. The T140 callback wrapper is freed
		// before the engine session.
		mT140Callback.delete();
		super.delete();
	}

	/**
	 * Places the call. With "hide my number" set, the INVITE asks the network to withhold the
	 * caller's identity (Privacy: id); "once" is then cleared, so only this call is hidden.
	 */
	public boolean makeCall(String remoteUri) {
		setRemotePartyUri(remoteUri);
		final boolean hideOnce = mConfigurationService.getBoolean(NgnConfigurationEntry.IVES_HIDE_NUMBER_ONCE, false);
		if (hideOnce || mConfigurationService.getBoolean(NgnConfigurationEntry.IVES_HIDE_NUMBER_EVERYTIME, false)) {
			// The header is added before the INVITE is sent, so it goes out with this call.
			mSession.addHeader("Privacy", "id");
		}
		// The private getMediaType returns null for types such as Chat, FileTransfer or None.
		final boolean placed = mSession.call(remoteUri, getMediaType(mMediaType));
		// "Once" is cleared only when the call was actually placed, so a failed attempt keeps
		// hiding the number on the next try.
		if (placed && hideOnce) {
			mConfigurationService.putBoolean(NgnConfigurationEntry.IVES_HIDE_NUMBER_ONCE, false, true);
		}
		return placed;
	}

	public boolean acceptCall() {
		return mSession.accept();
	}

	public boolean hangUpCall() {
		return mSession.hangup();
	}

	public boolean holdCall() {
		return mSession.hold();
	}

	public boolean resumeCall() {
		return mSession.resume();
	}

	/**
	 * @param digit 0-9, 10 for '*', 11 for '#'
	 */
	public boolean sendDTMF(int digit) {
		return mSession.sendDTMF(digit);
	}

	public boolean sendT140Data(String text) {
		// The text is sent as UTF-8 bytes, so "é" goes as 2 bytes.
		return mSession.sendT140Data(tmedia_t140_data_type_t.tmedia_t140_data_type_utf8, text.getBytes(StandardCharsets.UTF_8));
	}

	public boolean sendT140Data(tmedia_t140_data_type_t dataType) {
		// Sends the data type with no payload bytes.
		return mSession.sendT140Data(dataType, null);
	}

	public void setContext(Context context) {
		// Stored for plugins that attach later, since setVideoProducer and setVideoConsumer pass
		// mContext on. Plugins that are already attached receive it now.
		mContext = context;
		if (mVideoProducer != null) {
			mVideoProducer.setContext(context);
		}
		if (mVideoConsumer != null) {
			mVideoConsumer.setContext(context);
		}
	}

	/** The listeners and signal level switches are set by the call screen and read by nothing. */
	public void setConsumerListener(INgnProducerAndConsumerListener listener) {
	}

	public void setProducerListener(INgnProducerAndConsumerListener listener) {
	}

	public void setRemoteSignalLevelEnabled(boolean enabled) {
	}

	public void setLocalSignalLevelEnabled(boolean enabled) {
	}

	/**
	 * True once the call's video producer and consumer exist, and for calls without video.
	 */
	public boolean isConsumersAndProducersInitialzed() {
		// For calls without video this is true whatever the flag says.
		return mConsumersAndProducersInitialzed || !isVideoType(mMediaType);
	}

	public boolean isSpeakerOn() {
		return NgnApplication.getAudioManager().isSpeakerphoneOn();
	}

	public void setSpeakerphoneOn(boolean speakerOn) {
		NgnApplication.getAudioManager().setSpeakerphoneOn(speakerOn);
	}

	public void toggleSpeakerphone() {
		setSpeakerphoneOn(!isSpeakerOn());
	}

	/**
	 * Mutes or unmutes the remote party's sound.
	 */
	public void setHpMute(boolean mute) {
		mHpMute = mute;
		// A flag of 0 changes the voice-call stream without showing the system volume panel.
		NgnApplication.getAudioManager().adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
				mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
	}

	public boolean isAudioHPActivated() {
		return !mHpMute;
	}

	public void setMicrophoneMute(boolean mute) {
		NgnApplication.getAudioManager().setMicrophoneMute(mute);
	}

	public boolean isMicrophoneMute() {
		return NgnApplication.getAudioManager().isMicrophoneMute();
	}

	/**
	 * Whether the media are protected (SRTP configured).
	 */
	public boolean isSecure() {
		final String srtpMode = mConfigurationService.getString(NgnConfigurationEntry.SECURITY_SRTP_MODE, NgnConfigurationEntry.DEFAULT_SECURITY_SRTP_MODE);
		// Compares the configured string with the name of the "none" mode, ignoring case. Any
		// other value counts as secure.
		return !srtpMode.equalsIgnoreCase(tmedia_srtp_mode_t.tmedia_srtp_mode_none.toString());
	}

	public boolean isSendingVideo() {
		return mSendingVideo;
	}

	/**
	 * Turns the camera on or off for the remote party.
	 */
	public void setSendingVideo(boolean sendingVideo) {
		mSendingVideo = sendingVideo;
		if (mVideoProducer != null) {
			// With no producer yet, the stored value is applied when one attaches.
			mVideoProducer.setOnPause(!sendingVideo);
		}
	}

	public boolean isFullScreen() {
		return mVideoConsumer != null && mVideoConsumer.isFullScreen();
	}

	public void toggleFullScreen() {
		if (mVideoConsumer != null) {
			mVideoConsumer.toggleFullScreen();
		}
	}

	public void toggleCamera() {
		if (mVideoProducer != null) {
			mVideoProducer.toggleCamera();
		}
	}

	public void pushBlankPacket() {
		if (mVideoProducer != null) {
			mVideoProducer.pushBlankPacket();
		}
	}

	public void setPreviewPos(int x, int y) {
		if (mVideoProducer != null) {
			mVideoProducer.setPreviewPos(x, y);
		}
	}

	public View startVideoProducerPreview() {
		// Both previews use mContext, so setContext should come first.
		return mVideoProducer == null ? null : mVideoProducer.startPreview(mContext);
	}

	public View startVideoConsumerPreview() {
		return mVideoConsumer == null ? null : mVideoConsumer.startPreview(mContext);
	}

	/**
	 * The device turned: the camera's picture and the remote video follow.
	 *
	 * @param camRotation the device rotation (0, 90, 180 or 270)
	 * @param screenOrientation 0 in landscape, 90 in portrait
	 * @param terminalOrientation the display rotation
	 */
	public void moveCamRotation(int camRotation, int screenOrientation, int terminalOrientation, boolean isTablet) {
		Log.d(TAG, "moveCamRotation(" + camRotation + "," + screenOrientation + "," + terminalOrientation + "," + isTablet + ")");
		// Producer rotation is applied only when the device reports at least one camera. Note the
		// argument order of setScreenRotation: terminal, camera, then screen rotation.
		if (mVideoProducer != null && NgnCameraProducer.getNumberOfCameras() > 0) {
			mVideoProducer.setTerminalRotation(terminalOrientation);
			mVideoProducer.setScreenRotation(terminalOrientation, camRotation, screenOrientation);
		}
		if (mVideoConsumer != null) {
			mVideoConsumer.setTerminalRotation(terminalOrientation);
			mVideoConsumer.setScreenRotation(camRotation);
		}
	}

	public void takeRemotePicture(String name) {
		if (mVideoConsumer != null) {
			mVideoConsumer.takePicture(name);
		}
	}

	/**
	 * The volume keys set the call's volume.
	 *
	 * @return true when handled
	 */
	public boolean onVolumeChanged(boolean down) {
		// Returns false for calls without audio, so the caller can handle the key itself.
		if (!NgnMediaType.isAudioType(mMediaType)) {
			return false;
		}
		// FLAG_SHOW_UI shows the system volume panel while the voice-call stream is raised or
		// lowered.
		NgnApplication.getAudioManager().adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
				down ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		return true;
	}

	public twrap_media_direction_t getAudioDirection() {
		// The direction getters and setters only store values; nothing in this class sends them to
		// the engine.
		return mAudioDirection;
	}

	public void setAudioDirection(twrap_media_direction_t direction) {
		mAudioDirection = direction;
	}

	public twrap_media_direction_t getVideoDirection() {
		return mVideoDirection;
	}

	public void setVideoDirection(twrap_media_direction_t direction) {
		mVideoDirection = direction;
	}

	public twrap_media_direction_t getT140Direction() {
		return mT140Direction;
	}

	public void setT140Direction(twrap_media_direction_t direction) {
		mT140Direction = direction;
	}

	private void setVideoProducer(NgnProxyVideoProducer producer) {
		producer.setContext(mContext);
		// The new producer starts paused when sending video is off, following the last
		// setSendingVideo call or the configured default.
		producer.setOnPause(!mSendingVideo);
		mVideoProducer = producer;
		// Whichever half attaches second sets the flag to true. For example, consumer first gives
		// false, and then the producer gives true.
		mConsumersAndProducersInitialzed = mVideoConsumer != null;
	}

	private void setVideoConsumer(NgnProxyVideoConsumer consumer) {
		consumer.setContext(mContext);
		mVideoConsumer = consumer;
		mConsumersAndProducersInitialzed = mVideoProducer != null;
	}

	/**
	 * Real-time text from the remote party, broadcast to the call screen.
	 */
	private void onT140Data(tmedia_t140_data_type_t dataType, byte[] data) {
		final Intent intent = new Intent(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT);
		intent.putExtra(NgnMessagingEventArgs.EXTRA_EMBEDDED, new NgnMessagingEventArgs(getId(),
				NgnMessagingEventTypes.INCOMING, dataType.toString(), data, "text/t140"));
		// The numeric engine value of the data type travels as a separate extra.
		intent.putExtra(NgnMessagingEventArgs.EXTRA_T140_DATA_TYPE, dataType.swigValue());
		intent.putExtra(NgnMessagingEventArgs.EXTRA_REMOTE_PARTY, getRemotePartyUri());
		intent.putExtra(NgnMessagingEventArgs.EXTRA_DATE, NgnDateTimeUtils.now());
		NgnApplication.getContext().sendBroadcast(intent);
	}

	public static boolean isVideoType(NgnMediaType mediaType) {
		// Any type that includes video counts, with or without audio or text.
		return mediaType == NgnMediaType.Video || mediaType == NgnMediaType.AudioVideo
				|| mediaType == NgnMediaType.VideoT140 || mediaType == NgnMediaType.AudioVideoT140;
	}

	static NgnMediaType getMediaType(twrap_media_type_t mediaType) {
		switch (mediaType) {
			case twrap_media_audio:
				return NgnMediaType.Audio;
			case twrap_media_video:
				return NgnMediaType.Video;
			case twrap_media_audiovideo:
			// Two engine constants map to AudioVideo. The reverse mapping always gives
			// twrap_media_audiovideo, so twrap_media_audio_video does not round-trip.
			case twrap_media_audio_video:
				return NgnMediaType.AudioVideo;
			case twrap_media_t140:
				return NgnMediaType.T140;
			case twrap_media_audio_t140:
				return NgnMediaType.AudioT140;
			case twrap_media_video_t140:
				return NgnMediaType.VideoT140;
			case twrap_media_audio_video_t140:
				return NgnMediaType.AudioVideoT140;
			default:
				// Any engine type not listed here gives None.
				return NgnMediaType.None;
		}
	}

	private static twrap_media_type_t getMediaType(NgnMediaType mediaType) {
		switch (mediaType) {
			case Audio:
				return twrap_media_type_t.twrap_media_audio;
			case Video:
				return twrap_media_type_t.twrap_media_video;
			case AudioVideo:
				return twrap_media_type_t.twrap_media_audiovideo;
			case T140:
				return twrap_media_type_t.twrap_media_t140;
			case AudioT140:
				return twrap_media_type_t.twrap_media_audio_t140;
			case VideoT140:
				return twrap_media_type_t.twrap_media_video_t140;
			case AudioVideoT140:
				return twrap_media_type_t.twrap_media_audio_video_t140;
			default:
				// None, Chat and FileTransfer have no engine call type and map to null.
				return null;
		}
	}

	static class MyT140Callback extends T140Callback {
		private final NgnAVSession mAVSession;

		MyT140Callback(NgnAVSession avSession) {
			super();
			mAVSession = avSession;
		}

		@Override
		public int onData(tmedia_t140_data_type_t dataType, byte[] data) {
			mAVSession.onT140Data(dataType, data);
			return 0;
		}
	}

	/**
	 * Wraps the engine's video plugins for the call they belong to.
	 */
	static class MyProxyPluginMgrCallback extends ProxyPluginMgrCallback {
		@Override
		public int OnPluginCreated(BigInteger id, twrap_proxy_plugin_type_t type) {
			Log.d(TAG, "OnPluginCreated(" + id + "," + type + ")");
			switch (type) {
				case twrap_proxy_plugin_video_producer: {
					final ProxyVideoProducer producer = sPluginMgr.findVideoProducer(id);
					final NgnAVSession avSession = producer == null ? null : getSession(producer.getSessionId());
					if (avSession == null) {
						Log.e(TAG, "No call for video producer " + id);
						return -1;
					}
					// The producer is wrapped in the GL variant; the consumer's wrapper comes from
					// createInstance.
					avSession.setVideoProducer(new NgnProxyVideoProducerGL(id, producer));
					break;
				}
				case twrap_proxy_plugin_video_consumer: {
					final ProxyVideoConsumer consumer = sPluginMgr.findVideoConsumer(id);
					final NgnAVSession avSession = consumer == null ? null : getSession(consumer.getSessionId());
					if (avSession == null) {
						Log.e(TAG, "No call for video consumer " + id);
						return -1;
					}
					avSession.setVideoConsumer(NgnProxyVideoConsumer.createInstance(id, consumer));
					break;
				}
				default:
					break;
			}
			return 0;
		}

		@Override
		public int OnPluginDestroyed(BigInteger id, twrap_proxy_plugin_type_t type) {
			Log.d(TAG, "OnPluginDestroyed(" + id + "," + type + ")");
			// A plugin id does not say which call owns it, so every call is scanned under the
			// lock. The plugin is invalidated before its reference is cleared.
			synchronized (sSessions) {
				for (NgnAVSession avSession : sSessions.values()) {
					if (isPlugin(avSession.mVideoProducer, id)) {
						avSession.mVideoProducer.invalidate();
						avSession.mVideoProducer = null;
					}
					if (isPlugin(avSession.mVideoConsumer, id)) {
						avSession.mVideoConsumer.invalidate();
						avSession.mVideoConsumer = null;
					}
				}
			}
			return 0;
		}

		private static boolean isPlugin(NgnProxyPlugin plugin, BigInteger id) {
			// The BigInteger ids are compared by value with equals.
			return plugin != null && plugin.getId().equals(id);
		}
	}
}
