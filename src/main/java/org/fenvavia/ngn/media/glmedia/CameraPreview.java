package org.fenvavia.ngn.media.glmedia;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The local preview's renderer: it makes the external texture the camera draws into, shows each
 * camera frame scaled by the picture calculator, and hands the frame to the listener (the encoder).
 * Its methods run on the GL thread.
 */
public class CameraPreview {
	private static final String TAG = "CameraPreview";

	/**
	 * Told, on the GL thread, of the camera texture and of each frame.
	 */
	public interface IRendererListener {
		/**
		 * The camera's texture exists: the camera can draw into it.
		 */
		void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture);

		/**
		 * A camera frame was drawn in the preview.
		 */
		void onDrawFrame(int textureName, SurfaceTexture surfaceTexture);

		/**
		 * The renderer wants signalGLThread() called on the GL thread once the current frame is
		 * done.
		 */
		void signalMainThread();
	}

	private IRendererListener mListener;
	private GLESProgram mProgram;
	private SurfaceTexture mSurfaceTexture;
	private int mTextureName;
	private final float[] mTransform = new float[16];
	private volatile PictureCalculator mPictureCalc;
	private volatile boolean mPictureCalcChanged;
	private boolean mTextureSignalled;

	public GLSurfaceView.Renderer createRenderer(IRendererListener listener) {
		mListener = listener;
		return new Renderer();
	}

	/**
	 * How the preview picture is turned and scaled, from the next frame on.
	 */
	public void setPictureCalc(PictureCalculator calculator) {
		mPictureCalc = new PictureCalculator(calculator);
		mPictureCalcChanged = true;
	}

	/**
	 * On the GL thread, after signalMainThread(): the texture made in onSurfaceCreated goes to the
	 * listener once the surface has its size.
	 */
	public void signalGLThread() {
		if (!mTextureSignalled && mSurfaceTexture != null && mListener != null) {
			mTextureSignalled = true;
			mListener.onSurfaceTextureAvailable(mSurfaceTexture);
		}
	}

	/**
	 * Frees the GL objects (the surface is going away or pausing); fully, the renderer also forgets
	 * its texture and listener.
	 */
	public void releaseRenderer(boolean full) {
		Log.d(TAG, "releaseRenderer(" + full + ")");
		if (mProgram != null) {
			mProgram.release();
			mProgram = null;
		}
		if (mTextureName != 0) {
			GLES20.glDeleteTextures(1, new int[]{mTextureName}, 0);
			mTextureName = 0;
		}
		mTextureSignalled = false;
		if (full) {
			mSurfaceTexture = null;
			mListener = null;
		}
	}

	private class Renderer implements GLSurfaceView.Renderer {
		@Override
		public void onSurfaceCreated(GL10 unused, EGLConfig config) {
			mProgram = new GLESProgram();
			final int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			mTextureName = textures[0];
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureName);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			if (mSurfaceTexture != null) {
				mSurfaceTexture.release();
			}
			mSurfaceTexture = new SurfaceTexture(mTextureName);
			mPictureCalcChanged = true;
		}

		@Override
		public void onSurfaceChanged(GL10 unused, int width, int height) {
			GLES20.glViewport(0, 0, width, height);
			if (!mTextureSignalled && mListener != null) {
				mListener.signalMainThread();
			}
		}

		@Override
		public void onDrawFrame(GL10 unused) {
			if (mSurfaceTexture == null || mProgram == null) {
				return;
			}
			mSurfaceTexture.updateTexImage();
			mSurfaceTexture.getTransformMatrix(mTransform);
			if (mPictureCalcChanged) {
				mPictureCalcChanged = false;
				final PictureCalculator calculator = mPictureCalc;
				if (calculator != null) {
					mProgram.setScaleFactors(calculator);
				}
			}
			mProgram.draw(mTextureName, mTransform);
			if (mListener != null) {
				mListener.onDrawFrame(mTextureName, mSurfaceTexture);
			}
		}
	}
}
