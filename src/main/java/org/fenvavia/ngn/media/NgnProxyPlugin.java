package org.fenvavia.ngn.media;

import java.math.BigInteger;

import org.fenvavia.tinyWRAP.ProxyPlugin;

/**
 * Base of the application's side of an engine media plugin. It is valid from creation until
 * invalidated, when the engine destroys the plugin; the engine's callbacks set the other flags.
 */
public abstract class NgnProxyPlugin {
	protected final BigInteger mId;
	protected volatile boolean mValid;
	protected volatile boolean mPrepared;
	protected volatile boolean mStarted;
	protected volatile boolean mPaused;

	public NgnProxyPlugin(BigInteger id, ProxyPlugin plugin) {
		mId = id;
		mValid = true;
	}

	public BigInteger getId() {
		return mId;
	}

	public boolean isValid() {
		return mValid;
	}

	public void invalidate() {
		mValid = false;
	}
}
