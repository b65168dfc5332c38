package org.fenvavia.ngn.media.glmedia;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Runs the hardware video encoder on a thread of its own: each call is queued and handled there,
 * in order, by EncoderThreadBase. stop() ends the thread once the encoder is stopped.
 */
public class EncoderThread extends EncoderThreadBase {
	private static final String TAG = "EncoderThread";

	private static final int MSG_START = 0;
	private static final int MSG_STOP = 1;
	private static final int MSG_FLUSH = 2;
	private static final int MSG_ROTATE = 3;
	private static final int MSG_SET_TEXTURE = 4;
	private static final int MSG_FRAME_AVAILABLE = 5;
	private static final int MSG_SET_WRITER = 6;

	private final HandlerThread mThread;
	private final Handler mHandler;

	public EncoderThread() {
		mThread = new HandlerThread(TAG);
		mThread.start();
		mHandler = new EncoderHandler(mThread.getLooper());
	}

	/**
	 * Starts encoding width x height frames at the bit rate, from camera frames of camWidth x
	 * camHeight turned by rotation and flipped when hFlip, drawn with textures of sharedContext.
	 */
	public void start(int width, int height, int bitRate, int camWidth, int camHeight, int rotation, boolean hFlip, EGLContext sharedContext) {
		mHandler.obtainMessage(MSG_START, new EncoderConfig(width, height, bitRate, camWidth, camHeight, rotation, hFlip, sharedContext)).sendToTarget();
	}

	public void stop() {
		mHandler.obtainMessage(MSG_STOP).sendToTarget();
	}

	public void flush() {
		mHandler.obtainMessage(MSG_FLUSH).sendToTarget();
	}

	public void rotate(int rotation) {
		mHandler.obtainMessage(MSG_ROTATE, rotation, 0).sendToTarget();
	}

	public void setTextureId(int textureId) {
		mHandler.obtainMessage(MSG_SET_TEXTURE, textureId, 0).sendToTarget();
	}

	/**
	 * A camera frame is in the texture: its transform and time are taken now, on the caller's (GL)
	 * thread.
	 */
	public void frameAvailable(SurfaceTexture surfaceTexture) {
		final float[] transform = new float[16];
		surfaceTexture.getTransformMatrix(transform);
		final long timestamp = surfaceTexture.getTimestamp();
		mHandler.obtainMessage(MSG_FRAME_AVAILABLE, (int) (timestamp >> 32), (int) timestamp, transform).sendToTarget();
	}

	public void setWriter(VideoEncoder.Writer writer) {
		mHandler.obtainMessage(MSG_SET_WRITER, writer).sendToTarget();
	}

	private class EncoderHandler extends Handler {
		EncoderHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_START:
					handleStartRecording((EncoderConfig) msg.obj);
					break;
				case MSG_STOP:
					handleStopRecording();
					Looper.myLooper().quit();
					break;
				case MSG_FLUSH:
					handleFlushEncoder();
					break;
				case MSG_ROTATE:
					handleRotate(msg.arg1);
					break;
				case MSG_SET_TEXTURE:
					handleSetTexture(msg.arg1);
					break;
				case MSG_FRAME_AVAILABLE:
					final long timestamp = (((long) msg.arg1) << 32) | (((long) msg.arg2) & 0xffffffffL);
					try {
						handleFrameAvailable((float[]) msg.obj, timestamp);
					} catch (RuntimeException e) {
						Log.e(TAG, "Frame not encoded: " + e.getMessage());
					}
					break;
				case MSG_SET_WRITER:
					handleSetWriter((VideoEncoder.Writer) msg.obj);
					break;
				default:
					break;
			}
		}
	}
}
