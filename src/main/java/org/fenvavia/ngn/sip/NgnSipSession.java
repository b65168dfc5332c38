package org.fenvavia.ngn.sip;

import android.util.Log;

import org.fenvavia.tinyWRAP.SipSession;

/**
 * Base of the application's SIP sessions. The id is the engine session's, which its events carry.
 * The one who creates a session holds its first reference; the native session is freed when the
 * last reference goes.
 */
public abstract class NgnSipSession {
	private static final String TAG = NgnSipSession.class.getCanonicalName();

	public enum ConnectionState {
		NONE, CONNECTING, CONNECTED, TERMINATING, TERMINATED
	}

	private volatile ConnectionState mConnectionState = ConnectionState.NONE;
	private int mRefCount = 1;

	protected abstract SipSession getSession();

	public long getId() {
		return getSession().getId();
	}

	public ConnectionState getConnectionState() {
		return mConnectionState;
	}

	public void setConnectionState(ConnectionState state) {
		mConnectionState = state;
	}

	public boolean isConnected() {
		return mConnectionState == ConnectionState.CONNECTED;
	}

	public boolean setFromUri(String uri) {
		return getSession().setFromUri(uri);
	}

	public synchronized int incRef() {
		return ++mRefCount;
	}

	/**
	 * Drops a reference; the last one frees the native session.
	 */
	public synchronized int decRef() {
		if (mRefCount > 0 && --mRefCount == 0) {
			Log.d(TAG, "Last reference to session " + getId() + " released");
			delete();
		}
		return mRefCount;
	}

	public void delete() {
		getSession().delete();
	}
}
