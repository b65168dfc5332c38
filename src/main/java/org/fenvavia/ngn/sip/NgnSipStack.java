package org.fenvavia.ngn.sip;

import android.util.Log;

import org.fenvavia.tinyWRAP.SipCallback;
import org.fenvavia.tinyWRAP.SipStack;

/**
 * The engine's SIP stack, with the state the application follows: STARTING from start() until the
 * stack event says it runs (STARTED) or has stopped (STOPPED), both set by the SIP service's
 * callback.
 */
public class NgnSipStack extends SipStack {
	private static final String TAG = NgnSipStack.class.getCanonicalName();

	public enum STACK_STATE {
		NONE, STARTING, STARTED, STOPPED
	}

	private volatile STACK_STATE mState = STACK_STATE.NONE;
	private String mSigCompId;

	public NgnSipStack(SipCallback callback, String realmUri, String impiUri, String impuUri) {
		super(callback, realmUri, impiUri, impuUri);
	}

	@Override
	public boolean start() {
		final STACK_STATE previousState = mState;
		mState = STACK_STATE.STARTING;
		if (!super.start()) {
			Log.e(TAG, "Failed to start the stack");
			mState = previousState;
			return false;
		}
		return true;
	}

	public STACK_STATE getState() {
		return mState;
	}

	public void setState(STACK_STATE state) {
		mState = state;
	}

	/**
	 * The SigComp compartment the sessions use, null when signalling is not compressed.
	 */
	public boolean setSigCompId(String compId) {
		mSigCompId = compId;
		return true;
	}

	public String getSigCompId() {
		return mSigCompId;
	}

	/**
	 * Forgets what was learnt from DNS, after the local address changed. Nothing is cached here:
	 * every lookup goes to the network.
	 */
	public void refreshDNS() {
		Log.d(TAG, "refreshDNS()");
	}
}
