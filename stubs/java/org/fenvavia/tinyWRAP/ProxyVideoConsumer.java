/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): the receiving side of a call's video; the far end's frames go to the application's callback. */
package org.fenvavia.tinyWRAP;

import java.nio.ByteBuffer;

public class ProxyVideoConsumer extends ProxyPlugin {
	private ProxyVideoConsumerCallback mCallback;
	private ByteBuffer mConsumeBuffer;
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

	/** A buffer the frames are copied into (then bufferCopied is called instead of consume). */
	public boolean setConsumeBuffer(ByteBuffer buffer, long size) {
		mConsumeBuffer = buffer;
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

	void deliver(byte[] frame) {
		if (mCallback == null) {
			return;
		}
		final ByteBuffer buffer = mConsumeBuffer;
		if (buffer != null) {
			final long copied = new ProxyVideoFrame(frame).getContent(buffer, buffer.capacity());
			mCallback.bufferCopied(copied, frame.length);
		} else {
			mCallback.consume(new ProxyVideoFrame(frame));
		}
	}
}
