/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): an incoming OPTIONS, or the answer to one the application sent. */
package org.fenvavia.tinyWRAP;

public class OptionsEvent extends SipEvent {
	private final tsip_options_event_type_t mType;

	OptionsEvent(tsip_options_event_type_t type, int code, String phrase, OptionsSession session,
			OptionsSession newSession, SipMessage message) {
		super(code, phrase, session, newSession, message);
		mType = type;
	}

	public tsip_options_event_type_t getType() {
		return mType;
	}

	public OptionsSession getSession() {
		return (OptionsSession) getBaseSession();
	}

	/** The session of an incoming OPTIONS, to the application, once; null otherwise. */
	public OptionsSession takeSessionOwnership() {
		return takeNewSession(OptionsSession.class);
	}
}
