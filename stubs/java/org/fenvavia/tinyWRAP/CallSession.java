/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): an audio/video/real-time-text call. While connected, its video runs through a ProxyVideoProducer and a ProxyVideoConsumer handed to the application by ProxyPluginMgr; what it sends reaches FarEnd. */
package org.fenvavia.tinyWRAP;

public class CallSession extends InviteSession {
	// Calls send and receive CIF video at 15 frames a second.
	static final int VIDEO_WIDTH = 352, VIDEO_HEIGHT = 288, VIDEO_FPS = 15;
	private static final String DTMF_DIGITS = "0123456789*#";

	private T140Callback mT140Callback;
	private ProxyVideoProducer mVideoProducer;
	private ProxyVideoConsumer mVideoConsumer;

	public CallSession(SipStack stack) {
		super(stack);
	}

	/** Calls the URI with the given media (not msrp): 900 connecting, then tsip_ao_request 180 while it rings there, then 901 when the far end answers. */
	public boolean call(String remoteUri, twrap_media_type_t media) {
		if (!mStack.isStarted() || mState != NEW || remoteUri == null || media == null
				|| media == twrap_media_type_t.twrap_media_msrp) {
			return false;
		}
		mOutgoing = true;
		mRemoteUri = remoteUri;
		mMediaType = media;
		mState = CALLING;
		mStack.mCalls.add(this);
		mStack.debug("INVITE " + remoteUri + " (" + media + ")");
		FarEnd.called(remoteUri, mHeaders);
		mStack.post(0, () -> {
			if (mState == CALLING) {
				dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connecting, "Dialog connecting", null);
			}
		});
		mStack.post(SipStack.ROUND_TRIP_MS, () -> {
			if (mState != CALLING) {
				return;
			}
			mState = RINGING;
			mStack.callback().OnInviteEvent(new InviteEvent(tsip_invite_event_type_t.tsip_ao_request, 180, "Ringing", this,
					null, SipMessage.response(180, tsip_request_type_t.tsip_INVITE, from(), mRemoteUri), mMediaType));
			if (FarEnd.isAutoAnswer()) {
				remoteAnswer(FarEnd.AUTO_ANSWER_MS);
			}
		});
		return true;
	}

	/** Puts the call on hold (re-INVITE): tsip_m_local_hold_ok. */
	public boolean hold() {
		return holdOrResume(tsip_invite_event_type_t.tsip_m_local_hold_ok);
	}

	/** Takes the call off hold (re-INVITE): tsip_m_local_resume_ok. */
	public boolean resume() {
		return holdOrResume(tsip_invite_event_type_t.tsip_m_local_resume_ok);
	}

	private boolean holdOrResume(tsip_invite_event_type_t answer) {
		if (mState != CONNECTED) {
			return false;
		}
		mStack.debug("re-INVITE " + mRemoteUri + " (" + answer + ")");
		mStack.post(SipStack.ROUND_TRIP_MS, () -> {
			if (mState == CONNECTED) {
				mStack.callback().OnInviteEvent(new InviteEvent(answer, 200, "OK", this, null,
						SipMessage.response(200, tsip_request_type_t.tsip_INVITE, from(), mRemoteUri), mMediaType));
			}
		});
		return true;
	}

	/** Sends a DTMF digit: 0-9, 10 for '*', 11 for '#'. */
	public boolean sendDTMF(int digit) {
		if (mState != CONNECTED || !mMediaType.has(twrap_media_type_t.twrap_media_audio) || digit < 0
				|| digit >= DTMF_DIGITS.length()) {
			return false;
		}
		FarEnd.dtmfReceived(DTMF_DIGITS.charAt(digit));
		return true;
	}

	/** Sends real-time text: UTF-8 bytes with tmedia_t140_data_type_utf8, or a command (data may be null). */
	public boolean sendT140Data(tmedia_t140_data_type_t type, byte[] data) {
		if (mState != CONNECTED || !mMediaType.has(twrap_media_type_t.twrap_media_t140) || type == null) {
			return false;
		}
		FarEnd.t140Received(type, data);
		return true;
	}

	/** Where the real-time text the far end sends goes. */
	public boolean setT140Callback(T140Callback callback) {
		mT140Callback = callback;
		return true;
	}

	@Override
	void startMedia() {
		if (!mMediaType.has(twrap_media_type_t.twrap_media_video)) {
			return;
		}
		mVideoProducer = new ProxyVideoProducer(getId());
		mVideoConsumer = new ProxyVideoConsumer(getId());
		ProxyPluginMgr.attach(mVideoProducer, twrap_proxy_plugin_type_t.twrap_proxy_plugin_video_producer);
		ProxyPluginMgr.attach(mVideoConsumer, twrap_proxy_plugin_type_t.twrap_proxy_plugin_video_consumer);
		mVideoProducer.start(VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_FPS);
		mVideoConsumer.start(VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_FPS);
	}

	@Override
	void stopMedia() {
		if (mVideoProducer != null) {
			mVideoProducer.stop();
			ProxyPluginMgr.detach(mVideoProducer, twrap_proxy_plugin_type_t.twrap_proxy_plugin_video_producer);
			mVideoProducer = null;
		}
		if (mVideoConsumer != null) {
			mVideoConsumer.stop();
			ProxyPluginMgr.detach(mVideoConsumer, twrap_proxy_plugin_type_t.twrap_proxy_plugin_video_consumer);
			mVideoConsumer = null;
		}
	}

	// ---- the far end's side ----

	boolean remoteT140(tmedia_t140_data_type_t type, byte[] data) {
		if (mState != CONNECTED || !mMediaType.has(twrap_media_type_t.twrap_media_t140)) {
			return false;
		}
		mStack.post(0, () -> {
			if (mState == CONNECTED && mT140Callback != null) {
				mT140Callback.onData(type, data);
			}
		});
		return true;
	}


	boolean remoteInfo(String contentType, byte[] content) {
		if (mState != CONNECTED) {
			return false;
		}
		final SipMessage info = SipMessage.request(tsip_request_type_t.tsip_INFO, mRemoteUri, from(), contentType, content);
		mStack.post(0, () -> {
			if (mState == CONNECTED) {
				mStack.callback().OnInviteEvent(new InviteEvent(tsip_invite_event_type_t.tsip_i_request, 0, "INFO", this, null,
						info, mMediaType));
			}
		});
		return true;
	}
}
