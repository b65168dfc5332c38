/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): an event of a call: a new incoming call, a request inside it, a provisional answer, a hold or resume. */
package org.fenvavia.tinyWRAP;

public class InviteEvent extends SipEvent {
	private final tsip_invite_event_type_t mType;
	private final twrap_media_type_t mMediaType;

	InviteEvent(tsip_invite_event_type_t type, int code, String phrase, InviteSession session, InviteSession newSession,
			SipMessage message, twrap_media_type_t mediaType) {
		super(code, phrase, session, newSession, message);
		mType = type;
		mMediaType = mediaType;
	}

	public tsip_invite_event_type_t getType() {
		return mType;
	}

	/** The session's call; null for tsip_i_newcall, whose session is taken with take*Ownership(). */
	public InviteSession getSession() {
		return (InviteSession) getBaseSession();
	}

	/** The media of the call (for tsip_i_newcall: the media offered). */
	public twrap_media_type_t getMediaType() {
		return mMediaType;
	}

	/** The direction offered for one medium: sendrecv when the call has it, none otherwise. */
	public twrap_media_direction_t getMediaDirection(twrap_media_type_t media) {
		return mMediaType != null && mMediaType.has(media) ? twrap_media_direction_t.twrap_media_sendrecv
				: twrap_media_direction_t.twrap_media_none;
	}

	/** The new incoming audio/video/T140 call, to the application, once; null otherwise. */
	public CallSession takeCallSessionOwnership() {
		return takeNewSession(CallSession.class);
	}

	/** The new incoming MSRP session, to the application, once; null otherwise. */
	public MsrpSession takeMsrpSessionOwnership() {
		return takeNewSession(MsrpSession.class);
	}
}
