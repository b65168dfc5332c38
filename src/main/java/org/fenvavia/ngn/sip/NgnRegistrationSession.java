package org.fenvavia.ngn.sip;

import org.fenvavia.tinyWRAP.RegistrationSession;
import org.fenvavia.tinyWRAP.SipSession;

/**
 * The registration with the network; its progress comes back as dialog events on its id.
 */
public class NgnRegistrationSession extends NgnSipSession {
	private final RegistrationSession mSession;

	public NgnRegistrationSession(NgnSipStack sipStack) {
		mSession = new RegistrationSession(sipStack);
	}

	@Override
	protected SipSession getSession() {
		return mSession;
	}

	public boolean register() {
		return mSession.register();
	}

	/**
	 * Once the un-REGISTER is under way the user no longer counts as registered, though its answer
	 * (902, then 903) is still to come.
	 */
	public boolean unregister() {
		final boolean sent = mSession.unregister();
		if (sent) {
			setConnectionState(ConnectionState.TERMINATING);
		}
		return sent;
	}

	/** The compression id is set by the SIP service and read by nothing. */
	public void setSigCompId(String compId) {
	}
}
