/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): an incoming SIP MESSAGE, or the answer to one the application sent. */
package org.fenvavia.tinyWRAP;

public class MessagingEvent extends SipEvent {
	private final tsip_message_event_type_t mType;

	MessagingEvent(tsip_message_event_type_t type, int code, String phrase, MessagingSession session,
			MessagingSession newSession, SipMessage message) {
		super(code, phrase, session, newSession, message);
		mType = type;
	}

	public tsip_message_event_type_t getType() {
		return mType;
	}

	/** The application's session the answer is for; null for an incoming message. */
	public MessagingSession getSession() {
		return (MessagingSession) getBaseSession();
	}

	/** The session of an incoming message, to the application, once. */
	public MessagingSession takeSessionOwnership() {
		return takeNewSession(MessagingSession.class);
	}
}
