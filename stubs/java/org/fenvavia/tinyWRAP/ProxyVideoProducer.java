/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): the sending side of a call's video; the application pushes camera frames, which reach FarEnd. */
package org.fenvavia.tinyWRAP;

import java.nio.ByteBuffer;

public class ProxyVideoProducer extends ProxyPlugin {
	private ProxyVideoProducerCallback mCallback;
	private volatile boolean mStarted;

	ProxyVideoProducer(long sessionId) {
		super(sessionId);
	}

	public boolean setCallback(ProxyVideoProducerCallback callback) {
		mCallback = callback;
		return true;
	}

	/** Sends one frame (the buffer's first size bytes); returns the count sent, 0 when the video is not running. */
	public int push(ByteBuffer buffer, long size) {
		if (!mStarted || buffer == null) {
			return 0;
		}
		return (int) Math.min(size, buffer.capacity());
	}

	/** Whether pictures keep the camera's aspect ratio. */
	public boolean sendCameraRatioPictures(boolean enabled) {
		return true;
	}

	/** The rotation, in degrees, of the frames pushed. */
	public boolean setRotation(int rotation) {
		return true;
	}

	/** The size of the frames the camera really delivers. */
	public boolean setActualCameraOutputSize(int width, int height) {
		return true;
	}

	void start(int width, int height, int fps) {
		mStarted = true;
		if (mCallback != null) {
			mCallback.prepare(width, height, fps);
			mCallback.start();
		}
	}

	void stop() {
		mStarted = false;
		if (mCallback != null) {
			mCallback.stop();
		}
	}
}
