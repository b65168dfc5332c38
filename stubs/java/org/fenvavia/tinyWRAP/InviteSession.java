/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): a session set up by INVITE (a call or an MSRP session), with the far end on the other side. Its dialog is reported as DialogEvents 900-903 on its id. */
package org.fenvavia.tinyWRAP;

public class InviteSession extends SipSession {
	static final int NEW = 0, CALLING = 1, RINGING = 2, INCOMING = 3, CONNECTED = 4, TERMINATING = 5, TERMINATED = 6;

	volatile int mState = NEW;
	boolean mOutgoing;
	String mRemoteUri;
	twrap_media_type_t mMediaType;

	InviteSession(SipStack stack) {
		super(stack);
	}

	/** Accepts an incoming session: once the far end's ACK is in, the media start and DialogEvent 901 follows. */
	public boolean accept() {
		if (mState != INCOMING) {
			return false;
		}
		mStack.debug("200 OK to the INVITE from " + mRemoteUri);
		mStack.post(SipStack.ROUND_TRIP_MS, () -> {
			if (mState == INCOMING) {
				connected(SipMessage.response(200, tsip_request_type_t.tsip_INVITE, mRemoteUri, from()));
			}
		});
		return true;
	}

	/** Ends the session in any state (BYE, CANCEL, or 603 to an incoming one): 902 terminating, then 903 terminated. */
	public boolean hangup() {
		if (mState == NEW || mState >= TERMINATING) {
			return false;
		}
		mStack.debug("hang up " + mRemoteUri);
		mStack.post(0, () -> {
			final int state = mState;
			if (state == NEW || state >= TERMINATING) {
				return;
			}
			mState = TERMINATING;
			stopMedia();
			dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminating, "Dialog terminating", null);
			final SipMessage answer = state == CONNECTED
					? SipMessage.response(200, tsip_request_type_t.tsip_BYE, from(), mRemoteUri)
					: state == INCOMING ? SipMessage.response(603, tsip_request_type_t.tsip_INVITE, mRemoteUri, from())
					: SipMessage.response(487, tsip_request_type_t.tsip_INVITE, from(), mRemoteUri);
			mStack.post(SipStack.ROUND_TRIP_MS, () -> terminated(answer));
		});
		return true;
	}

	/** Declines an incoming session not yet accepted. */
	public boolean reject() {
		return mState == INCOMING && hangup();
	}

	void startMedia() {
	}

	void stopMedia() {
	}

	void connected(SipMessage message) {
		mState = CONNECTED;
		startMedia();
		dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connected, "Dialog connected", message);
	}

	void terminated(SipMessage message) {
		if (mState == TERMINATED) {
			return;
		}
		mState = TERMINATED;
		stopMedia();
		mStack.mCalls.remove(this);
		dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminated, "Dialog terminated", message);
	}

	void dialogEvent(short code, String phrase, SipMessage message) {
		mStack.callback().OnDialogEvent(new DialogEvent(code, phrase, this, message));
	}

	// ---- the far end's side ----

	/** An INVITE from the far end: tsip_i_newcall, whose session the application takes. */
	void incoming(String fromUri, twrap_media_type_t media) {
		mRemoteUri = fromUri;
		mMediaType = media;
		mState = INCOMING;
		mStack.mCalls.add(this);
		final SipMessage invite = SipMessage.request(tsip_request_type_t.tsip_INVITE, fromUri, mStack.impu())
				.header("P-Asserted-Identity", fromUri);
		mStack.post(0, () -> {
			if (mState == INCOMING) {
				mStack.callback().OnInviteEvent(new InviteEvent(tsip_invite_event_type_t.tsip_i_newcall, 0, "Incoming call",
						null, this, invite, media));
			}
		});
	}

	/** The far end picks up a call the application placed. */
	void remoteAnswer(long delayMs) {
		mStack.post(delayMs, () -> {
			if (mOutgoing && (mState == CALLING || mState == RINGING)) {
				connected(SipMessage.response(200, tsip_request_type_t.tsip_INVITE, from(), mRemoteUri));
			}
		});
	}

	/** The far end hangs up: BYE in a call, 603 Decline to a call ringing there, CANCEL of its own call. */
	void remoteHangUp() {
		mStack.post(0, () -> {
			if (mState == CONNECTED) {
				terminated(SipMessage.request(tsip_request_type_t.tsip_BYE, mRemoteUri, from()));
			} else if (mState == CALLING || mState == RINGING) {
				terminated(SipMessage.response(603, tsip_request_type_t.tsip_INVITE, from(), mRemoteUri));
			} else if (mState == INCOMING) {
				terminated(SipMessage.request(tsip_request_type_t.tsip_CANCEL, mRemoteUri, from()));
			}
		});
	}
}
