/*
 * Renders a call's remote video in an OpenGL ES 2.0 view. The engine drives it through
 * MyProxyVideoConsumerCallback: prepare allocates a direct buffer of the announced size and hands
 * it to the engine, and start marks the video running. After that, each frame lands in that buffer
 * through consume or bufferCopied, and a redraw is requested. MyProxyVideoConsumerPreview uploads
 * and draws the buffer on the GL thread under mVideoFrameLock, which guards the buffer and its
 * size against the engine's threads. Frames before prepare or after invalidate are refused with
 * -1.
 */
package org.fenvavia.ngn.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.fenvavia.ngn.events.NgnMediaPluginEventArgs;
import org.fenvavia.ngn.events.NgnMediaPluginEventTypes;
import org.fenvavia.tinyWRAP.ProxyVideoConsumer;
import org.fenvavia.tinyWRAP.ProxyVideoConsumerCallback;
import org.fenvavia.tinyWRAP.ProxyVideoFrame;

/**
 * Shows the remote video with OpenGL ES 2.0. The engine copies each RGB565 frame into this
 * consumer's buffer; the view draws it as a texture, turned by the screen rotation, fitted in the
 * view or, in full screen, filling it.
 */
public class NgnProxyVideoConsumerGL extends NgnProxyVideoConsumer {
	private static final String TAG = NgnProxyVideoConsumerGL.class.getCanonicalName();
	/**
	 * Width and height assumed until prepare or a size change sets them; no buffer exists for them
	 * until then.
	 */
	private static final int DEFAULT_VIDEO_WIDTH = 176;
	private static final int DEFAULT_VIDEO_HEIGHT = 144;
	private static final int JPEG_QUALITY = 90;

	private final ProxyVideoConsumer mConsumer;
	private final MyProxyVideoConsumerCallback mCallback;
	/**
	 * Guards mVideoFrame, mWidth and mHeight together, so the GL thread, takePicture and the
	 * engine's threads never see a buffer paired with the wrong size.
	 */
	private final Object mVideoFrameLock = new Object();
	/**
	 * Direct buffer the engine writes frames into; it is null before prepare and after invalidate.
	 */
	private ByteBuffer mVideoFrame;
	private int mWidth, mHeight;
	private Context mContext;
	private MyProxyVideoConsumerPreview mPreview;

	public NgnProxyVideoConsumerGL(BigInteger id, ProxyVideoConsumer consumer) {
		super(id, consumer);
		mConsumer = consumer;
		mCallback = new MyProxyVideoConsumerCallback(this);
		// The callback is registered at once, so the engine's prepare, start and frame calls reach
		// this instance.
		mConsumer.setCallback(mCallback);
		mWidth = DEFAULT_VIDEO_WIDTH;
		mHeight = DEFAULT_VIDEO_HEIGHT;
	}

	@Override
	public void invalidate() {
		Log.d(TAG, "invalidate");
		super.invalidate();
		// Clearing the buffer under the lock makes later frame callbacks return -1 and the
		// renderer draw only black. Dropping mPreview turns requestRender into a no-op.
		synchronized (mVideoFrameLock) {
			mVideoFrame = null;
		}
		mPreview = null;
	}

	@Override
	public void setContext(Context context) {
		mContext = context;
	}

	@Override
	public View startPreview(Context context) {
		// A null context falls back to the one from setContext. The view is made once and reused,
		// and null is returned while no context is known.
		if (context == null) {
			context = mContext;
		}
		mContext = context;
		if (mPreview == null && mContext != null) {
			mPreview = new MyProxyVideoConsumerPreview(mContext, this);
		}
		return mPreview;
	}

	@Override
	public View startPreview() {
		return startPreview(null);
	}

	/**
	 * Saves the last frame as a JPEG picture named after the given name in the application's
	 * pictures folder, or at that path when it is absolute.
	 */
	@Override
	public void takePicture(String path) {
		final Bitmap bitmap;
		// The frame is copied under the lock so the engine cannot replace it mid-copy. duplicate()
		// gives a private position to rewind, leaving the shared buffer's own position alone.
		synchronized (mVideoFrameLock) {
			if (mVideoFrame == null || !mStarted) {
				Log.e(TAG, "takePicture: no video");
				return;
			}
			// The bitmap has the frame's size and RGB565 layout, so copyPixelsFromBuffer reads
			// width x height x 2 bytes, exactly the buffer's capacity.
			bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
			final ByteBuffer frame = mVideoFrame.duplicate();
			frame.rewind();
			bitmap.copyPixelsFromBuffer(frame);
		}
		// A name "shot" becomes "shot.jpg". A relative name goes in the external pictures folder,
		// or in internal files when that folder is null, and stays relative when no context was
		// given.
		File file = new File(path.endsWith(".jpg") ? path : path + ".jpg");
		if (!file.isAbsolute() && mContext != null) {
			File folder = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			file = new File(folder != null ? folder : mContext.getFilesDir(), file.getPath());
		}
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
			Log.d(TAG, "Picture saved in " + file);
		} catch (Exception e) {
			Log.e(TAG, "Failed to save the picture " + file + ": " + e.getMessage());
		}
		bitmap.recycle();
	}

	@Override
	public void toggleFullScreen() {
		mFullScreenRequired = !mFullScreenRequired;
		// Redraws at once, so the change shows even while no frame arrives.
		requestRender();
	}

	@Override
	public void setScreenRotation(int rotation) {
		mScreenRotation = rotation;
		requestRender();
	}

	@Override
	public void setTerminalRotation(int rotation) {
		mTerminalRotation = rotation;
	}

	private void requestRender() {
		// mPreview is read once into a local, as invalidate can null it from another thread
		// between the check and the call.
		final MyProxyVideoConsumerPreview preview = mPreview;
		if (preview != null) {
			preview.requestRender();
		}
	}

	/**
	 * The frame buffer the engine copies into: RGB565, two bytes a pixel.
	 */
	private void allocateFrame(int width, int height) {
		synchronized (mVideoFrameLock) {
			mWidth = width;
			mHeight = height;
			// At two bytes a pixel, 176 x 144 needs 25344 x 2 = 50688 bytes. A new buffer is made
			// each time and handed to the engine with its capacity.
			mVideoFrame = ByteBuffer.allocateDirect(width * height * 2);
			mConsumer.setConsumeBuffer(mVideoFrame, mVideoFrame.capacity());
		}
	}

	private int prepareCallback(int width, int height, int fps) {
		Log.d(TAG, "prepareCallback(" + width + "," + height + "," + fps + ")");
		allocateFrame(width, height);
		mPrepared = true;
		return 0;
	}

	private int startCallback() {
		Log.d(TAG, "startCallback");
		mStarted = true;
		mPaused = false;
		return 0;
	}

	/**
	 * A frame is in the buffer. When the remote video changed size, the buffer is made again for
	 * the new size and this frame is dropped.
	 */
	private int bufferCopiedCallback(long copiedSize, long availableSize) {
		if (!mValid || mVideoFrame == null) {
			Log.e(TAG, "bufferCopiedCallback: invalid state");
			return -1;
		}
		final int width = mConsumer.getDisplayWidth();
		final int height = mConsumer.getDisplayHeight();
		// Zero sizes are ignored. A change, say from 176 x 144 to 352 x 288, replaces the buffer
		// with a 202752-byte one and skips the redraw.
		if (width > 0 && height > 0 && (width != mWidth || height != mHeight)) {
			Log.d(TAG, String.format("Remote video size [%d x %d] -> [%d x %d]", mWidth, mHeight, width, height));
			allocateFrame(width, height);
			return 0;
		}
		requestRender();
		return 0;
	}

	private int consumeCallback(ProxyVideoFrame frame) {
		// Checked once without the lock to skip the work early, then again under it, since
		// invalidate may clear the buffer in between.
		if (!mValid || mVideoFrame == null) {
			Log.e(TAG, "consumeCallback: invalid state");
			return -1;
		}
		synchronized (mVideoFrameLock) {
			if (mVideoFrame == null) {
				return -1;
			}
			// Holding the lock keeps this copy from overlapping a texture upload or takePicture.
			frame.getContent(mVideoFrame, mVideoFrame.capacity());
		}
		requestRender();
		return 0;
	}

	private int pauseCallback() {
		Log.d(TAG, "pauseCallback");
		// Pausing leaves mStarted true, so a redraw during a pause still shows the last frame.
		mPaused = true;
		return 0;
	}

	private int stopCallback() {
		Log.d(TAG, "stopCallback");
		mStarted = false;
		return 0;
	}

	/**
	 * The view the remote video is drawn in, redrawn when a frame arrives.
	 */
	static class MyProxyVideoConsumerPreview extends GLSurfaceView implements GLSurfaceView.Renderer {
		/**
		 * Passes the texture coordinates through and places each vertex by uMVPMatrix, which holds
		 * the scale and turn set in onDrawFrame.
		 */
		private static final String VERTEX_SHADER =
				"uniform mat4 uMVPMatrix;\n"
				+ "attribute vec4 aPosition;\n"
				+ "attribute vec2 aTextureCoord;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "void main() {\n"
				+ "  gl_Position = uMVPMatrix * aPosition;\n"
				+ "  vTextureCoord = aTextureCoord;\n"
				+ "}\n";
		private static final String FRAGMENT_SHADER =
				"precision mediump float;\n"
				+ "uniform sampler2D sTexture;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "void main() {\n"
				+ "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
				+ "}\n";
		// a quad over the whole view (x, y), the frame's first row at the top (s, t)
		private static final float[] QUAD = {
				-1f, -1f, 0f, 1f,
				1f, -1f, 1f, 1f,
				-1f, 1f, 0f, 0f,
				1f, 1f, 1f, 0f,
		};

		private final NgnProxyVideoConsumerGL mConsumer;
		private final FloatBuffer mQuad;
		private final float[] mMVPMatrix = new float[16];
		private int mProgram;
		private int mTexture;
		private int mPositionHandle, mTextureCoordHandle, mMVPMatrixHandle;
		private int mSurfaceWidth, mSurfaceHeight;

		MyProxyVideoConsumerPreview(Context context, NgnProxyVideoConsumerGL consumer) {
			super(context);
			mConsumer = consumer;
			// GL reads vertex data from native memory in native byte order: 16 floats x 4 bytes =
			// 64 bytes.
			mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			mQuad.put(QUAD).position(0);
			// The ES 2 context must be requested before setRenderer and the render mode set after
			// it; in WHEN_DIRTY mode frames are drawn only on requestRender or surface changes.
			setEGLContextClientVersion(2);
			setRenderer(this);
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}

		@Override
		public void onSurfaceCreated(GL10 unused, EGLConfig config) {
			// Runs on the GL thread for each new EGL context, rebuilding the program and texture.
			// The linked program stays usable after its shaders are deleted. An unpack alignment
			// of 2 lets odd widths upload: 175 pixels give 350-byte rows, not a multiple of the
			// default 4.
			mProgram = GLES20.glCreateProgram();
			final int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
			GLES20.glAttachShader(mProgram, vertexShader);
			final int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
			GLES20.glAttachShader(mProgram, fragmentShader);
			GLES20.glLinkProgram(mProgram);
			GLES20.glDeleteShader(vertexShader);
			GLES20.glDeleteShader(fragmentShader);
			mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
			mTextureCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
			mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");

			final int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			mTexture = textures[0];
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
			// Linear filtering with no mipmaps and edge clamping lets ES 2.0 use a texture whose
			// sides are not powers of two.
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			// RGB565 rows are two bytes a pixel
			GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 2);
			GLES20.glClearColor(0f, 0f, 0f, 1f);
		}

		@Override
		public void onSurfaceChanged(GL10 unused, int width, int height) {
			GLES20.glViewport(0, 0, width, height);
			// Kept for the aspect ratio in onDrawFrame, which draws nothing while either value is
			// 0.
			mSurfaceWidth = width;
			mSurfaceHeight = height;
		}

		@Override
		public void onDrawFrame(GL10 unused) {
			// Clearing comes first, so an early return leaves a black view.
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			final int width, height;
			// Width and height are read together with the buffer under the lock, so the texture
			// matches the bytes. glTexImage2D re-specifies the texture on each frame, which also
			// absorbs size changes.
			synchronized (mConsumer.mVideoFrameLock) {
				if (mConsumer.mVideoFrame == null || !mConsumer.mStarted || mSurfaceWidth == 0 || mSurfaceHeight == 0) {
					return;
				}
				width = mConsumer.mWidth;
				height = mConsumer.mHeight;
				final ByteBuffer frame = mConsumer.mVideoFrame.duplicate();
				frame.rewind();
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, width, height, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, frame);
			}

			// the picture's shape once turned, against the view's: fitted (one side shrunk) or
			// filling the view (one side grown past it)
			final int rotation = mScreenRotation;
			final boolean turned = rotation == 90 || rotation == 270;
			// Example: 640 x 480 at rotation 0 in a 1080 x 1920 view gives videoRatio 1.333 >
			// viewRatio 0.5625. Fitted, scaleY = 0.42, leaving bands above and below. Full screen
			// flips the test, so scaleX = 2.37 and the sides spill past the view. At 90 the ratio
			// is 0.75.
			final float videoRatio = turned ? (float) height / width : (float) width / height;
			final float viewRatio = (float) mSurfaceWidth / mSurfaceHeight;
			float scaleX = 1f, scaleY = 1f;
			if ((videoRatio > viewRatio) != mFullScreenRequired) {
				scaleY = viewRatio / videoRatio;
			} else {
				scaleX = videoRatio / viewRatio;
			}
			// scaleM then rotateM gives M = S x R, so vertices are turned first and then scaled in
			// view space. The negative angle turns the picture clockwise by the screen rotation.
			Matrix.setIdentityM(mMVPMatrix, 0);
			Matrix.scaleM(mMVPMatrix, 0, scaleX, scaleY, 1f);
			Matrix.rotateM(mMVPMatrix, 0, -rotation, 0f, 0f, 1f);

			GLES20.glUseProgram(mProgram);
			GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
			mQuad.position(0);
			// Each vertex is 4 floats (16 bytes): x, y at float 0 and s, t at float 2, hence the
			// stride and the position moves.
			GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 16, mQuad);
			GLES20.glEnableVertexAttribArray(mPositionHandle);
			mQuad.position(2);
			GLES20.glVertexAttribPointer(mTextureCoordHandle, 2, GLES20.GL_FLOAT, false, 16, mQuad);
			GLES20.glEnableVertexAttribArray(mTextureCoordHandle);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			GLES20.glDisableVertexAttribArray(mPositionHandle);
			GLES20.glDisableVertexAttribArray(mTextureCoordHandle);
		}

		private static int loadShader(int type, String source) {
			final int shader = GLES20.glCreateShader(type);
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			final int[] compiled = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
			if (compiled[0] == 0) {
				Log.e(TAG, "Shader compilation failed: " + GLES20.glGetShaderInfoLog(shader));
			}
			return shader;
		}
	}

	/**
	 * Forwards the engine's calls to the consumer and tells the screens how the video goes.
	 */
	static class MyProxyVideoConsumerCallback extends ProxyVideoConsumerCallback {
		private final NgnProxyVideoConsumerGL mConsumer;

		MyProxyVideoConsumerCallback(NgnProxyVideoConsumerGL consumer) {
			super();
			mConsumer = consumer;
		}

		@Override
		public int prepare(int width, int height, int fps) {
			// Prepare, start, pause and stop each broadcast a Video plugin event with this
			// consumer's id; their callbacks return 0, so the OK type is the one sent.
			final int ret = mConsumer.prepareCallback(width, height, fps);
			NgnMediaPluginEventArgs.broadcastEvent(new NgnMediaPluginEventArgs(mConsumer.mId, NgnMediaType.Video,
					ret == 0 ? NgnMediaPluginEventTypes.PREPARED_OK : NgnMediaPluginEventTypes.PREPARED_NOK));
			return ret;
		}

		@Override
		public int start() {
			final int ret = mConsumer.startCallback();
			NgnMediaPluginEventArgs.broadcastEvent(new NgnMediaPluginEventArgs(mConsumer.mId, NgnMediaType.Video,
					ret == 0 ? NgnMediaPluginEventTypes.STARTED_OK : NgnMediaPluginEventTypes.STARTED_NOK));
			return ret;
		}

		@Override
		public int consume(ProxyVideoFrame frame) {
			// Frame calls broadcast nothing; the result, -1 on refusal, goes straight back to the
			// engine.
			return mConsumer.consumeCallback(frame);
		}

		@Override
		public int bufferCopied(long copiedSize, long availableSize) {
			return mConsumer.bufferCopiedCallback(copiedSize, availableSize);
		}

		@Override
		public int pause() {
			final int ret = mConsumer.pauseCallback();
			NgnMediaPluginEventArgs.broadcastEvent(new NgnMediaPluginEventArgs(mConsumer.mId, NgnMediaType.Video,
					ret == 0 ? NgnMediaPluginEventTypes.PAUSED_OK : NgnMediaPluginEventTypes.PAUSED_NOK));
			return ret;
		}

		@Override
		public int stop() {
			final int ret = mConsumer.stopCallback();
			NgnMediaPluginEventArgs.broadcastEvent(new NgnMediaPluginEventArgs(mConsumer.mId, NgnMediaType.Video,
					ret == 0 ? NgnMediaPluginEventTypes.STOPPED_OK : NgnMediaPluginEventTypes.STOPPED_NOK));
			return ret;
		}
	}
}
