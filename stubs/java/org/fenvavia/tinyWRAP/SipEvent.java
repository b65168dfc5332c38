/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): what every event of the stack carries. */
package org.fenvavia.tinyWRAP;

public class SipEvent {
	private final short mCode;
	private final String mPhrase;
	private final SipSession mSession;
	private final SipMessage mMessage;
	private SipSession mNewSession; // a session the network opened, until the application takes it

	SipEvent(int code, String phrase, SipSession session, SipSession newSession, SipMessage message) {
		mCode = (short) code;
		mPhrase = phrase;
		mSession = session;
		mNewSession = newSession;
		mMessage = message;
	}

	public short getCode() {
		return mCode;
	}

	public String getPhrase() {
		return mPhrase;
	}

	/** The application's session the event is about; null for an event that opens a new session. */
	public SipSession getBaseSession() {
		return mSession;
	}

	public SipMessage getSipMessage() {
		return mMessage;
	}

	/** The session the network opened, if it is of the given kind, to the caller, once; null otherwise. */
	synchronized <T extends SipSession> T takeNewSession(Class<T> kind) {
		if (!kind.isInstance(mNewSession)) {
			return null;
		}
		final T session = kind.cast(mNewSession);
		mNewSession = null;
		return session;
	}
}
