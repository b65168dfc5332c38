/*
 * Feeds camera preview frames to a native video producer and shows a movable, resizable local
 * preview on a TextureView. The native side drives the lifecycle through
 * MyProxyVideoProducerCallback: prepare records the negotiated size and fps, start starts the
 * camera preview (reopening the camera on the preview's surface texture if needed), pause stops
 * the preview and stop releases the camera. Each preview frame is copied into one shared direct
 * ByteBuffer guarded by mVideoFrameLock, pushed to the producer, and its array handed back to the
 * camera for reuse. A camera switch is only requested through mflip and is carried out by the next
 * frame callback, while mAnimation blocks moving, resizing and camera release. Display rotation
 * and camera mounting orientation are combined into the rotation sent to the producer and into the
 * preview's scale transform.
 */
package org.fenvavia.ngn.media;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnYuvTools;
import org.fenvavia.ngn.utils.ViewFlipper3D;
import org.fenvavia.tinyWRAP.ProxyVideoProducer;
import org.fenvavia.tinyWRAP.ProxyVideoProducerCallback;

public class NgnProxyVideoProducerGL extends NgnProxyVideoProducer {
    static final int DEFAULT_VIDEO_PREVIEW_WIDTH = 640;
    static final int DEFAULT_VIDEO_PREVIEW_HEIGHT = 480;
    private static final String TAG = NgnProxyVideoProducerGL.class.getCanonicalName();
    /**
     * Number of frame-sized arrays queued to the camera by startCameraPreview when callback
     * buffers are supported; onPreviewFrame hands each filled array back so it can be refilled.
     */
    private static final int CALLABACK_BUFFERS_COUNT = 2;
    /**
     * Evaluated once when the class loads, so every instance uses the same buffer-recycling mode.
     */
    private static final boolean sAddCallbackBufferSupported = NgnCameraProducer.isAddCallbackBufferSupported();
    private final MyProxyVideoProducerCallback mCallback;
    private final ProxyVideoProducer mProducer;
    private final INgnConfigurationService mConfigurationService;
    private final AnimatorSet mLoopbackAnimationSet = new AnimatorSet();
    private Context mContext;
    private MyProxyVideoProducerTexturePreview mPreview;
    private boolean mIsPreviewStarted = false;
    private int mWidth, mHeight, mFrameHeight, mFrameWidth, mFps;
    /**
     * Direct buffer holding one frame, sized by startCameraPreview or pushBlankPacket; it is
     * filled and pushed under mVideoFrameLock, and invalidate sets it to null to stop further
     * pushes.
     */
    private ByteBuffer mVideoFrame = null;
    private final Object mVideoFrameLock = new Object();
    private byte[] mVideoCallbackData;
    // camera switch requested
    private boolean mflip = false;
    /**
     * When true the preview covers half of the chosen screen side instead of a quarter;
     * FlipSizeCam toggles it and SetSizeCam reads it.
     */
    private boolean mBig = false;
    private int mX = 0;
    private int mY = 0;
    /**
     * Set by toggleCamera and cleared by flipCam or the flipper's animation end; while set,
     * setPreviewPos, togglePreviewSize and stopCallback's camera release are skipped.
     */
    private boolean mAnimation = false;
    //screen orientation (0 90 180 270)
    private int mScreenRotation = 0;
    /**
     * Replayed by flipCam through setScreenRotation so the producer rotation is recomputed for the
     * newly selected camera.
     */
    private int mLastScreenRotation = 0;
    private int mDeviceOrientation = 0;
    /**
     * Selects which display dimension SetSizeCam treats as the screen side (height for 0 and 180,
     * width for 90 and 270).
     */
    private int mScreenOrientation = 0;
    /**
     * One-shot flag: the next pushed frame is saved under mPictureName and the flag is cleared.
     */
    private boolean mMakePicture = false;
    private String mPictureName;
    /**
     * Chooses whether startCameraPreview matches the camera's own aspect ratio or a fixed one when
     * picking a preview size.
     */
    private boolean mKeepVideoProducerRatio = false;
    /**
     * Camera frame callback: either performs a pending camera switch or copies the frame into
     * mVideoFrame and pushes it to the producer.
     */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Frames arriving after invalidate, before startCameraPreview allocated the buffer, or
            // with no camera are dropped.
            if (!mValid || mVideoFrame == null || data == null || camera == null) {
                return;
            }
            // The frame that triggers a switch is not pushed; mflip is cleared first so only one
            // switch happens per request.
            if (mflip && mPreview != null) {
                mflip = false;
                flipCam(data, camera);
            } else {
                synchronized (mVideoFrameLock) {
                // Checked again under the lock because invalidate may have cleared the buffer
                // after the unlocked check above.
                if (mVideoFrame == null) {
                    return;
                }
                // put throws if data is longer than the remaining capacity, so the buffer must be
                // at least one frame of the current preview size, which startCameraPreview
                // ensures.
                mVideoFrame.put(data);
                // The whole capacity is pushed, so a buffer left larger than the frame by the
                // grow-only allocation also sends its trailing bytes.
                mProducer.push(mVideoFrame, mVideoFrame.capacity());
                if (mMakePicture) {
                    // The saved image is treated as NV21 with the camera's current preview
                    // dimensions, not mFrameWidth/mFrameHeight.
                    NgnYuvTools.savePicture(mContext, NgnYuvTools.ePictureFormat.NV21, mPictureName, mVideoFrame, camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height);
                    mMakePicture = false;
                }
                ((Buffer) mVideoFrame).rewind();
                // Returns this array to the camera's buffer queue; when not supported nothing is
                // queued here.
                if (sAddCallbackBufferSupported) {
                    NgnCameraProducer.addCallbackBuffer(camera, data);
                }
                }
            }
        }
    };

    /**
     * Registers the callback with the native producer, so prepare/start/pause/stop arrive through
     * MyProxyVideoProducerCallback from then on.
     */
    public NgnProxyVideoProducerGL(BigInteger id, ProxyVideoProducer producer) {
        super(id, producer);
        mProducer = producer;
        mCallback = new MyProxyVideoProducerCallback(this);
        mProducer.setCallback(mCallback);
        // default values
        mWidth = 176;
        mHeight = 144;
        mFps = 25;
        mBig = false;
        mX = 0;
        mY = 0;
        mConfigurationService = NgnEngine.getInstance().getConfigurationService();
        Log.d(TAG, "Valeur de NgnConfigurationEntry.DEFAULT_IVES_KEEP_PRODUCER_RATIO = false");
        // The same configuration flag decides local size selection and is also passed to the
        // producer below so both sides agree.
        mKeepVideoProducerRatio = mConfigurationService.getBoolean("IVES_KEEP_PRODUCER_RATIO.", false);
        Log.d(TAG, "Valeur de NgnConfigurationEntry.IVES_KEEP_PRODUCER_RATIO = " + mKeepVideoProducerRatio);
        mProducer.sendCameraRatioPictures(mConfigurationService.getBoolean("IVES_KEEP_PRODUCER_RATIO.", false));
    }

    @Override
    public void invalidate() {
        super.invalidate();
        Log.d(TAG, "invalidate");
        synchronized (mVideoFrameLock) {
            mVideoFrame = null;
        }
        System.gc();
    }

    @Override
    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public final View startPreview(Context context) {
        Log.d(TAG, "Start preview context:" + context);
        if (context == null) {
            context = mContext;
        }
        mContext = context;
        if ((mPreview == null) && (mContext != null)) {
            mPreview = new MyProxyVideoProducerTexturePreview(this);
        }
        if (mPreview != null) {
            mPreview.setVisibility(View.VISIBLE);
            mPreview.bringToFront();
        } else {
            Log.e(TAG, "Render preview creation failed ");
        }
        return mPreview;
    }

    @Override
    public final View startPreview() {
        return startPreview(null);
    }

    @Override
    public void pushBlankPacket() {
        // Pushes the current buffer, allocating one of (w*h*3)>>1 bytes if none exists; for the
        // default 176x144 that is 38016 bytes. A freshly allocated direct buffer is zero-filled,
        // otherwise the last frame's bytes are resent.
        if (mValid && mProducer != null) {
            synchronized (mVideoFrameLock) {
                if (mVideoFrame == null) {
                    mVideoFrame = ByteBuffer.allocateDirect((mWidth * mHeight * 3) >> 1);
                }
                mProducer.push(mVideoFrame, mVideoFrame.capacity());
            }
        }
    }

    @Override
    public void toggleCamera() {
        // This only requests the switch, which happens on the next preview frame. mAnimation then
        // blocks moving and resizing the preview until the switch is done.
        if (mValid && mStarted && !mPaused && mProducer != null) {
            mflip = true;
            mAnimation = true;
        }
    }

    @Override
    public void takePicture(String pictureName) {
        mMakePicture = true;
        mPictureName = pictureName;
    }

    @Override
    public void setScreenRotation(int screenRotation, int rotation, int screenOrientation) {
        Log.d(TAG, "setScreenRotation New screen displayRotation: " + screenRotation + " rotation:" + rotation + " , screenOrientation:" + screenOrientation);
        mScreenRotation = rotation;
        mScreenOrientation = screenOrientation;
        mLastScreenRotation = rotation;
        int camOrient = getNativeCameraHardRotation(false);
        Log.d(TAG, "setScreenRotation camOrient: " + camOrient);
        // Converts the display rotation into the opposite direction, e.g. 90 becomes 270; 0 stays
        // 0 thanks to the modulo.
        int value = (360 - mScreenRotation) % 360;
        int cameraHardRotation = 0;
        if (NgnCameraProducer.isFrontFacingCameraEnabled()) {
            cameraHardRotation = (720 - camOrient + value) % 360;
        } else {
            cameraHardRotation = (camOrient + 720 - value) % 360;
        }
        setRotation(cameraHardRotation);
        // The preview transform depends on the rotation, so it is recomputed once a preview has
        // started.
        if (mIsPreviewStarted) {
            mPreview.SetSizeCam(mFrameWidth, mFrameHeight);
        }
    }

    @Override
    public synchronized void setTerminalRotation(final int rotation) {
    }

    @Override
    public int getTerminalRotation() {
        return  (NgnApplication.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? 90 : 0;
    }

    @Override
    public int getNativeCameraHardRotation(boolean fromScratch) {
        int deviceRotation = 0;
        int numberOfCameras = NgnCameraProducer.getNumberOfCameras();
        boolean isFrontCamera = numberOfCameras > 1 && NgnCameraProducer.isFrontFacingCameraEnabled();
        int cameraID = isFrontCamera ? numberOfCameras - 1 : 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraID, info);
        WindowManager mWindowManager = NgnEngine.getInstance().getMainActivity().getWindowManager();
        int rotation = mWindowManager.getDefaultDisplay().getRotation();
        // A rotation value outside the four constants leaves deviceRotation at 0.
        switch (rotation) {
            case Surface.ROTATION_0: deviceRotation = 0;
                break;
            case Surface.ROTATION_90: deviceRotation = 90;
                break;
            case Surface.ROTATION_180: deviceRotation = 180;
                break;
            case Surface.ROTATION_270: deviceRotation = 270;
                break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + deviceRotation) % 360;
            // Front images are mirrored, so the angle is turned the other way; the outer modulo
            // keeps 0 at 0 instead of 360.
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.orientation - deviceRotation + 360) % 360;
        }
        Log.d(TAG, "getNativeCameraHardRotation result: " + result);
        return result;
    }

    @Override
    public int compensCamRotation(boolean fromScratch) {
        if (NgnApplication.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return 0;
        }
        int cameraHardRotation = getNativeCameraHardRotation(false);
        Log.d(TAG, "compensCamRotation cameraHardRotation: " + cameraHardRotation);
        return cameraHardRotation;
    }

    @Override
    public boolean isFrontFacingCameraEnabled() {
        return NgnCameraProducer.isFrontFacingCameraEnabled();
    }

    @Override
    public void setRotation(final int rotation) {
        Log.d(TAG, "setRotation: " + rotation);
        if (mProducer != null && mValid) {
            mProducer.setRotation(rotation);
        }
    }

    @Override
    public void setOnPause(boolean paused) {
        if (mPaused == paused) return;
        try {
            if (mStarted != false) {
                if (paused) {
                    NgnCameraProducer.stopPreview();
                } else {
                    NgnCameraProducer.startPreview();
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        mPaused = paused;
    }

    private synchronized int prepareCallback(int width, int height, int fps) {
        // Stores the larger side as width and the smaller as height, e.g. prepare(144, 176, 15)
        // gives 176x144; equal sides stay equal. Frame size starts equal to the requested size
        // until startCameraPreview picks a camera size.
        Log.d(TAG, "prepareCallback(" + width + "," + height + "," + fps + ")");
        mWidth = (width > height) ? width : height;
        mHeight = (height < width) ? height : width;
        mFrameWidth = mWidth;
        mFrameHeight = mHeight;
        mFps = fps;
        mPrepared = true;
        return 0;
    }

    private synchronized int startCallback() {
        Log.d(TAG, "startCallback");
        // mStarted is set before the camera work so setOnPause acts on later pause requests even
        // if starting fails here.
        mStarted = true;
        if (mPreview != null) {
            // If the camera cannot be started as it is, it is released and reopened once on the
            // preview's surface texture when available, then started again.
            if (!startCameraPreview()) {
                NgnCameraProducer.releaseCamera();
                try {
                    SurfaceTexture texture = mPreview.getSurfaceTexture();
                    if (texture != null) {
                        // Opened with the requested size and fps and this class's frame callback,
                        // so frames flow into previewCallback once the preview starts.
                        NgnCameraProducer.openCameraForTexturePreview(mFps, mWidth, mHeight, texture, previewCallback);
                        startCameraPreview();
                    }
                } catch (Exception e) { Log.e(TAG, "startCallback OpenCamera failed :" + e.toString()); }
            }
        }
        return 0;
    }

    private synchronized int pauseCallback() {
        Log.d(TAG, "pauseCallback");
        // Goes through setOnPause, so a second pause without a resume does not stop the preview
        // again.
        setOnPause(true);
        return 0;
    }

    private synchronized int stopCallback() {
        Log.d(TAG, "stopCallback");
        // The camera is not released while mAnimation is set. toggleCamera sets it, and it is
        // cleared once the camera switch is done or the flipper animation ends.
        if (mPreview != null && !mAnimation) {
            NgnCameraProducer.releaseCamera();
        }
        mStarted = false;
        return 0;
    }

    @Override
    public synchronized void SetOrientationChanged(Camera camera) {
        if (camera != NgnCameraProducer.getCamera()) {
            Log.e(TAG, "camera != NgnCameraProducer.getCamera ! fix your code !");
        }
        NgnCameraProducer.stopPreview();
        startCameraPreview();
    }

    /**
     * Configures and starts the shared camera; returns false when there is no camera,
     * configuration fails or the preview does not start, and records the outcome in
     * mIsPreviewStarted.
     */
    private synchronized boolean startCameraPreview() {
        final Camera camera = NgnCameraProducer.getCamera();
        Log.d(TAG, ">> StartCameraPreview:" + camera);
        boolean success = camera != null && mProducer != null;
        if (success) {
            final Camera.Parameters parameters = camera.getParameters();
            boolean validCamera = true;
            try {
                Camera.Size cameraSize = parameters.getPreviewSize();
                if (mProducer != null && cameraSize != null && super.isValid()) {
                    // The camera size is renegotiated only when it differs from the size requested
                    // in prepare.
                    if (mWidth != cameraSize.width || mHeight != cameraSize.height) {
                        // Aspect ratio in hundredths, integer-truncated: 640x480 gives 64000/480 =
                        // 133.
                        final int cameraRatio = (cameraSize.width * 100) / cameraSize.height;
                        Camera.Size videoSize;
                        if (mKeepVideoProducerRatio) {
                            videoSize = NgnCameraProducer.getCameraBestPreviewSize(mWidth, mHeight, cameraRatio);
                        } else {
                            // 133 is what the same formula yields for a 640x480 camera, used here
                            // regardless of the camera's actual ratio.
                            videoSize = NgnCameraProducer.getCameraBestPreviewSize(mWidth, mHeight, 133);
                        }
                        if (cameraSize != null) {
                            mFrameWidth = videoSize.width;
                            mFrameHeight = videoSize.height;
                        } else {
                            mFrameWidth = cameraSize.width;
                            mFrameHeight = cameraSize.height;
                        }
                        Log.w(TAG, String.format("[VIDEO] StartCameraPreview " +
                                        "requested size [%d x %d] " +
                                        "original size [%d x %d] " +
                                        "grabbed video size [%d x %d]",
                                mWidth, mHeight, cameraSize.width, cameraSize.height, mFrameWidth, mFrameHeight));
                        parameters.setPreviewSize(mFrameWidth, mFrameHeight);
                        camera.setParameters(parameters);
                        Log.d(TAG,String.format("[VIDEO] mProducer.setActualCameraOutputSize [%d x %d]", mFrameWidth, mFrameHeight));
                        // The producer is told the size actually grabbed, which may differ from
                        // the size it requested.
                        mProducer.setActualCameraOutputSize(mFrameWidth, mFrameHeight);
                    }
                }
                Log.d(TAG, String.format("StartCameraPreview [%d x %d ]",mFrameWidth, mFrameHeight));
                // 12 bits per pixel, and >>3 turns bits into bytes: 640x480 gives 3686400 bits,
                // i.e. 460800 bytes.
                final int bytesPerPixels = 12;
                int size = (mFrameWidth * mFrameHeight * bytesPerPixels) >> 3;
                synchronized (mVideoFrameLock) {
                    // Grow-only: a buffer at least as large is kept, so switching to a smaller
                    // size keeps the larger buffer.
                    if (mVideoFrame == null || mVideoFrame.capacity() < size) {
                        mVideoFrame = ByteBuffer.allocateDirect(size);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "StartCameraPreview, setPreviewSize:" + e.toString());
                e.getStackTrace();
                validCamera = false;
            }
            // continuous auto-focus
            if (validCamera) {
                // Any mode other than fixed is replaced by continuous video focus; a failure here
                // is logged and does not fail the start.
                boolean autofocus = !parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_FIXED);
                Log.d(TAG, "Set autofocus : " + autofocus);
                if (autofocus) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    try {
                        camera.setParameters(parameters);
                    } catch (Exception e) { Log.e(TAG, "setFocusMode failed " + e.toString()); }
                }
            }
            Log.e(TAG, "Start camera preview sdk: " + NgnApplication.getSDKVersion());
            if (validCamera) {
                try {
                    // Orients the local loopback image with the same rotation computed for the
                    // producer.
                    int cameraHardRotation = getNativeCameraHardRotation(false);
                    Log.d(TAG,String.format("setDisplayOrientation (image locale de la loopback) [%d] ", cameraHardRotation));
                    if (!NgnCameraProducer.setDisplayOrientation(camera, cameraHardRotation)) {
                        Log.e(TAG, "setDisplayOrientation failed ");
                    } else {
                        validCamera = true;
                    }
                } catch (Exception ex) {Log.e(TAG, "setDisplayOrientation failed " + ex.getMessage());}
            }
            try {
                // Queues CALLABACK_BUFFERS_COUNT arrays the size of mVideoFrame, so each frame
                // delivered fits the buffer put into by onPreviewFrame.
                if (validCamera && sAddCallbackBufferSupported) {
                    synchronized (mVideoFrameLock) {
                        for (int i = 0; i < CALLABACK_BUFFERS_COUNT; ++i) {
                            if ( i == 0 || mVideoCallbackData == null) {
                                mVideoCallbackData = new byte[mVideoFrame.capacity()];
                            }
                            NgnCameraProducer.addCallbackBuffer(camera, new byte[mVideoFrame.capacity()]);
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "StartCameraPreview, AddCallbackBuffer failed " + ex.toString());
                validCamera = false;
            }
            if (!validCamera) {
                success = validCamera;
            } else {
                // Start preview
                try {
                    // The preview transform is applied only after the camera preview has started.
                    NgnCameraProducer.startPreview();
                    mPreview.SetSizeCam(mFrameWidth, mFrameHeight);
                } catch (Exception ex) {
                    Log.e(TAG, "StartCameraPreview, startPreview failed :" + ex.getMessage());
                    success = false;
                }
            }
        }
        mIsPreviewStarted = success;
        Log.d(TAG, "<<StartCameraPreview " + success);
        return success;
    }

    /**
     * Fades the preview out over 500 ms and marks the texture stale, so onSurfaceTextureUpdated
     * restores full alpha only once new frames arrive after the fade. Then the camera is toggled,
     * restarted and its rotation reapplied before mAnimation is cleared.
     */
    private synchronized void flipCam(byte[] data, Camera camera) {
        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(mPreview, "alpha", 1, 0);
        alphaAnimation.setDuration(500);
        mLoopbackAnimationSet.play(alphaAnimation);
        mLoopbackAnimationSet.setStartDelay(0);
        mLoopbackAnimationSet.start();
        mPreview.isTextureUpdated = false;
        NgnCameraProducer.toggleCamera();
        startCameraPreview();
        setScreenRotation(mLastScreenRotation, mLastScreenRotation, mScreenOrientation);
        mAnimation = false;
    }

    @Override
    public synchronized void setPreviewPos(int x, int y) {
        if (!mAnimation && mPreview != null) {
            if (NgnApplication.getSDKVersion() >= 11) {
                mPreview.mContainer.setX(x);
                mPreview.mContainer.setY(y);
            } else {
                mPreview.mContainer.layout(x, y, mWidth + x, mHeight + y);
            }
        }
    }

    @Override
    public synchronized void togglePreviewSize() {
        if (!mAnimation && mPreview != null) {
            mPreview.FlipSizeCam();
        }
    }
    @Override
    public void finalize() {}

    /**
     * Local preview view; it starts the camera when its surface texture appears and resizes its
     * container and transform to the frame ratio.
     */
    class MyProxyVideoProducerTexturePreview extends TextureView implements TextureView.SurfaceTextureListener {
        private final NgnProxyVideoProducerGL myProducer;
        private SurfaceHolder mHolder;
        private GestureDetector mGestureDetector;
        private TextureView mTextureView;
        private ViewFlipper3D mFlipper = null;
        private View mFlippeContainer = null;
        /**
         * Grandparent view whose layout parameters FlipSizeCam and SetSizeCam resize; set by
         * onSurfaceTextureAvailable's reopen path.
         */
        private View mContainer = null;
        private int mPrevW = 0;
        private int mPrevH = 0;
        /**
         * False after a camera switch until a texture update arrives with no fade running; then
         * alpha goes back to 1.
         */
        private boolean isTextureUpdated = false;
        MyProxyVideoProducerTexturePreview(NgnProxyVideoProducerGL producer) {
            super(producer.mContext);
            Log.d(TAG, ">>MyProxyVideoProducerTexturePreview");
            myProducer = producer;
            mTextureView = new TextureView(getContext());
            mGestureDetector = new GestureDetector(producer.mContext,new GestureListener());
            Log.d(TAG, "<<MyProxyVideoProducerTexturePreview");
            setSurfaceTextureListener(this);
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.d(TAG, "onSurfaceTextureAvailable");
            try {
                if (!NgnCameraProducer.isStarted(null)) {
                    if (!startCameraPreview()) {
                        NgnCameraProducer.releaseCamera();
                        try {
                            if (mFlippeContainer != null) {
                                mFlippeContainer = null;
                            }
                            // The direct parent hosts the flipper animation; its parent is the
                            // container whose size the preview code changes.
                            mFlippeContainer = (View)getParent();
                            if (mContainer != null) {
                                mContainer = null;
                            }
                            mContainer = (View)mFlippeContainer.getParent();
                            if (mFlipper != null) {
                                mFlipper = null;
                            }
                            mFlipper = new ViewFlipper3D(mFlippeContainer, animListener);
                            mPrevW = width;
                            mPrevH = height;
                            NgnCameraProducer.openCameraForTexturePreview(mFps, mWidth, mHeight, surface, previewCallback);
                            Log.d(TAG, "startcamerapreview");
                            startCameraPreview();
                        } catch (Exception e) { Log.e(TAG, "startCallback OpenCamera failed :" + e.toString());}
                    }
                }
            } catch (Exception e) { Log.e(TAG, e.toString());}
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            try {
                if (!NgnCameraProducer.isStarted(null)) {
                    if (!startCameraPreview()) {
                        NgnCameraProducer.releaseCamera();
                        try {
                            mPrevW = width;
                            mPrevH = height;
                            NgnCameraProducer.openCameraForTexturePreview(mFps, mWidth, mHeight, surface, previewCallback);
                            startCameraPreview();
                        } catch (Exception e) { Log.e(TAG, "startCallback OpenCamera failed :" + e.toString());}
                    }
                }
            } catch (Exception e) { Log.e(TAG, e.toString());}
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.d(TAG, "Destroy Preview");
            try {
                NgnCameraProducer.releaseCamera();
            } catch (Exception e) {Log.e(TAG, "surfaceDestroyed failed " + e.toString());}
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            if (isTextureUpdated == false) {
                if (!mLoopbackAnimationSet.isRunning()) {
                    mPreview.setAlpha(1);
                    isTextureUpdated = true;
                } else {
                    mLoopbackAnimationSet.cancel();
                    mPreview.setAlpha(0);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return mGestureDetector.onTouchEvent(event);
        }

        private class GestureListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Log.d(TAG,"onSingleTapUp");
                // Requests a camera switch that the next frame callback performs, without setting
                // mAnimation.
                mflip = true;
                return super.onSingleTapConfirmed(e);
            }
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // A double tap toggles between the quarter and half screen preview size.
                FlipSizeCam();
                return super.onDoubleTap(event);
            }
        }

        /**
         * Receives the 3D flipper's animation events: the container is painted black at start, and
         * at the end the preview is shown and mAnimation cleared.
         */
        private final Animation.AnimationListener animListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d(TAG,"onAnimationEnd");
                mPreview.setVisibility(View.VISIBLE);
                mAnimation = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Log.d(TAG,"onAnimationRepeat");
            }

            @Override
            public void onAnimationStart(Animation animation) {
                Log.d(TAG,"onAnimationStart");
                mFlippeContainer.setBackgroundColor(getResources().getColor(android.R.color.black));
            }
        };

        private void FlipSizeCam( ) {
            // Doubles or halves the container's current layout size; e.g. 330x270 becomes 660x540
            // and halving returns to 330x270, while odd sizes lose a pixel on halving.
            mBig = !mBig;
            ViewGroup.LayoutParams params = mContainer.getLayoutParams();
            final int w = mBig ? (params.width * 2) : (params.width / 2);
            final int h = mBig ? (params.height * 2) : (params.height / 2);
            Log.d(TAG,String.format("FlipSizeCam new size [%d x %d ]  ",w, h));
            params.width = w;
            params.height = h;
            mContainer.setLayoutParams(params );
            if (mIsPreviewStarted) {
                mPreview.SetSizeCam(mFrameWidth, mFrameHeight);
            }
        }

        /**
         * Sizes the container to a quarter or half of the chosen screen side with the requested
         * w/h ratio, then scales the texture so frames of cx by cy are not stretched. Example:
         * 176x144 gives r of about 1.222; a 1080-pixel side with rotation 0 gives h = 270 and w =
         * 330.
         */
        private void SetSizeCam(int cx, int cy) {
            Matrix matrix = new Matrix();
            int w = (mWidth != 0) ? mWidth : DEFAULT_VIDEO_PREVIEW_WIDTH;
            int h = (mHeight != 0) ? mHeight : DEFAULT_VIDEO_PREVIEW_HEIGHT;
            float r = (float) w / (float)h;
            float pivotX = w / 2.0f;
            float pivotY = h / 2.0f;
            float sx = 1, sy = 1;
            ViewGroup.LayoutParams params = mContainer.getLayoutParams();
            DisplayMetrics metrics = new DisplayMetrics();
            NgnApplication.getDefaultDisplay().getMetrics(metrics);
            int screenWith = 0;
            Log.d(TAG, "setSizeCam mScreenOrientation: "+ mScreenOrientation);
            // Any other orientation value leaves screenWith at 0, which collapses the computed
            // preview size to zero.
            switch (mScreenOrientation) {
                case 0:
                    screenWith = metrics.heightPixels;
                    break;
                case 90:
                    screenWith = metrics.widthPixels;
                    break;
                case 180:
                    screenWith = metrics.heightPixels;
                    break;
                case 270:
                    screenWith = metrics.widthPixels;
                    break;
            }
            // preview size: a quarter (or half when enlarged) of the screen
            switch(mScreenRotation) {
                case 0 :
                    h = (screenWith / (mBig ? 2 : 4));
                    w = (int)(h * r);
                    break;
                case 90 :
                    w = screenWith / (mBig ? 2 : 4);
                    h = (int)(w * r);
                    break;
                case 180 :
                    h = screenWith / (mBig ? 2 : 4);
                    w = (int)(h * r);
                    break;
                case 270 :
                    w = screenWith / (mBig ? 2 : 4);
                    h = (int)(w * r);
                    break;
            }
            // Combined camera and screen rotation; values that are not multiples of 90 match no
            // case and leave the scale at 1.
            int cameraRotation = (getNativeCameraHardRotation(false) + mScreenRotation) % 360;
            switch (cameraRotation) {
                case 0 : {
                    sy = 1;
                    pivotY = h / 2.0f;
                    // Frame ratio over requested ratio: a 640x480 frame with a 176x144 request
                    // gives 1.333/1.222, about 1.09; equal ratios give 1.
                    sx = (float) cx / (float) cy / r;
                    pivotX = w / 2.0f;
                    break;
                }
                case 90: {
                    // Same correction for a sideways camera, inverted because frame width and
                    // height are swapped on screen.
                    sy = r / ((float) cy / (float) cx);
                    sx = 1;
                    pivotX = w / 2;
                    pivotY = h / 2;
                    break;
                }
                case 180: {
                    sy = 1;
                    pivotY = h / 2.0f;
                    sx = (float) cx / (float) cy / r;
                    pivotX = w / 2.0f;
                    break;
                }
                case 270: {
                    sy = r / ((float) cy / (float) cx);
                    sx = 1;
                    pivotX = w / 2;
                    pivotY = h / 2;
                    break;
                }
            }
            // For rotations 90 and 270 the scale factors are applied swapped to match the rotated
            // axes.
            switch(mScreenRotation) {
                case 0 : {
                    params.height = h;
                    params.width = (int)(params.height * r);
                    matrix.setScale(sx, sy, pivotX, pivotY);
                    break;
                }
                case 90 :{
                    params.width = w;
                    params.height = (int)(params.width * r);
                    matrix.setScale(sy, sx, pivotX, pivotY);
                    break;
                }
                case 180 : {
                    params.height = h;
                    params.width = (int)(params.height * r);
                    matrix.setScale(sx, sy, pivotX, pivotY);
                    break;
                }
                case 270 :{
                    params.width = w;
                    params.height = (int)(params.width * r);
                    matrix.setScale(sy, sx, pivotX, pivotY);
                    break;
                }
            }
            // The transform applies to the texture content, while the layout change below resizes
            // the container around it.
            setTransform(matrix);
            mContainer.setLayoutParams(params);
        }
    }

    /**
     * Static bridge from the native producer's callbacks to this instance; each call forwards to a
     * synchronized method, so callbacks never run alongside other synchronized methods of the
     * producer.
     */
    static class MyProxyVideoProducerCallback extends ProxyVideoProducerCallback {
        final NgnProxyVideoProducerGL myProducer;
        public MyProxyVideoProducerCallback(NgnProxyVideoProducerGL producer) {
            myProducer = producer;
        }

        @Override
        public int prepare(int width, int height, int fps) {
            return myProducer.prepareCallback(width, height, fps);
        }

        @Override
        public int start() {
            return myProducer.startCallback();
        }

        @Override
        public int pause() {
            return myProducer.pauseCallback();
        }

        @Override
        public int stop() {
            return myProducer.stopCallback();
        }
    }
}
