/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): a media plugin the engine hands to the application while a call's media run. */
package org.fenvavia.tinyWRAP;

import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ProxyPlugin {
	private static final AtomicLong sNextId = new AtomicLong(1);

	private final BigInteger mId;
	private final long mSessionId;

	ProxyPlugin(long sessionId) {
		mId = BigInteger.valueOf(sNextId.getAndIncrement());
		mSessionId = sessionId;
	}

	public BigInteger getId() {
		return mId;
	}

	/** The id of the call (SipSession.getId()) whose media this plugin carries. */
	public long getSessionId() {
		return mSessionId;
	}

	public void delete() {
	}
}
