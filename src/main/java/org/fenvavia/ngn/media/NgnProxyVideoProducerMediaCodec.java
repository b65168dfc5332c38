/*
 * Captures camera frames through an OpenGL preview and hands them to an encoder thread whose
 * output buffers are pushed to a native video producer. The native side drives the lifecycle
 * through the registered callback: prepare stores the negotiated size and opens the camera, and
 * stop halts the encoder and pauses rendering. startPreview builds the GL view, camera preview
 * renderer and writer. When the renderer reports its surface texture, the preview is attached to
 * the camera and the encoder started, while the main handler installs the frame listener and finds
 * the containers. Each camera frame requests a render, and onDrawFrame polls native encode
 * parameters before passing the texture to the encoder.
 */
package org.fenvavia.ngn.media;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.ByteBuffer;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.media.glmedia.CameraPreview;
import org.fenvavia.ngn.media.glmedia.EncoderThread;
import org.fenvavia.ngn.media.glmedia.PictureCalculator;
import org.fenvavia.ngn.media.glmedia.VideoEncoder;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.ViewFlipper3D;
import org.fenvavia.tinyWRAP.ProxyVideoProducer;
import org.fenvavia.tinyWRAP.ProxyVideoProducerCallback;

/**
 * Registered as the SurfaceTexture frame listener, so each camera frame triggers one redraw of the
 * GL view.
 */
public class NgnProxyVideoProducerMediaCodec
	extends NgnProxyVideoProducer
	implements SurfaceTexture.OnFrameAvailableListener
{
	private static final String TAG = "ProducerMediaCodec";

	/**
	 * Receives encoded buffers through ProxyVideoWriter; deleted and cleared by invalidate.
	 */
	private ProxyVideoProducer mProducerProxy;
	private MyProxyVideoProducerCallback mProducerProxyCallback;

	//Video parameters
	private int mWidth, mHeight, mFps;
	/**
	 * Preview size returned when the camera is opened or toggled; kept unchanged when no size is
	 * returned, so it stays 0 until a camera opens.
	 */
	private int mCameraWidth, mCameraHeight;
	/**
	 * When true, startEncoder recomputes the output size natively and a rotation restarts the
	 * encoder instead of rotating it in place.
	 */
	private boolean mKeepVideoProducerRatio = false;

	private Context mContext;

	/**
	 * Non-null means startPreview has already built the pipeline and will just return this view;
	 * cleared by releaseResources.
	 */
	private GLSurfaceView mGLView;

	private ProxyVideoWriter mProxyVideoWriter;
	private GLSurfaceView.Renderer mRender;

	private CameraPreview.IRendererListener mGlRenderListener;
	private final static int MSG_SURFACETEXTURE_AVAILABLE = 1;
	/**
	 * Created with the no-argument Handler constructor in startPreview, so its messages run on
	 * that thread's looper.
	 */
	private MainHandler mMainHandler;
	private EncoderThread mEncoder;
	private CameraPreview mCamPreview;

	/**
	 * Set from any thread by restartEncoder and read by onDrawFrame, which performs the restart;
	 * volatile so the draw path sees the change.
	 */
	private volatile boolean mRestartEncoder = false;

	/**
	 * Toggled by double tap; picks a preview of one half instead of one quarter of the screen.
	 */
	private boolean mShouldPreviewBeBig = false;
	private int mPreviewWidth = 0;
	private int mPreviewHeight = 0;
	private SurfaceTexture mSurfaceTexture = null;
	private boolean mAnimation = false;

	private ViewFlipper3D mFlipper = null;
	private View mFlippeContainer = null;
	private View mContainer = null;
	private GestureDetector mGestureDetector = null;
	private GestureListener mGestureListener = null;

	private final INgnConfigurationService mConfigurationService;
	/**
	 * Bits per second; onDrawFrame replaces it with a native value in kilobits multiplied by 1000.
	 */
	private int mBitrate = 500 * 1000;
	private int mDisplayRotation = 0;
	private int mScreenRotation = 0;
	private int mScreenOrientation;
	/**
	 * Result of calculateRotation in degrees, passed to the encoder and used to swap output width
	 * and height.
	 */
	private int mRotatePicture;
	private boolean mHorizonrtalFlip = false;

	public NgnProxyVideoProducerMediaCodec(BigInteger id, ProxyVideoProducer producer) {
		super(id, producer);

		mProducerProxy = producer;
		mProducerProxyCallback = new MyProxyVideoProducerCallback(this);
		// From here the native prepare, start, pause and stop calls are routed to the private
		// callbacks below.
		mProducerProxy.setCallback(mProducerProxyCallback);

		// Load configuration
		mConfigurationService = NgnEngine.getInstance().getConfigurationService();
		Log.d(TAG, "Valeur de NgnConfigurationEntry.DEFAULT_IVES_KEEP_PRODUCER_RATIO = false");
		mKeepVideoProducerRatio = mConfigurationService.getBoolean(
				"IVES_KEEP_PRODUCER_RATIO.",
				false);
	}


	/** This overriden method is called as soon as Frame is available in GLSurfaceView.
	 * The frame rate depends on the Camera.
	 * @param surfaceTexture
     */
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// mGLView is null before startPreview and after releaseResources. In RENDERMODE_WHEN_DIRTY
		// this request is the only trigger for drawing.
		if (mGLView != null) {
			mGLView.requestRender();
		}
	}


	/**
	 * Moves surface-texture handling from the renderer callback onto this handler's looper, where
	 * the view hierarchy is read.
	 */
	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message inputMessage) {
			int what = inputMessage.what;
			if (what == MSG_SURFACETEXTURE_AVAILABLE) {
				SurfaceTexture st = (SurfaceTexture) inputMessage.obj;
				handleSetFrameAvailableListener(st);
				handleSetPreviewContainers();
			}
		}
	}

	private void handleSetFrameAvailableListener(final SurfaceTexture st) {
		st.setOnFrameAvailableListener(this);
	}

	private void handleSetPreviewContainers() {
		// Since we are root view, the our parent container
		// will be needed by other components (flipper and gesture detector)
		if (mFlippeContainer != null) {
			mFlippeContainer = null;
		}
		// Requires the GL view to be attached inside a parent that itself has a parent; the
		// grandparent is the view that setPreviewPos moves and changePreviewWindowSize resizes.
		mFlippeContainer = (View) mGLView.getParent();

		if (mContainer != null) {
			mContainer = null;
		}
		mContainer = (View) mFlippeContainer.getParent();

		if (mFlipper != null) {
			mFlipper = null;
		}
		mFlipper = new ViewFlipper3D //
				(mFlippeContainer, //
						animListener);

		mGestureListener = new GestureListener();
		mGestureDetector = new GestureDetector(mContext, mGestureListener);

		// Run again now that mContainer exists, so the preview size is applied to it.
		checkOrientation();
	}

	/**
	 * Only flags the restart; the next onDrawFrame calls startEncoder, which reads the EGL context
	 * current on the calling thread.
	 */
	private synchronized void restartEncoder() {
		mRestartEncoder = true;
	}

	private synchronized void startEncoder() {
		// Computed first because mRotatePicture decides the width and height swap and is given to
		// the encoder.
		calculateRotation();
		if (mEncoder != null) {
			mEncoder.stop();
			mEncoder = null;
		}
		if (mEncoder == null) {
			mEncoder = new EncoderThread();
		}

		// Back camera frames are flipped horizontally, front camera frames are not.
		mHorizonrtalFlip = !isFrontFacingCameraEnabled();

		mRestartEncoder = false;

		// Example: 640x480 gives cameraLevel 640 and outputLevel 480; the native pair is then
		// swapped when the picture is rotated 90 or 270 degrees, giving a portrait size.
		if (mKeepVideoProducerRatio) {
			int cameraLevel;
			int outputLevel;
			cameraLevel = mWidth > mHeight ? mWidth : mHeight;
			outputLevel = mWidth > mHeight ? mHeight : mWidth;

			int[] encoderParams = convertFromLevelRatioToProducerRatio(mCameraWidth, mCameraHeight, cameraLevel,
					outputLevel);
			if (mRotatePicture == 90 || mRotatePicture == 270) {
				mWidth = encoderParams[1];
				mHeight = encoderParams[0];
			} else{
				mWidth = encoderParams[0];
				mHeight = encoderParams[1];
			}
		}
		// Shares the EGL context current on this thread with the encoder so it can read the camera
		// texture.
		mEncoder.start(mWidth, mHeight, mBitrate, mCameraWidth, mCameraHeight, mRotatePicture,
				mHorizonrtalFlip, EGL14.eglGetCurrentContext());
		mEncoder.setWriter(mProxyVideoWriter);
	}

	/**
	 * Returns the action code, width, height and bitrate in kilobits, in that order as read by
	 * onDrawFrame, or null for no request.
	 */
	private native int[] getEncodeParams();

	/**
	 * Multiplies in float and truncates; for example (360, 3, 4) gives 270.
	 */
	private int multiply(int m1, float m2, float m3) {
		return (int) (m1 * m2 / m3);
	}

	private void releaseResources() {
		if (mGLView != null) {
			mGLView.onPause();
			// Keep a reference: the field is cleared below before the GL thread runs
			final CameraPreview camPreview = mCamPreview;
			// The renderer is released on the GL thread through queueEvent, after onPause has been
			// requested.
			mGLView.queueEvent(new Runnable() {
				@Override public void run() {
					camPreview.releaseRenderer(true);
				}
			});
		}

		// The camera is released before the encoder and writer are stopped.
		NgnCameraProducer.releaseCamera();

		if (mEncoder != null) {
			mEncoder.stop();
			mEncoder = null;
		}


		if (mProxyVideoWriter != null) {
			mProxyVideoWriter.close();
			mProxyVideoWriter = null;
		}

		if (mMainHandler != null) {
			// Drops a pending surface-available message so handleSetPreviewContainers cannot run
			// on the fields cleared below.
			mMainHandler.removeMessages(MSG_SURFACETEXTURE_AVAILABLE);
			mMainHandler = null;
		}

		if (mSurfaceTexture != null) {
			mSurfaceTexture.release();
			mSurfaceTexture = null;
		}

		mGestureListener = null;
		mGestureDetector = null;
		mFlipper = null;
		mContainer = null;
		mFlippeContainer = null;

		mGLView = null;
		mGlRenderListener = null;
		mCamPreview = null;

		mShouldPreviewBeBig = false;
		mHorizonrtalFlip = false;
	}


	@Override
	public void invalidate()
	{
		// Local resources are released before the native callback and producer are deleted, so no
		// writer keeps pushing into a deleted producer.
		super.invalidate();
		Log.d(TAG, "invalidate:");

		releaseResources();

		if(mProducerProxyCallback != null)
		{
			// Each wrapper is nulled after deletion, so a second invalidate skips it.
			mProducerProxyCallback.delete();
			mProducerProxyCallback = null;
		}

		if(mProducerProxy != null)
		{
			mProducerProxy.delete();
			mProducerProxy = null;
		}

		System.gc();
	}

	@Override
	public void setContext(Context context) {
		mContext = context;
	}

	@Override
	public View startPreview() {
		return startPreview(null);
	}

	@Override
	public View startPreview(Context context) {
		Log.d(TAG, "startPreview: ");
		if (context == null) {
			context = mContext;
		}
		mContext = context;
		if(mGLView == null &&
				mContext != null) {
			// Make sure all cameras are closed before using one between front and back
			NgnCameraProducer.releaseCamera();

			mShouldPreviewBeBig = false;
			mGlRenderListener = new NgnProxyVideoProducerMediaCodec.RendererListener();
			mMainHandler = new NgnProxyVideoProducerMediaCodec.MainHandler();
			mEncoder = new EncoderThread();
			mCamPreview = new CameraPreview();
			// Opens the camera at the size stored by prepareCallback, which is 0x0 if prepare has
			// not run yet.
			Camera.Size cameraSize = NgnCameraProducer.openCameraForMediaCodec(mWidth, mHeight);
			if(cameraSize != null) {
				mCameraWidth = cameraSize.width;
				mCameraHeight = cameraSize.height;
			}
			mRender = mCamPreview.createRenderer(mGlRenderListener);

			mProxyVideoWriter = new ProxyVideoWriter(mProducerProxy);

			mGLView = new GLSurfaceView(mContext);
			mGLView.setEGLContextClientVersion(2);
			mGLView.setRenderer(mRender);
			// Frames are drawn only on requestRender from onFrameAvailable, and the EGL context is
			// kept across onPause so pauseRenderer need not rebuild it.
			mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			mGLView.setPreserveEGLContextOnPause(true);
			mGLView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(final View p_v, final MotionEvent p_event) {
					// Until handleSetPreviewContainers creates the detector, touches are not
					// consumed.
					return mGestureDetector != null && mGestureDetector.onTouchEvent(p_event);
				}
			});

			checkOrientation();
		}
		return mGLView;
	}

	/**
	 * Stops the camera preview and releases the renderer with false, but keeps mGLView, so a later
	 * startPreview returns the same view.
	 */
	public void pauseRenderer() {
		NgnCameraProducer.stopPreview();
		if (mGLView != null) {
			mGLView.onPause();
			final CameraPreview camPreview = mCamPreview;
			mGLView.queueEvent(new Runnable() {
				@Override public void run() {
					camPreview.releaseRenderer(false);
				}
			});
		}
	}

	@Override
	public void togglePreviewSize() {
		/* Not Implemented */
	}

	@Override
	public void toggleCamera() {
		// If the other camera gives no size, the preview stays stopped; otherwise the existing
		// texture is reattached, the encoder restart is deferred to the next draw and the
		// projection updated.
		if (NgnCameraProducer.possibleToToggleCameraForMediaCodec()) {
			NgnCameraProducer.stopPreview();
			Camera.Size cameraSize = NgnCameraProducer.toggleCameraForMediaCodec(mWidth, mHeight);
			if(cameraSize != null) {
				mCameraWidth = cameraSize.width;
				mCameraHeight = cameraSize.height;
				NgnCameraProducer.setPreviewTexture(mSurfaceTexture);
				NgnCameraProducer.startPreview();
				restartEncoder();
				checkOrientation();
			}
		}
	}

	@Override
	public void takePicture(String fileName) {
		/* Not Implemented */
	}

	@Override
	public void pushBlankPacket() {
		/* Not Implemented */
	}

	@Override
	public void setScreenRotation(int rotation, int scRotation, int scOrientation) {
		// Only display and screen rotation are compared; an orientation-only change is stored but
		// triggers nothing.
		boolean bChanged = true;
		if (mDisplayRotation == rotation) {
			if (mScreenRotation == scRotation) {
				bChanged = false;
			}
		}
		// Reject any illegal rotation values
		if (rotation == -1 || scRotation == -1) {
			return;
		}

		mDisplayRotation = rotation;
		mScreenRotation = scRotation;
		mScreenOrientation = scOrientation;
		if (bChanged) {
			Log.d(TAG,
					String.format("Orientation changed: Disp. Rotation [%d], Sc. Rotation [%d], Sc. Orient. [%d]",
							rotation, mScreenRotation, mScreenOrientation));
			changeEncoder();
			checkOrientation();
		}
	}

	@Override
	public int getTerminalRotation() {
		// 90 in portrait, 0 otherwise; changePreviewWindowSize uses it to choose which screen
		// dimension sizes the preview.
		return NgnApplication.getContext().getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_PORTRAIT ? 90 : 0;
	}

	@Override
	public int getNativeCameraHardRotation(boolean frontFacingCamera) {
		return 0;
	}

	@Override
	public void setRotation(int rotation) {
		/* Not Implemented */
	}

	@Override
	public void setTerminalRotation(int rotation) {
		/* Not Implemented */
	}

	@Override
	public int compensCamRotation(boolean front) {
		return 0;
	}

	@Override
	public void setOnPause(boolean pause) {
		mPaused = pause;
	}

	@Override
	public boolean isFrontFacingCameraEnabled(){
		return NgnCameraProducer.isFrontFacingCameraEnabled();
	}

	@Override
	public void SetOrientationChanged(Camera camera) {}

	// Change preview position.
	// The coordinates origin is top left of terminal.
	// * All values are expressed in px *
	@Override
	public void setPreviewPos(int xLoc, int yLoc) {
		// Ignored until the containers are found, and while the flip animation flag is set.
		if (!mAnimation && mGLView != null && mContainer != null) {
			mContainer.setX(xLoc);
			mContainer.setY(yLoc);
		}
	}

	/**
	 * Stores the negotiated size and frame rate, then reopens the camera for that size and keeps the
	 * size it gives. It always reports success.
	 */
	private int prepareCallback(int width, int height, int fps) {
		Log.d(TAG, "Prepare(width=" + width + ", height=" + height + " fps=" + fps);
		// These become the encoder output size unless startEncoder or onDrawFrame replaces them.
		mWidth = width;
		mHeight = height;
		mFps = fps;

		// Make sure all cameras are closed before using one between front and back
		NgnCameraProducer.releaseCamera();

		// If no size is returned, the previous camera dimensions are kept.
		Camera.Size cameraSize = NgnCameraProducer.openCameraForMediaCodec(width, height);
		if(cameraSize != null) {
			mCameraWidth = cameraSize.width;
			mCameraHeight = cameraSize.height;
		}
		return 0;
	}

	/**
	 * Start and pause have no effect here; encoding begins when the renderer reports its surface
	 * texture.
	 */
	private int startCallback() {

		return 0;
	}

	private int pauseCallback() {

		return 0;
	}

	private int stopCallback() {
		// With mEncoder null, onDrawFrame returns early until onSurfaceTextureAvailable starts a
		// new encoder.
		if (mEncoder != null) {
			mEncoder.stop();
			mEncoder = null;
		}
		pauseRenderer();
		return 0;
	}


	/**
	 * Paints the flip container black during the animation, then shows the GL view and clears the
	 * animation flag.
	 */
	private final Animation.AnimationListener animListener =
			new Animation.AnimationListener() {
				@Override public void onAnimationStart(final Animation animation) {
					mFlippeContainer.setBackgroundColor
							(mGLView.getResources().getColor(android.R.color.black));
				}

				@Override public void onAnimationEnd(final Animation animation) {
					mGLView.setVisibility(View.VISIBLE);
					mAnimation = false;
				}

				@Override public void onAnimationRepeat(final Animation animation) {
					//nothing to do
				}
			};

	/**
	 * Forwards native lifecycle calls to the private callbacks of the producer given in its
	 * constructor.
	 */
	private class MyProxyVideoProducerCallback
			extends ProxyVideoProducerCallback
	{
		private NgnProxyVideoProducerMediaCodec mMyProducer;
		public MyProxyVideoProducerCallback(NgnProxyVideoProducerMediaCodec myVideoProducer)
		{
			mMyProducer = myVideoProducer;
		}

		@Override
		public int prepare(int width, int height, int fps) {
			return mMyProducer.prepareCallback(width, height, fps);
		}

		@Override
		public int start() {
			return mMyProducer.startCallback();
		}

		@Override
		public int pause() {
			return mMyProducer.pauseCallback();
		}

		@Override
		public int stop() {
			return mMyProducer.stopCallback();
		}
	}

	private class ProxyVideoWriter
			implements VideoEncoder.Writer
	{
		private ProxyVideoProducer mProducer;

		public ProxyVideoWriter(ProxyVideoProducer producer)
		{
			mProducer = producer;

		}

		@Override
		public void write(ByteBuffer buffer) {
			// Passes the buffer limit as the length to push.
			mProducer.push(buffer, buffer.limit());
		}

		@Override
		public void close() {
		}
	}

	private class RendererListener implements CameraPreview.IRendererListener {
		/**
		 * Action codes compared with the first element returned by getEncodeParams.
		 */
		private static final int action_none = 0;
		private static final int action_bw_up_down = 1;
		private static final int action_encode_key_frame = 2;

		public RendererListener() {
		}

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture texture) {
			// Posts the listener and container setup to the main handler, so frames arriving
			// before it runs do not request a render.
			mSurfaceTexture = texture;
			mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_SURFACETEXTURE_AVAILABLE, texture));

			if (NgnCameraProducer.isStarted(null)) {
				NgnCameraProducer.stopPreview();
			}

			// Any running preview is stopped first so the camera output can be moved onto this new
			// texture.
			NgnCameraProducer.setPreviewTexture(texture);
			if (!NgnCameraProducer.startPreview()) {
				Log.e(TAG, "Failed to start preview on texture surface availability");
			}

			if (mEncoder != null) {
				mEncoder.flush();
			}
			// The old encoder is flushed, then startEncoder stops and replaces it using the EGL
			// context current on this thread.
			startEncoder();
		}

		@Override
		public synchronized void onDrawFrame(int texName, SurfaceTexture surfTex) {
			if (mEncoder == null) {
				return;
			}
			EncoderThread encoder = mEncoder;
			// Polled each frame. Example: {1, 640, 480, 800} with a 320x240 encoder sets mBitrate
			// to 800000 and restarts; in the bitrate and key-frame cases this frame is not passed
			// to the encoder.
			int[] encode_params = getEncodeParams();
			if (encode_params != null) {
				switch (encode_params[0]) {
					case action_bw_up_down: {
						if (mWidth != encode_params[1] || mHeight != encode_params[2] ||
								mBitrate != (encode_params[3] * 1000)) {
							mWidth = encode_params[1];
							mHeight = encode_params[2];
							mBitrate = encode_params[3] * 1000;
							Log.d(TAG, "Apply new encode params " + mWidth + "x" + mHeight +
									", bitrate = " + mBitrate);
							startEncoder();
						}
						return;
					} /* no break: must be ensured to return */
					case action_encode_key_frame: {
						Log.d(TAG, "Apply action_encode_key_frame");
						encoder.flush();
						if (mRestartEncoder) {
							startEncoder();
						}
						return;
					} /* no break: must be ensured to return */
					case action_none: {
					} /* no break: should reach next code with default freq */
					default: break;
				}
			}
			// A deferred restart is applied before encoding, and the local reference is refreshed
			// because startEncoder replaced mEncoder.
			if (mRestartEncoder) {
				startEncoder();
				encoder = mEncoder;
				if (encoder == null) { //startEncoder() will nullify this!!
					return;
				}
			}
            encoder.setTextureId(texName);
			encoder.frameAvailable(surfTex);
		}

		@Override
		public void signalMainThread() {
			// Queues mCamPreview.signalGLThread onto the GL view's thread; the field is read when
			// the runnable runs.
			if (mGLView != null) {
				mGLView.queueEvent(new Runnable() {
					@Override
					public void run() {
						mCamPreview.signalGLThread();
					}
				});
			}
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * Returning true on the down event makes onTouch report it as handled, so the view keeps
		 * receiving the rest of the gesture and double taps can be detected.
		 */
		@Override
		public boolean onDown(final MotionEvent p_event)
		{
			//nothing to do
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(final MotionEvent p_e)
		{

			return super.onSingleTapConfirmed(p_e);
		}

		@Override
		public boolean onDoubleTap(final MotionEvent p_e)
		{
			mShouldPreviewBeBig = !mShouldPreviewBeBig;
			changePreviewWindowSize();
			return super.onDoubleTap(p_e);
		}
	}

	private int getCameraOrientation() {
		// Uses the last camera index for the front camera when there are several, otherwise index
		// 0.
		int cameraId;
		int numberOfCameras = NgnCameraProducer.getNumberOfCameras();
		if(numberOfCameras > 1 && NgnCameraProducer.isFrontFacingCameraEnabled())
		{
			cameraId = numberOfCameras - 1;
		}
		else
		{
			cameraId = 0;
		}

		Class cameraInfoClass = null;
		Object cameraInfoObj = null;
		int cameraOrientation = 0;

		// Finds Camera.CameraInfo, calls getCameraInfo and reads orientation by reflection; any
		// failure, including a missing class, returns 0.
		for (Class cls : Camera.class.getDeclaredClasses()) {
			if (cls.getSimpleName().equals("CameraInfo")) {
				cameraInfoClass = cls;
				break;
			}
		}

		try {
			Constructor cameraInfoConstructor = cameraInfoClass.getConstructor();
			cameraInfoObj = cameraInfoConstructor.newInstance();

			Method getCameraInfoMethod = Camera.class.getDeclaredMethod("getCameraInfo"
					, int.class, cameraInfoClass);
			getCameraInfoMethod.invoke(null, cameraId, cameraInfoObj);
			cameraOrientation = cameraInfoClass.getField("orientation").getInt(cameraInfoObj);

			// Compensate front cameras mounted upside down
			if(NgnApplication.isCameraRotated180() && isFrontFacingCameraEnabled()){
				// Example: a sensor orientation of 270 gives (270 + 180) % 360 = 90.
				cameraOrientation += 180;
				cameraOrientation = cameraOrientation % 360;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}

		return cameraOrientation;
	}

	/**
	 * Candidate screen orientations: PORTRAIT, LANDSCAPE, REVERSE PORTRAIT, REVERSE LANDSCAPE
	 * Take care that Reverse mean the same as portrait concerning rotation values
	 */
	private synchronized void calculateRotation() {
		// Example: front camera at 270 with display rotation 90 gives delta 270, then (360 - 540 %
		// 360) % 360 = 180; back camera at 90 with display rotation 0 gives 90.
		int calculatedRotation = 0;
		int cameraOrientation = getCameraOrientation();
		// Compute difference between camera orientation and display rotation
		int screenCamDelta = (360 - mDisplayRotation) % 360;
		// Rotation that could vary from 0 to <360 taking into account camera one
		if (NgnCameraProducer.isFrontFacingCameraEnabled()) {
			calculatedRotation = (360 - (cameraOrientation + screenCamDelta) % 360) % 360;
		} else {
			calculatedRotation = (cameraOrientation - screenCamDelta + 360) % 360;
		}

		mRotatePicture = calculatedRotation;
		Log.d(TAG, "Computed Picture Rotation: [" + mRotatePicture + "]. Context: Disp. Orient.: " + calculatedRotation +
			", Cam. Orient.: " + cameraOrientation + ", Disp. Rotation: " + mDisplayRotation + ", Sc. Rotation: " +
			mScreenRotation + ", Sc. Orient.: " + mScreenOrientation);
	}

	/**
	 * This function changes current encoder parameters.
	 * It is called upon screen rotation
	 * based on whether producer keeps content ratio or not.
	 */
	private synchronized void changeEncoder() {
		calculateRotation();
		// A kept ratio changes output width and height, so a full deferred restart is needed;
		// otherwise the running encoder is only rotated.
		if (mKeepVideoProducerRatio) {
			/** Need to restart because width and height have changed */
			restartEncoder();
		} else {
			if (mEncoder != null) {
				mEncoder.rotate(mRotatePicture);
			}
		}
	}

	/**
	 * This function is called upon camera toggling and screen rotation
	 * in order to update projection matrix
	 */
	private synchronized void checkOrientation() {
		// Resizes the preview first so the new calculator gets the current preview size; errors
		// are printed and the old calculator stays.
		int cameraOrientation = getCameraOrientation();

		try {
			changePreviewWindowSize();
			PictureCalculator calculator = new PictureCalculator(mCameraWidth, mCameraHeight);
			calculator.setSurfaceSize(mPreviewWidth, mPreviewHeight);

			// Example: screen rotation 0 and display rotation 90 give 90; a front camera at 270 is
			// then set to (720 - 270 + 90) % 360 = 180, while a back camera uses its sensor
			// orientation as is.
			int uncompensatedScreenRotation = (360 - mScreenRotation + mDisplayRotation) % 360;
			if (NgnCameraProducer.isFrontFacingCameraEnabled()) {
				calculator.setRotation((720 - cameraOrientation + uncompensatedScreenRotation) % 360);
			} else {
				calculator.setRotation(cameraOrientation);
			}
			calculator.setFlip(true);

			if(mCamPreview != null) {
				mCamPreview.setPictureCalc(calculator);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void changePreviewWindowSize() {
		// Does nothing until handleSetPreviewContainers has found mContainer, leaving the preview
		// size at its previous values.
		if (mContainer != null) {
			ViewGroup.LayoutParams lp = mContainer.getLayoutParams();

			DisplayMetrics dms = new DisplayMetrics();
			NgnApplication.getDefaultDisplay().getMetrics(dms);

			int scaleFactor = (mShouldPreviewBeBig) ? 2 : 4;
			mPreviewWidth = 0;
			mPreviewHeight = 0;

			int screenRot = getTerminalRotation();
			float propCamImg = (float) mCameraWidth / mCameraHeight;

			// Example: landscape, screen height 1080 and scale 4 give height 270; a 640x480 camera
			// then gives width 360.
			if (screenRot == 0) {
				mPreviewHeight = dms.heightPixels / scaleFactor;
				mPreviewWidth = (int) (mPreviewHeight * propCamImg);
			} else {
				mPreviewWidth = dms.widthPixels / scaleFactor;
				mPreviewHeight = (int) (mPreviewWidth * propCamImg);
			}

			if (!mKeepVideoProducerRatio) {
				// Forces a 4:3 box from the width, swapped for screen rotation 90 or 270; for
				// example 360x270 becomes 270x360.
				mPreviewHeight = multiply(mPreviewWidth, 3.0f, 4.0f);
				// Swap width and height
				if (mScreenRotation == 90 || mScreenRotation == 270) {
					int swap = mPreviewWidth;
					mPreviewWidth = mPreviewHeight;
					mPreviewHeight = swap;
				}
			}
			lp.width = mPreviewWidth;
			lp.height = mPreviewHeight;

			mContainer.setLayoutParams(lp);
		}
	}

	/**
	 * Native conversion; startEncoder reads its first two elements as output width and height.
	 */
	private native int[] convertFromLevelRatioToProducerRatio(int cameraWidth, int cameraHeight,
															  int leftLevel, int rightLevel);
}
