/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): the receiving side of a call's video; the application's callback is told when the far end's video starts and stops. */
package org.fenvavia.tinyWRAP;

import java.nio.ByteBuffer;

public class ProxyVideoConsumer extends ProxyPlugin {
	private ProxyVideoConsumerCallback mCallback;
	private int mWidth, mHeight;

	ProxyVideoConsumer(long sessionId) {
		super(sessionId);
	}

	public boolean setCallback(ProxyVideoConsumerCallback callback) {
		mCallback = callback;
		return true;
	}

	/** The size of the far end's video. */
	public int getDisplayWidth() {
		return mWidth;
	}

	public int getDisplayHeight() {
		return mHeight;
	}

	/** The buffer the far end's frames would be copied into (then bufferCopied instead of consume). */
	public boolean setConsumeBuffer(ByteBuffer buffer, long size) {
		return true;
	}

	void start(int width, int height, int fps) {
		mWidth = width;
		mHeight = height;
		if (mCallback != null) {
			mCallback.prepare(width, height, fps);
			mCallback.start();
		}
	}

	void stop() {
		if (mCallback != null) {
			mCallback.stop();
		}
	}
}
