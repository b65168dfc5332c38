package org.fenvavia.ngn.sip;

import org.fenvavia.tinyWRAP.RegistrationSession;
import org.fenvavia.tinyWRAP.SipSession;

/**
 * The registration with the network; its progress comes back as dialog events on its id.
 */
public class NgnRegistrationSession extends NgnSipSession {
	private final RegistrationSession mSession;
	private String mSigCompId;

	public NgnRegistrationSession(NgnSipStack sipStack) {
		super(sipStack);
		mSession = new RegistrationSession(sipStack);
		mSigCompId = sipStack.getSigCompId();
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

	public void setSigCompId(String compId) {
		mSigCompId = compId;
	}
}
