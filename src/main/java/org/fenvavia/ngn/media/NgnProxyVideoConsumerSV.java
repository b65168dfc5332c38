/*
 * Draws remote video frames from a native tinyWRAP ProxyVideoConsumer onto an Android SurfaceView.
 * The native side calls the nested callback class, which forwards to the private *Callback
 * methods. prepare allocates an RGB565 bitmap and a direct ByteBuffer and registers that buffer
 * with the native consumer. Frames then come in one of two ways: consume draws at once on the
 * calling thread, while bufferCopied posts a message to a looper thread that startPreview creates.
 * That thread's handler reallocates buffers when the remote size changes and otherwise calls
 * drawFrame. drawFrame, stopPreview and the rotation setters synchronize on this instance and
 * share the cached bitmaps, matrix and draw sizes.
 */
package org.fenvavia.ngn.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.events.NgnMediaPluginEventArgs;
import org.fenvavia.ngn.events.NgnMediaPluginEventTypes;
import org.fenvavia.tinyWRAP.ProxyVideoConsumer;
import org.fenvavia.tinyWRAP.ProxyVideoConsumerCallback;
import org.fenvavia.tinyWRAP.ProxyVideoFrame;

public class NgnProxyVideoConsumerSV extends NgnProxyVideoConsumer {
    private static final String TAG = NgnProxyVideoConsumerSV.class.getCanonicalName();

    /* ====================================================
     * 			Members
     * ====================================================
     */
    private static final int DEFAULT_VIDEO_FPS = 15;

    /**
     * Created on the looper thread in startPreview and cleared by stopPreview; the handler and
     * drawFrame check it for null before each use, because frames can still arrive after the
     * preview is dropped.
     */
    private MyProxyVideoConsumerPreview mPreview;
    private final MyProxyVideoConsumerCallback mCallback;
    private final ProxyVideoConsumer mConsumer;
    /**
     * Only invalidate takes this lock when it clears mVideoFrame; the drawing paths read the
     * buffer without it.
     */
    private final Object mVideoFrameLock = new Object();
    /**
     * Direct buffer that the native consumer writes pixels into after setConsumeBuffer. It holds
     * w*h*2 bytes from prepare (RGB565 uses two bytes per pixel), or the size the native side
     * reports when the handler reallocates it.
     */
    private ByteBuffer mVideoFrame =  null;
    /**
     * Cached rotation matrix; every size, rotation, surface or fullscreen change sets it to null
     * so drawFrame rebuilds it for the new geometry.
     */
    private Matrix mMatrix;
    /**
     * Frame-sized all-black image that drawFrame paints over the whole surface while a fullscreen,
     * rotation or surface change settles.
     */
    private Bitmap mRGB565BlackBitmap =  null;
    private Bitmap mRGB565Bitmap =  null;
    /**
     * Centre crop of the frame with the surface's aspect ratio, used only in fullscreen; allocated
     * lazily and freed whenever the geometry changes.
     */
    private Bitmap mRGBCroppedBitmap = null;
    /**
     * Holds the frame rotated by 90/270 degrees, or by 180 degrees in windowed mode, so its size
     * matches the rotated frame.
     */
    private Bitmap mRGBRotBitmap = null;
    /**
     * Counts the calls that drew the black screen; the pending change is committed when it reaches
     * 2.
     */
    private int mFrameDisplay=0;
    /**
     * Zero means "not yet measured"; drawFrame fills these from the preview rectangles on the next
     * frame.
     */
    private int mSurfaceDrawWidth=0;
    private int mSurfaceDrawHeight=0;

    private Context mContext;

    /**
     * Looper and handler of the thread that startPreview creates; bufferCopiedCallback posts frame
     * notices to mHandler.
     */
    private Looper mLooper;
    private Handler mHandler;

    /**
     * Frame size and rate given to the preview; they keep their constructor defaults until prepare
     * or a remote size change updates them.
     */
    private int mWidth, mHeight, mFps;

    /* ====================================================
     * 			Constructors
     * ====================================================
     */
    public NgnProxyVideoConsumerSV(BigInteger id, ProxyVideoConsumer consumer){
        // Registering the callback makes the native consumer call prepare, start, consume,
        // bufferCopied, pause and stop on this instance.
        super(id, consumer);
        mConsumer = consumer;
        mCallback = new MyProxyVideoConsumerCallback(this);
        mConsumer.setCallback(mCallback);
        mWidth = 176;
        mHeight = 144;
        mFps = DEFAULT_VIDEO_FPS;
    }

    /**
     * Frees the scaled, cropped and rotated bitmaps and drops the frame buffer and the matrix. Any
     * later callback then fails its mRGB565Bitmap null check and returns -1 until prepare runs
     * again.
     */
    @Override
    public void invalidate() {
        Log.d(TAG,"invalidate");
        super.invalidate();
        if(mRGBCroppedBitmap != null){
            mRGBCroppedBitmap.recycle();
        }
        if(mRGBRotBitmap != null){
            mRGBRotBitmap.recycle();
        }
        if(mRGB565Bitmap != null){
            mRGB565Bitmap.recycle();
        }
        mRGBCroppedBitmap = null;
        mRGB565Bitmap = null;
        mRGBRotBitmap = null;
        synchronized(mVideoFrameLock)
        {
            mVideoFrame = null;
        }
        mMatrix = null;
    }
    @Override
    public void setContext(Context context){
        Log.d(TAG,"setContext");
        mContext = context;
    }
    /**
     * Creates the preview view on a dedicated looper thread and blocks until the view exists, so
     * the caller can add the returned View to its layout right away.
     */
    @Override
    public final View startPreview(Context context) {
        Log.d(TAG, ">>startPreview");
        // A null argument falls back to the context stored by setContext; with neither, no preview
        // is built.
        if(context == null){
            context = mContext;
        }
        mContext = context;
        // Builds a preview only when none exists. Otherwise the current mPreview, which may be
        // null, is returned after an error log.
        if(mPreview == null && context != null ){
            // Ends any earlier looper thread so that only one handler receives frame notices.
            if(mLooper != null){
                mLooper.quit();
                mLooper = null;
            }

            // run the preview on its own looper thread and wait until the preview has been created
            final Thread thread = new Thread("VideoConsumer"){
                @Override
                public void run(){
                    Log.d(TAG, ">>thread VideoConsumer");
                    // Looper.prepare must run before the Handler below is created on this thread.
                    Looper.prepare();
                    mLooper = Looper.myLooper();
                    // Locks the Thread object, which is the same monitor the caller holds in
                    // synchronized(thread). The caller holds it from before start() until wait()
                    // releases it, so this notify cannot fire before the caller is waiting.
                    synchronized(this)
                    {
                        Log.d(TAG, "thread VideoConsumer start [" + mWidth + " x " + mHeight + "] / "+  mFps + "]");
                        // The preview is built on this thread, so its constructor runs here and
                        // not on the caller's thread.
                        mPreview = new MyProxyVideoConsumerPreview(mContext, mWidth, mHeight, mFps);
                        this.notify();
                    }
                    // The handler is created after notify, so startPreview can return while
                    // mHandler is still null; until then bufferCopiedCallback logs and drops each
                    // frame notice.
                    mHandler = new Handler()
                    {
                        @Override
                        public void handleMessage(Message msg) {
                            // Notices that arrive before surfaceCreated are dropped, since there
                            // is no canvas to lock.
                            if (mPreview == null || mPreview.mSurfaceCreated != true) {
                                return;
                            }

                            int nCopiedSize = msg.arg1;
                            int nAvailableSize = msg.arg2;

                            // Get width and height.
                            long newWidth = mConsumer.getDisplayWidth();
                            long newHeight = mConsumer.getDisplayHeight();
                            // Reallocates when there is no buffer yet, or when the reported size
                            // differs from the buffer capacity and the display size changed.
                            // Example: a 176x144 buffer from prepare holds 50688 bytes; if the
                            // native side reports 202752 with a 352x288 display, it is rebuilt.
                            if (mVideoFrame == null || (mVideoFrame.capacity() != nAvailableSize && (newWidth != mWidth || newHeight != mHeight) )) {
                                // A zero or negative size leaves the old buffer in place and drops
                                // this frame with an error log.
                                if (newWidth > 0 && newHeight > 0) {
                                    if (newWidth != mWidth || newHeight != mHeight) {
                                        Log.d(TAG, String.format("Distant video change format [ %d x %d ] -> [ %d x %d ] ",
                                                mWidth, mHeight, newWidth, newHeight));
                                    }
                                    Log.d(TAG, "resizing the buffer nAvailableSize=" + nAvailableSize + " and newWidth=" + newWidth + " and newHeight=" + newHeight);
                                    // The old bitmaps are freed and the matrix cleared so
                                    // drawFrame rebuilds its crop and rotation data at the new
                                    // frame size.
                                    if (mRGB565Bitmap != null) {
                                        mRGB565Bitmap.recycle();
                                    }
                                    if (mRGBCroppedBitmap != null) {
                                        mRGBCroppedBitmap.recycle();
                                        mRGBCroppedBitmap = null;
                                    }
                                    if (mRGBRotBitmap != null) {
                                            mRGBRotBitmap.recycle();
                                            mRGBRotBitmap = null;
                                    }
                                    if(mMatrix != null) {
                                        mMatrix = null;
                                    }
                                    mWidth = (int) newWidth;
                                    mHeight = (int) newHeight;
                                    Log.d(TAG, "Create new bmp [" + mWidth + " x " + mHeight + "]");
                                    mRGB565Bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
                                    // The new buffer takes the reported size and is registered
                                    // with the native consumer; the frame that caused the resize
                                    // is not drawn.
                                    mVideoFrame = ByteBuffer.allocateDirect(nAvailableSize);
                                    mConsumer.setConsumeBuffer(mVideoFrame, mVideoFrame.capacity());
                                    createBlackBitmap(mWidth, mHeight);
                                } else {
                                    Log.e(TAG, "nCopiedSize=" + nCopiedSize + " and newWidth=" + newWidth + " and newHeight=" + newHeight);
                                }
                            } else {
                                // The buffer already matches, so the frame the native side just
                                // copied is drawn.
                                drawFrame();
                            }
                        }
                    };
                    Looper.loop();
                    mHandler = null;
                    Log.d(TAG, "VideoConsumer::Looper::exit");
                }
            };
            thread.setPriority(Thread.MAX_PRIORITY);
            // Holding the thread's monitor from before start() stops the new thread's notify from
            // being missed.
            synchronized(thread) {
                Log.d(TAG, "Start preview thread ");
                thread.start();
                try{
                    // The wait ends once the preview is created. On interrupt it returns null even
                    // if the thread later creates a preview.
                    thread.wait();
                }
                catch(InterruptedException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        else{
            Log.e(TAG, "startPreview Invalid state");
        }
        Log.d(TAG, "<< startPreview :"+mPreview);
        return mPreview;
    }

    /**
     * Rebuilds the black bitmap at the given frame size from a width*height ARGB array; for
     * 176x144 that is 25344 entries. Any earlier black bitmap is freed first.
     */
    private void createBlackBitmap(int width, int height)
    {
        Log.d(TAG,"createBlackBitmap");
        if(mRGB565BlackBitmap != null){
            mRGB565BlackBitmap.recycle();
        }
        int []colors = new int[width*height];
        Arrays.fill(colors, Color.BLACK);
        mRGB565BlackBitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.RGB_565);
    }

    /**
     * Uses the context stored earlier by setContext or by a previous startPreview call.
     */
    @Override
    public final View startPreview() {
        Log.d(TAG, "startPreview");
        return startPreview(null);
    }

    @Override
    public void toggleFullScreen() {
        Log.d(TAG, "toggleFullScreen");
        mPreview.setChangeFullScreen(!mFullScreenRequired);
    }
    /**
     * Does nothing in this consumer.
     */
    @Override
    public void takePicture(String filePath) {
    }

    /**
     * Called by the native side with the negotiated size. The buffer holds two bytes per RGB565
     * pixel, so 640x480 needs 614400 bytes. It always returns 0, which the callback reports as
     * PREPARED_OK.
     */
    private int prepareCallback(int width, int height, int fps){
        Log.d(TAG, "prepareCallback("+width+","+height+","+fps+")");

        mWidth = width;
        mHeight = height;
        mFps = fps;
        mRGB565Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        mVideoFrame = ByteBuffer.allocateDirect(mWidth * mHeight * 2);
        mConsumer.setConsumeBuffer(mVideoFrame, mVideoFrame.capacity());
        createBlackBitmap(mWidth, mHeight);
        mPrepared = true;
        return 0;
    }

    private int startCallback() {
        Log.d(TAG, "startCallback");
        mStarted = true;
        return 0;
    }

    /**
     * Runs on the native thread after it has written a frame into mVideoFrame, and passes the
     * sizes to the looper thread so that resizing and drawing happen there. It returns -1 only
     * when invalid or unprepared; dropped frames still return 0.
     */
    private int bufferCopiedCallback(long copiedSize, long availableSize) {

        if(!mValid || mRGB565Bitmap == null){
            Log.e(TAG,"bufferCopiedCallback Invalid state");
            return -1;
        }
        if(mPreview == null || mPreview.mHolder == null){
            Log.d(TAG,"No preview ");
            return 0;
        }

        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            // The long sizes are narrowed to int to fit the Message fields.
            msg.arg1 = (int) copiedSize;
            msg.arg2 = (int) availableSize;
            mHandler.sendMessage(msg);
        } else {
            Log.d(TAG,"bufferCopiedCallback sendMessage failed handler is null");
        }

        return 0;
    }

    /**
     * Unlike bufferCopied, this copies the frame and draws it on the calling thread.
     * copyPixelsFromBuffer advances the buffer position, so drawFrame rewinds it and copies again
     * before drawing.
     */
    private int consumeCallback(ProxyVideoFrame frame) {
        Log.d(TAG,"consumeCallback");
        if(!mValid || mRGB565Bitmap == null ){
            Log.e(TAG,"consumeCallback Invalid state");
            return -1;
        }
        if(mPreview != null && mPreview.mHolder != null){
            frame.getContent(mVideoFrame, mVideoFrame.capacity());
            mRGB565Bitmap.copyPixelsFromBuffer(mVideoFrame);
            drawFrame();
        }

        return 0;
    }

    private int pauseCallback() {
        Log.d(TAG,"pauseCallback");

        mPaused = true;
        return 0;
    }

    /**
     * Quitting the looper ends the preview thread's loop and clears mHandler, so later
     * bufferCopied calls are dropped; stopPreview then drops the view.
     */
    private int stopCallback() {
        Log.d(TAG,"stopCallback");
        mStarted = false;
        if (mLooper != null) {
            mLooper.quit();
            mLooper = null;
        }
        stopPreview();
        return 0;
    }
    
    /**
     * Synchronized like drawFrame, so any draw already running finishes before mPreview is
     * cleared. A preview without a holder is kept.
     */
    private synchronized void stopPreview()
    {
        Log.d(TAG, "stopPreview");
        // stopPreview() is called from stopCallback
        if (mPreview == null || mPreview.mHolder == null) {
            return;
        }
        Log.d(TAG, "resetting mPreview ");
        mPreview = null;
    }
    @Override
    public synchronized void setScreenRotation(int rotation){
        Log.d(TAG,"New screen rotation:"+rotation);
        mMatrix = null;
        mScreenRotation = rotation;
    }
    @Override
    public synchronized  void setTerminalRotation(int rotation){
        Log.d(TAG,"New terminal rotation:"+rotation);
        mMatrix = null;
        mTerminalRotation = rotation;
        // Setting this to the negated screen rotation forces a mismatch in drawFrame for nonzero
        // rotations: at 90, the last rotation becomes -90. At 0, -0 equals 0, so no black repaint
        // is forced.
        mLastScreenRotation = -mScreenRotation;
    }
    
    /**
     * Called from the looper thread's handler and from consumeCallback on the native thread;
     * synchronization serializes those calls with stopPreview and the rotation setters.
     */
    private synchronized void drawFrame()
    {
        // mPreview is set to null in stopPreview method
        // drawframe is async ,can be called after stop preview
        if(mPreview == null || mPreview.mHolder == null){
            return;
        }

        // lockCanvas can return null, for example when the surface is not ready; the frame is then
        // skipped with a log.
        Canvas canvas = mPreview.mHolder.lockCanvas();
        if(canvas != null){
            // we should repaint the screen if the fullscreen state, the rotation or the surface changed
            if(mPreview.mChangeFullScreen != mFullScreenRequired ||
                    mLastScreenRotation != mScreenRotation ||
                    mPreview.isSurfaceChanged()){
                Log.d(TAG,"drawFrame Draw black screen");
                // we need to draw a black screen first
                // otherwise only one side of the screen will be updated with black and the other part should wait for the first received video frame
                // to be drawn to get repainted
                canvas.drawBitmap(mRGB565BlackBitmap, null, mPreview.mSurfFrame, null);

                // display the black screen over several frames
                // this is done to ensure the black screen is displayed on all display buffers
                if(mFrameDisplay<2)
                {
                    mFrameDisplay++;
                }
                else
                {
                    mFrameDisplay=0;
                    // save the current full screen state
                    mFullScreenRequired = mPreview.getChangeFullScreen();
                    // save the last screen rotation
                    mLastScreenRotation = mScreenRotation;
                    // reset the surface changed flag
                    mPreview.setSurfaceChanged(false);
                    // reset the drawing size
                    mSurfaceDrawWidth=0;
                    mSurfaceDrawHeight=0;
                    // reset the matrix
                    mMatrix = null;
                    // recycle the cropped bitmap
                    if(mRGBCroppedBitmap != null){
                        mRGBCroppedBitmap.recycle();
                        mRGBCroppedBitmap = null;
                    }
                    // recycle the rot bitmap
                    if(mRGBRotBitmap != null){
                        mRGBRotBitmap.recycle();
                        mRGBRotBitmap = null;
                    }
                }

                // The canvas must be posted before this early return, or the surface would stay
                // locked.
                mPreview.mHolder.unlockCanvasAndPost(canvas);
                return;
            }

            try
            {
                ((Buffer) mVideoFrame).position(0);
                mRGB565Bitmap.copyPixelsFromBuffer(mVideoFrame);
            }
            catch ( Exception e)
            {
                Log.d(TAG,"drawFrame copyPixelsFromBuffer failed " +  e.getMessage());
            }

            // Fullscreen fills the whole surface frame with a centre crop of the video, scaled the
            // same amount on both axes.
            if(mFullScreenRequired)
            {
                // get the surface drawing area if the size is not set yet
                if(mSurfaceDrawWidth == 0 || mSurfaceDrawHeight==0)
                {
                    mSurfaceDrawWidth = mPreview.mSurfFrame.width();
                    mSurfaceDrawHeight = mPreview.mSurfFrame.height();
                }

                // At 90 or 270 degrees the frame is first rotated into a bitmap with swapped width
                // and height, then cropped.
                if(mScreenRotation == 90 || mScreenRotation == 270)
                {
                    // bitmap holding the rotated frame
                    if(mRGBRotBitmap == null)
                    {
                        mRGBRotBitmap = Bitmap.createBitmap(mRGB565Bitmap.getHeight(),mRGB565Bitmap.getWidth(),Bitmap.Config.RGB_565);
                    }

                    // Build the cropped bitmap
                    if(mRGBCroppedBitmap == null)
                    {
                        // The crop has the surface's aspect ratio and fits inside the rotated
                        // image. Example: surface 1080x1920, rotated bitmap 240x320, ratios 4.5
                        // and 6, max 6, crop 180x320.
                        float ratioWidth = (float)mSurfaceDrawWidth/ (float)mRGBRotBitmap.getWidth();
                        float ratioHeight = (float)mSurfaceDrawHeight/ (float)mRGBRotBitmap.getHeight();
                        float maxRatio=Math.max(ratioWidth, ratioHeight);
                        int newCropWidth = (int)((float)mSurfaceDrawWidth/maxRatio);
                        int newCropHeight = (int)((float)mSurfaceDrawHeight/maxRatio);
                        mRGBCroppedBitmap = Bitmap.createBitmap(newCropWidth,newCropHeight,Bitmap.Config.RGB_565);
					}

                    if(mMatrix == null)
                    {
                        mMatrix = new Matrix();
                        int cx = mRGB565Bitmap.getWidth()/2;
                        int cy = mRGB565Bitmap.getHeight()/2;
                        // Rotates about the centre of the unrotated frame.
                        mMatrix.setRotate(mScreenRotation,cx,cy);
                    }
                    Canvas cv = new Canvas(mRGBRotBitmap);
                    cv.drawBitmap(mRGB565Bitmap, mMatrix, new Paint());

                    Bitmap croppedBitmap;
                    Canvas cvc = new Canvas(mRGBCroppedBitmap);
                    // Centres the crop window; with the 180x320 crop of a 240x320 image, offsetX
                    // is 30 and offsetY is 0.
                    int offsetX = Math.abs((mRGBCroppedBitmap.getWidth() - mRGBRotBitmap.getWidth()) / 2);
                    int offsetY = Math.abs((mRGBCroppedBitmap.getHeight() - mRGBRotBitmap.getHeight()) / 2);
                    int width = mRGBCroppedBitmap.getWidth();
                    int height = mRGBCroppedBitmap.getHeight();

                    try
                    {
                        // Copies the crop region out, draws it into the cached crop bitmap and
                        // frees the copy each frame. On failure the crop keeps its previous
                        // contents, which are still drawn below.
                        croppedBitmap = Bitmap.createBitmap(mRGBRotBitmap, offsetX, offsetY,
                                width, height, null, false);

                        cvc.drawBitmap(croppedBitmap, 0, 0, null);
                        croppedBitmap.recycle();
                    } catch ( Exception e)
                    {
                        Log.d(TAG, String.format("Draw (90/270) bmp[%d x %d ] -> [%d x %d] @ [%d , %d]  surface[%d x %d]",
                                mRGBRotBitmap.getWidth(),mRGBRotBitmap.getHeight(),
                                width,height,offsetX,offsetY,
                                mSurfaceDrawWidth,mSurfaceDrawHeight));
                        Log.e(TAG, "Error on createBitmap " + e.getMessage());
                    }

                    try
                    {
                        // A null source rectangle scales the whole crop to the surface frame.
                        canvas.drawBitmap(mRGBCroppedBitmap, null, mPreview.mSurfFrame, null);
                    }
                    catch ( Exception e)
                    {
                        Log.e(TAG, "Error on drawBitmap " +  e.getMessage());
                    }
                }
                else
                {
                    // now lets draw the data
                    if(mRGBCroppedBitmap == null)
                    {
                        // Same crop rule without rotation. Example: surface 1920x1080, frame
                        // 320x240, ratios 6 and 4.5, max 6, crop 320x180, offsetY 30.
                        float ratioWidth = (float)mSurfaceDrawWidth/ (float)mRGB565Bitmap.getWidth();
                        float ratioHeight = (float)mSurfaceDrawHeight/ (float)mRGB565Bitmap.getHeight();
                        float maxRatio=Math.max(ratioWidth, ratioHeight);
                        int newCropWidth = (int)((float)mSurfaceDrawWidth/maxRatio);
                        int newCropHeight = (int)((float)mSurfaceDrawHeight/maxRatio);

                        mRGBCroppedBitmap = Bitmap.createBitmap(newCropWidth,newCropHeight,Bitmap.Config.RGB_565);
                    }

                    if(mMatrix == null)
                    {
                        mMatrix = new Matrix();
                        int cx = mRGBCroppedBitmap.getWidth()/2;
                        int cy = mRGBCroppedBitmap.getHeight()/2;
                        mMatrix.setRotate(mScreenRotation,cx,cy);
                    }

                    Bitmap croppedBitmap;
                    Canvas cvc = new Canvas(mRGBCroppedBitmap);
                    int offsetX = Math.abs((mRGBCroppedBitmap.getWidth() - mRGB565Bitmap.getWidth()) / 2);
                    int offsetY = Math.abs((mRGBCroppedBitmap.getHeight() - mRGB565Bitmap.getHeight()) / 2);
                    int width = mRGBCroppedBitmap.getWidth();
                    int height = mRGBCroppedBitmap.getHeight();

                    try
                    {
                        croppedBitmap = Bitmap.createBitmap(mRGB565Bitmap, offsetX, offsetY,
                                width, height, null, false);

                        if(mScreenRotation == 0) {
                            cvc.drawBitmap(croppedBitmap, 0, 0, null);
                        } else {
                            cvc.drawBitmap(croppedBitmap, mMatrix, new Paint());
                        }
                        croppedBitmap.recycle();
                    } catch ( Exception e) {
                        Log.d(TAG, String.format("Draw bmp[%d x %d ] -> [%d x %d] @ [%d , %d]  surface[%d x %d]",
                                mRGB565Bitmap.getWidth(),mRGB565Bitmap.getHeight(),
                                width,height,offsetX,offsetY,
                                mSurfaceDrawWidth,mSurfaceDrawHeight));
                        Log.e(TAG, "Error on createBitmap " + e.getMessage());
                    }

                    try
                    {
                        canvas.drawBitmap(mRGBCroppedBitmap, null, mPreview.mSurfFrame, null);
                    }
                    catch ( Exception e)
                    {
                        Log.e(TAG, "Error on drawBitmap " + e.getMessage());
                    }
                }
            }
            else
            {

                // Get the surface drawing area
                if(mSurfaceDrawWidth == 0 || mSurfaceDrawHeight==0)
                {
                    if(mScreenRotation == 0 || mScreenRotation == 180) {
                        mSurfaceDrawWidth = mPreview.mSurfDisplayH.width();
                        mSurfaceDrawHeight = mPreview.mSurfDisplayV.height();
                    } else {
                        mSurfaceDrawWidth = mPreview.mSurfDisplayV.width();
                        mSurfaceDrawHeight = mPreview.mSurfDisplayV.height();
                    }
                }

                // we might require to rotate the image
                if(mScreenRotation != 0 )
                {
                    // now lets rotate the bitmap
                    if(mRGBCroppedBitmap == null)
                    {
                        // A 180-degree turn keeps the frame size; 90 and 270 swap width and
                        // height.
                        if(mScreenRotation ==  180) {
                            mRGBRotBitmap  = Bitmap.createBitmap(mRGB565Bitmap.getWidth(), mRGB565Bitmap.getHeight(), Bitmap.Config.RGB_565);
                        } else {
                            mRGBRotBitmap  = Bitmap.createBitmap(mRGB565Bitmap.getHeight(),mRGB565Bitmap.getWidth(),Bitmap.Config.RGB_565);
                        }
                    }

                    if(mMatrix == null)
                    {
                        // rotate about the center of the image
                        mMatrix = new Matrix();
                        int cx = mRGB565Bitmap.getWidth()/2;
                        int cy = mRGB565Bitmap.getHeight()/2;
                        mMatrix.setRotate(mScreenRotation,cx,cy);
                    }
                    Canvas cv = new Canvas(mRGBRotBitmap);
                    try
                    {
                        cv.drawBitmap(mRGB565Bitmap, mMatrix, new Paint());
                    } catch ( Exception e)
                    {
                        Log.e(TAG, "Error on rotate image  :" + e.getMessage());
                    }

                    try {
                        // The 180-degree image keeps the frame's aspect and goes into the H
                        // rectangle; 90 and 270 use the V rectangle, whose aspect is swapped.
                        canvas.drawBitmap(mRGBRotBitmap, null, (mScreenRotation == 180 ? mPreview.mSurfDisplayH : mPreview.mSurfDisplayV), null);
                    } catch (Exception e) {
                        Log.e(TAG, "Error on draw :" + e.getMessage());
                    }
                    
                }
                else
                {
                    // rotation is 0 degree - display the image
                    canvas.drawBitmap(mRGB565Bitmap, null, mPreview.mSurfDisplayH, null);
                }
            }
            // The preview is checked again before posting; if it is gone, the canvas is not
            // unlocked.
            if (mPreview != null && mPreview.mHolder != null) {
                mPreview.mHolder.unlockCanvasAndPost(canvas);
            }
            else
            {
                Log.e(TAG," Canvas unlock null preview or holder!");
            }
        }
        else
        {
            Log.e(TAG," Null Canvas ");
        }
    }

    /* ====================================================
					MyProxyVideoConsumerPreview
	 * ====================================================
	 */
    static class MyProxyVideoConsumerPreview extends SurfaceView implements SurfaceHolder.Callback {
        /**
         * Replaced by the holder passed to surfaceCreated; drawFrame locks its canvas for every
         * frame.
         */
        private SurfaceHolder mHolder;
        /**
         * Rectangle of the whole surface, used for the black fill and fullscreen drawing.
         */
        private Rect mSurfFrame;
        /**
         * Largest top-left rectangle with the frame's aspect ratio that fits the surface; V uses
         * the swapped aspect for 90/270-degree rotation.
         */
        private Rect mSurfDisplayH;
        private Rect mSurfDisplayV;
        /**
         * Width/height and height/width of the frame; for 176x144 these are about 1.22 and 0.82.
         */
        private final float mRatioH;
        private final float mRatioV;
        /**
         * Set by surfaceChanged and cleared by drawFrame once the black screen has been shown;
         * accessed through the synchronized methods because the UI thread and the drawing thread
         * both use it.
         */
        private boolean mSurfaceChange = false;
        /**
         * Starts as the opposite of the fullscreen state, so the first frames see a mismatch and
         * paint black. When drawFrame commits, mFullScreenRequired takes this value.
         */
        private boolean mChangeFullScreen = !mFullScreenRequired;
        private int mWidth = 0;
        private int mHeight = 0;
        /**
         * The looper handler ignores frame notices until surfaceCreated sets this.
         */
        public boolean mSurfaceCreated=false;

        /**
         * Runs on the looper thread that startPreview creates. It records the frame ratios,
         * registers for surface callbacks and builds initial display rectangles at the frame size.
         */
        MyProxyVideoConsumerPreview(Context context, int width, int height, int fps) {
            super(context);

            Log.d(TAG, ">>MyProxyVideoConsumerPreview");

            mRatioH = (float)width / (float)height;
            mRatioV = (float)height / (float)width;

            mWidth=width;
            mHeight=height;
            mHolder = this.getHolder();
            if (mHolder != null) {
                mHolder.addCallback(this);
                // Below API 11 the surface type has to be set explicitly for hardware buffers;
                // later versions set it on their own.
                if(NgnApplication.getSDKVersion() < 11){
                    mHolder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
                }
                // Read again in surfaceCreated and surfaceChanged once the surface has its real
                // size.
                mSurfFrame = mHolder.getSurfaceFrame();
            } else {
                Log.d(TAG, "MyProxyVideoConsumerPreview no Holder !");
                mSurfFrame = null;
            }
            // Create the two display size ratio H and V
            mSurfDisplayH = new Rect(0, 0, mWidth, mHeight);
            mSurfDisplayV = new Rect(0, 0, mHeight, mWidth);
            Log.d(TAG, "MyProxyVideoConsumerPreview:Create SurfDisplay [" + mWidth + " x " + mHeight + "] mSurfFrame[" + mSurfFrame.width() + " x " + mSurfFrame.height() + "] ");
            Log.d(TAG, "<<MyProxyVideoConsumerPreview");
        }

        public synchronized void setSurfaceChanged(boolean surfaceChange){
            Log.d(TAG, "MyProxyVideoConsumerPreview setSurfaceChanged");
            mSurfaceChange = surfaceChange;
        }
        public synchronized boolean isSurfaceChanged(){
            return mSurfaceChange;
        }
        public synchronized void setChangeFullScreen(boolean changeFullScreen) {
            Log.d(TAG, "MyProxyVideoConsumerPreview setChangeFullScreen");
            mChangeFullScreen = changeFullScreen;
        }
        public synchronized boolean getChangeFullScreen() {
            Log.d(TAG, "MyProxyVideoConsumerPreview getChangeFullScreen");
            return mChangeFullScreen;
        }
        @Override
        public synchronized void surfaceCreated(final SurfaceHolder holder) {
            Log.d(TAG, "MyProxyVideoConsumerPreview surfaceCreated " + holder.toString());
            mHolder = holder;
            if (mHolder != null) {
                mHolder.addCallback(this);
                if(NgnApplication.getSDKVersion() < 11){
                    mHolder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
                }
                mSurfFrame = mHolder.getSurfaceFrame();
                mSurfaceCreated = true;
            } else {
                Log.d(TAG, "MyProxyVideoConsumerPreview no Holder !");
                mSurfFrame = null;
            }

        }
        @Override
        public synchronized void surfaceDestroyed(final SurfaceHolder holder) {
            Log.d(TAG, "MyProxyVideoConsumerPreview surfaceDestroyed " + holder.toString());
        }

        @Override
        public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height){
            Log.d(TAG, "MyProxyVideoConsumerPreview SurfaceChange current holder " + mHolder + "   change holder " + holder);
            if (holder != null) {
                mSurfFrame = holder.getSurfaceFrame();

                // Calculate H display size
                int newWidth=width;
                int newHeight=height;
                if((int)((float)newWidth / mRatioH) > newHeight) {
                    newWidth = (int) ((float)newHeight * mRatioH);
                }
                if((int)((float)newWidth / mRatioH) <= newHeight) {
                    newHeight = (int) ((float)newWidth / mRatioH);
                }
                mWidth=newWidth;
                mHeight=newHeight;
                mSurfDisplayH = new Rect(0, 0, mWidth, mHeight);

                // Calculate V display size
                newWidth=width;
                newHeight=height;
                if((int)((float)newWidth / mRatioV) > newHeight) {
                    newWidth = (int) ((float)newHeight * mRatioV);
                }
                if((int)((float)newWidth / mRatioV) <= newHeight) {
                    newHeight = (int) ((float)newWidth / mRatioV);
                }
                mSurfDisplayV = new Rect(0, 0, newWidth, newHeight);
                
                // notify that the surface changed
                setSurfaceChanged(true);
            }
        }
    }

    /* ====================================================
					MyProxyVideoConsumerCallback
	 * ====================================================
	 */
    
    static class MyProxyVideoConsumerCallback extends ProxyVideoConsumerCallback {
        /**
         * The outer consumer whose private callback methods receive each native event.
         */
        final NgnProxyVideoConsumerSV myConsumer;

        public MyProxyVideoConsumerCallback(NgnProxyVideoConsumerSV consumer){
            myConsumer = consumer;
        }

        @Override
        public int prepare(int width, int height, int fps){
            Log.d(TAG,"MyProxyVideoConsumerCallback prepare");
            int ret = myConsumer.prepareCallback(width, height, fps);
            NgnMediaPluginEventArgs.broadcastEvent(new NgnMediaPluginEventArgs
                    (myConsumer.mId, NgnMediaType.Video, ret == 0 ?  NgnMediaPluginEventTypes.PREPARED_OK : NgnMediaPluginEventTypes.PREPARED_NOK));
            return  ret;
        }

        @Override
        public int start(){
            Log.d(TAG,"MyProxyVideoConsumerCallback start");
            int ret = myConsumer.startCallback();
            NgnMediaPluginEventArgs.broadcastEvent(new NgnMediaPluginEventArgs
                    (myConsumer.mId, NgnMediaType.Video, ret == 0 ?  NgnMediaPluginEventTypes.STARTED_OK : NgnMediaPluginEventTypes.STARTED_NOK));
            return  ret;
        }

        @Override
        public int consume(ProxyVideoFrame frame){
            Log.d(TAG,"MyProxyVideoConsumerCallback consume");
            return  myConsumer.consumeCallback(frame);
        }

        @Override
        public int bufferCopied(long copiedSize, long availableSize) {
            return myConsumer.bufferCopiedCallback(copiedSize, availableSize);
        }

        @Override
        public int pause(){
            Log.d(TAG,"MyProxyVideoConsumerCallback pause");
            int ret = myConsumer.pauseCallback();
            NgnMediaPluginEventArgs.broadcastEvent(new NgnMediaPluginEventArgs
                    (myConsumer.mId, NgnMediaType.Video, ret == 0 ?  NgnMediaPluginEventTypes.PAUSED_OK : NgnMediaPluginEventTypes.PAUSED_NOK));
            return  ret;
        }

        @Override
        public int stop(){
            Log.d(TAG,"MyProxyVideoConsumerCallback stop");
            // Stopping also ends the looper thread and drops the preview, as stopCallback shows,
            // before STOPPED_OK is broadcast.
            int ret = myConsumer.stopCallback();
            NgnMediaPluginEventArgs.broadcastEvent(new NgnMediaPluginEventArgs
                    (myConsumer.mId, NgnMediaType.Video, ret == 0 ?  NgnMediaPluginEventTypes.STOPPED_OK : NgnMediaPluginEventTypes.STOPPED_NOK));
            return  ret;
        }
    }
}
