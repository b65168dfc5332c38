/*
 * Sets up an EGL display, an RGBA8888 config and an OpenGL ES 2 context that shares objects with a
 * given context, and makes window surfaces on that display. The usual order is
 * createWindowSurface, makeCurrent, drawing, an optional setPresentationTime, then swapBuffers.
 * release() tears down the context and display. Since releaseSurface uses the display that
 * release() clears, surfaces are released before it.
 */
package org.fenvavia.ngn.media.glmedia;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

/**
 * An OpenGL ES 2.0 context on the default display, sharing its objects (textures) with another
 * context, and the window surfaces drawn with it. With the recordable flag, its surfaces can feed
 * a video encoder. Failures throw RuntimeException.
 */
public class EglCore {
	private static final String TAG = "EglCore";
	public static final int FLAG_RECORDABLE = 0x01;
	// EGL_RECORDABLE_ANDROID, from the EGL_ANDROID_recordable extension
	private static final int EGL_RECORDABLE_ANDROID = 0x3142;

	/**
	 * These start as the no-display and no-context values so release() can tell what was set up
	 * and skip the EGL calls otherwise.
	 */
	private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
	private EGLConfig mEGLConfig;

	public EglCore(EGLContext sharedContext, int flags) {
		// A null shared context becomes EGL_NO_CONTEXT, so the new context then shares nothing.
		if (sharedContext == null) {
			sharedContext = EGL14.EGL_NO_CONTEXT;
		}
		mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
			throw new RuntimeException("No EGL display");
		}
		final int[] version = new int[2];
		// The major version goes to version[0] and the minor to version[1]; neither is read
		// afterwards.
		if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
			mEGLDisplay = EGL14.EGL_NO_DISPLAY;
			throw new RuntimeException("EGL initialization failed");
		}

		// Without the recordable flag, the sixth pair starts with EGL_NONE, which ends the list
		// there, so only the RGBA and ES2 attributes are asked for.
		final int[] attributes = {
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				(flags & FLAG_RECORDABLE) != 0 ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
				EGL14.EGL_NONE
		};
		final EGLConfig[] configs = new EGLConfig[1];
		final int[] numConfigs = new int[1];
		// At most one matching config is asked for; a failed call or zero matches frees the
		// display before throwing.
		if (!EGL14.eglChooseConfig(mEGLDisplay, attributes, 0, configs, 0, configs.length, numConfigs, 0) || numConfigs[0] == 0) {
			release();
			throw new RuntimeException("No RGBA8888 ES2 EGL config");
		}
		mEGLConfig = configs[0];

		final int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
		// EGL_CONTEXT_CLIENT_VERSION 2 makes an ES 2 context, matching the config's ES2 renderable
		// type.
		mEGLContext = EGL14.eglCreateContext(mEGLDisplay, mEGLConfig, sharedContext, contextAttributes, 0);
		checkEglError("eglCreateContext");
	}

	public EGLSurface createWindowSurface(Surface surface) {
		final int[] surfaceAttributes = {EGL14.EGL_NONE};
		final EGLSurface eglSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, surface, surfaceAttributes, 0);
		checkEglError("eglCreateWindowSurface");
		if (eglSurface == null) {
			throw new RuntimeException("No window surface");
		}
		return eglSurface;
	}

	public void makeCurrent(EGLSurface eglSurface) {
		if (!EGL14.eglMakeCurrent(mEGLDisplay, eglSurface, eglSurface, mEGLContext)) {
			throw new RuntimeException("eglMakeCurrent failed");
		}
	}

	public boolean swapBuffers(EGLSurface eglSurface) {
		// Unlike the other calls here, a failed swap returns false instead of throwing.
		return EGL14.eglSwapBuffers(mEGLDisplay, eglSurface);
	}

	/**
	 * The time of the frame drawn next, for the encoder.
	 */
	public void setPresentationTime(EGLSurface eglSurface, long nsecs) {
		EGLExt.eglPresentationTimeANDROID(mEGLDisplay, eglSurface, nsecs);
	}

	public void releaseSurface(EGLSurface eglSurface) {
		EGL14.eglDestroySurface(mEGLDisplay, eglSurface);
	}

	/**
	 * Frees the context; it is no longer current on this thread.
	 */
	public void release() {
		if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
			// Unbinds any context and surfaces current on this thread before the context is
			// destroyed and the display terminated.
			EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			if (mEGLContext != EGL14.EGL_NO_CONTEXT) {
				EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
			}
			EGL14.eglReleaseThread();
			EGL14.eglTerminate(mEGLDisplay);
		}
		// The fields are reset even when nothing was set up, so a second call makes no EGL calls.
		mEGLDisplay = EGL14.EGL_NO_DISPLAY;
		mEGLContext = EGL14.EGL_NO_CONTEXT;
		mEGLConfig = null;
	}

	private static void checkEglError(String operation) {
		// Reads this thread's last EGL error; any value other than EGL_SUCCESS is logged and
		// thrown, so the caller stops at the failing step.
		final int error = EGL14.eglGetError();
		if (error != EGL14.EGL_SUCCESS) {
			Log.e(TAG, operation + ": EGL error 0x" + Integer.toHexString(error));
			throw new RuntimeException(operation + ": EGL error 0x" + Integer.toHexString(error));
		}
	}
}
