/*
 * Runs a recording session that draws a GL texture onto a hardware H.264 encoder's input surface.
 * handleStartRecording creates the VideoEncoder, then an EGL core that shares the caller's
 * context, a window surface over the encoder's input Surface, a GLES program, and a
 * PictureCalculator whose scale factors the program uses. handleFrameAvailable drains pending
 * output, draws the texture chosen by handleSetTexture, stamps the presentation time and swaps
 * buffers. handleUpdateSharedContext rebuilds the EGL objects around the same encoder Surface, and
 * handleStopRecording drains to end of stream and tears everything down. The fields are
 * unsynchronized, and EGL binds a context to the calling thread, so every handler must run on one
 * thread.
 */
package org.fenvavia.ngn.media.glmedia;

import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;

/**
 * This class implements basic operation with the EncoderThread class.
 */
public class EncoderThreadBase {
	private static final String TAG = "EncoderThreadBase";
	private static final int STATE_STOPPED = 0;
	private static final int STATE_STARTED = 1;
	
	/**
	 * Carries what handleStartRecording needs: the encoded size and bitrate, the camera picture
	 * size, rotation and flip for the calculator, and the context to share with. The outer class
	 * reads its private fields directly.
	 */
	protected class EncoderConfig{
		EncoderConfig(int width, int height, int bitRate, int cam_width, int cam_height, 
				int rotation, boolean hFlip, EGLContext ctxt) {
			mWidth = width; mHeight = height;
			mCamWidth = cam_width; mCamHeight = cam_height;
			mRotation = rotation; mHorizontalFlip = hFlip;
			mBitRate = bitRate; mEglContext = ctxt;
		}
		public String toString() {
	        return "EncoderConfig: " + mWidth + "x" + mHeight + " @" + mBitRate + "' ctxt=" + mEglContext;
	    }
		
		private int mWidth, mHeight;
		private int mCamWidth, mCamHeight;
		private int mRotation;
		private boolean mHorizontalFlip;
		final EGLContext mEglContext;
		private int mBitRate;
	}
	
	
	/**
	 * Becomes STATE_STARTED only after every start step succeeds. handleStopRecording resets it
	 * even when teardown fails.
	 */
	private int mState = STATE_STOPPED;
	private EglCore mEglCore = null;
	private Surface mSurface;
	private EGLSurface mEGLInputSurface = null;
	private VideoEncoder mVideoEncoder = null;
	private GLESProgram mProgram = null;
	/**
	 * Stays -1 until handleSetTexture supplies the texture that each frame draws.
	 */
	private int mTextureId = -1;
	/**
	 * Survives handleUpdateSharedContext, so the rebuilt program gets the same rotation, flip and
	 * scaling.
	 */
	private PictureCalculator mCalc = null;
	
	/**
	 * Handle rotate.
	 *
	 * @param rotate the rotate
	 * @return the int
	 */
	protected int handleRotate(int rotate) {
		// mCalc and mProgram exist only after a successful start. Without them the call is skipped
		// but still returns 0.
		if (mCalc == null)
		{
			Log.w(TAG, "[MEDIACODEC] Failed to handle video encoder rotation: picture calculator is null.");
			return 0;
		}		
		if (mProgram == null)
		{
			Log.w(TAG, "[MEDIACODEC] Failed to handle video encoder rotation: GLES program is null.");
			return 0;
		}		
        // setRotation snaps the angle to a multiple of 90 and recomputes the factors. The program
        // must be handed them again or it keeps the old ones.
        mCalc.setRotation(rotate); 
        mProgram.setScaleFactors(mCalc);
		return 0;
	}
	
	/**
	 * Handle start recording.
	 *
	 * @param config the config
	 * @return the int
	 */
	protected int handleStartRecording(EncoderConfig config) {
		// A repeated start is a no-op that reports success.
		if (mState == STATE_STARTED) {
			Log.w(TAG, "[MEDIACODEC] EncoderThread already started");
			return 0;
		}
        try {
        	// The encoder comes first because its input Surface is the window that the EGL surface
        	// is created on.
        	mVideoEncoder = new VideoEncoder(config.mWidth, config.mHeight, config.mBitRate);
        }
        catch(IOException e){
        	Log.e(TAG, "[MEDIACODEC] Failed to create Video Encoder");
        	Crashlytics.logException(e);
        	return -1;
        }
    	mSurface = mVideoEncoder.getInputSurface();

     	try{
	     	// Sharing config.mEglContext makes the texture from that context usable here.
	     	// FLAG_RECORDABLE is requested because the surface feeds an encoder.
	     	mEglCore = new EglCore(config.mEglContext, EglCore.FLAG_RECORDABLE);
	     	mEGLInputSurface  = mEglCore.createWindowSurface(mSurface);
	     	// The context must be current before the program is built, so any GL work done there
	     	// has a context to run in.
	     	mEglCore.makeCurrent(mEGLInputSurface);
	     	mProgram = new GLESProgram();
	     	// The calculator starts from the camera size and then learns the target size. For
	     	// example, camera 1280x720 into 640x480 at rotation 0 gives x=2 and y=1.5; x is
	     	// larger, so x becomes 0.75 and y becomes 1.
	     	mCalc = new PictureCalculator(config.mCamWidth, config.mCamHeight);
	     	mCalc.setSurfaceSize(config.mWidth, config.mHeight);
	     	mCalc.setRotation(config.mRotation);
	     	mCalc.setFlip(config.mHorizontalFlip);
	     	mProgram.setScaleFactors(mCalc);
     	}
     	catch(Exception e){
     		Log.e(TAG, "[MEDIACODEC] Failed to create OpenGl context to handle start recording.");
     		Crashlytics.logException(e);
     		return -1;
     	}

	    mState = STATE_STARTED;
	    return 0;
	}
	
	/**
	 * Handle flush encoder.
	 *
	 * @return the int
	 */
	protected int handleFlushEncoder() {
		// Flushing is allowed only while started. VideoEncoder.flush then suppresses output until
		// the next key frame.
		if (mState != STATE_STARTED){
			Log.w(TAG, "[MEDIACODEC] Trying to flush encoder before it has been created");
			return 0;
		}
		if (mState == STATE_STOPPED){
			Log.w(TAG, "[MEDIACODEC] Trying to flush encoder after it has been stopped");
			return 0;
		}
		
		mVideoEncoder.flush();
		return 0;
	}
	
	/**
	 * Handle stop recording.
	 *
	 * @return the int
	 */
	protected int handleStopRecording() {
		// Becomes -1 if draining or surface release throws. Teardown still continues, so later
		// resources are released anyway.
		int ret = 0;
		
		if (mVideoEncoder == null) {
			Log.w(TAG, "[MEDIACODEC] Stop recording requested but Video Encoder doesn't exist");
		}
		else {
			try {
				// Detach (and close) the writer before draining so no more frames are written to it
				mVideoEncoder.setWriter(null);
				// With endOfStream true the encoder is told no more input is coming, and the
				// remaining output goes to the writer, which is now null.
				mVideoEncoder.drainEncoder(true);
				mVideoEncoder.release();
				mVideoEncoder = null;
			}
	    	catch(Exception e) {
	    		Log.e(TAG, "[MEDIACODEC] Exception caught while draining video encoder before stopping. " + e);
	    		Crashlytics.logException(e);
	    		ret = -1;
	    	}
		}
		if (mEglCore == null){
			Log.w(TAG, "[MEDIACODEC] Stop recording requested but mEglCore doesn't exist");
		}
		else {
			// Destroy EGL resources
			try {
				// The EGL surface is released before the Surface beneath it and before the context
				// it belongs to.
				mEglCore.releaseSurface(mEGLInputSurface);
			}
	    	catch(Exception e) {
	    		Log.e(TAG, "[MEDIACODEC] Exception caught while releasing input video Surface. " + e);
	    		ret = -1;
	    	}
	    	if (mSurface != null) {
	    		mSurface.release();
	    		mSurface = null;
	    	}
	    	if (mProgram != null){
	    		mProgram.release();
	    		mProgram = null;
	    	}
	    	mEglCore.release(); // releases the EGL context
	    	mEglCore = null;
		}
	    // The state is stopped even when ret is -1, so a new start can be attempted.
	    mState = STATE_STOPPED;
	    
	    return ret;
	}
	
	/**
	 * Handle update shared context.
	 *
	 * @param sharedContext the shared context
	 * @return the int
	 */
	protected int handleUpdateSharedContext(EGLContext sharedContext) {
		// A new shared context invalidates the window surface and the program, so both are
		// rebuilt. The encoder and its input Surface mSurface are kept.
		if (mState != STATE_STARTED){
			Log.w(TAG, "[MEDIACODEC] Trying to update context before it has been created");
			return 0;
		}
		
		if (mEglCore != null) {
			if (mEGLInputSurface != null) {
				try{
					mEglCore.releaseSurface(mEGLInputSurface);
				}
		    	catch(Exception e) {
		    		Log.e(TAG, "[MEDIACODEC] Exception caught while releasing OpenGL Input Surface. "
		    				+ "Try to continue." + e);
		    	}
		    	mEGLInputSurface = null;
			}
			if (mProgram != null){
	    		mProgram.release();
	    		mProgram = null;
	    	}
			mEglCore.release(); // releases the EGL context
			mEglCore = null;
		}
		try {
			// Recreated on the same mSurface, so frames keep flowing into the existing encoder.
			mEglCore = new EglCore(sharedContext, EglCore.FLAG_RECORDABLE);
			mEGLInputSurface  = mEglCore.createWindowSurface(mSurface);
			mEglCore.makeCurrent(mEGLInputSurface);
		}
    	catch(Exception e) {
    		Log.e(TAG, "[MEDIACODEC] Failed to handle update shared context. "
    				+ "Exception caught while creating Open GL context" + e);
    		Crashlytics.logException(e);
    		return -1;
    	}
		try {
			// A program built in the new context reuses mCalc, keeping rotation and scaling
			// unchanged.
			mProgram = new GLESProgram();
			mProgram.setScaleFactors(mCalc);
		}
		catch(RuntimeException e) {
    		Log.e(TAG, "[MEDIACODEC] Failed to handle update shared context. "
    				+ "Exception caught while creating Open GL program" + e);
    		return -1;
		}
		return 0;
	}
	
	/**
	 * Handle frame available.
	 *
	 * @param transform the transform
	 * @param timestampNanos the timestamp nanos
	 * @return the int
	 */
	protected int handleFrameAvailable(float[] transform, long timestampNanos) {
		// Frames arriving while not recording are ignored
		if (mState != STATE_STARTED) {
			return 0;
		}
        // This can still be null when a start attempt failed while creating the encoder.
        if(mVideoEncoder == null){
        	return 0;
        }
        // A missing program is thrown rather than returned, unlike a missing context.
        if (mProgram == null){
           	Log.e(TAG, "[MEDIACODEC] Failed to handle Frame Available. GLESProgram doesn't exist.");
           	Crashlytics.log("[MEDIACODEC] Failed to handle Frame Available. GLESProgram doesn't exist.");
           	throw new RuntimeException("GLESProgram doesn't exist");
        }
        if (mEglCore == null){
           	Log.e(TAG, "[MEDIACODEC] Failed to handle Frame Available. OpenGl context doesn't exist.");
           	return -1;
        }
        
		try{
            // Pulling out already-encoded buffers before submitting a new frame keeps the codec's
            // output queue from filling.
            mVideoEncoder.drainEncoder(false);
        	mProgram.draw(mTextureId, transform);
            // The timestamp, in nanoseconds, becomes the encoder's timestamp for this frame.
            mEglCore.setPresentationTime(mEGLInputSurface, timestampNanos);
            // Swapping the buffers submits the drawn frame to the encoder's input Surface.
            mEglCore.swapBuffers(mEGLInputSurface);
		}
		catch(Exception e){
           	Log.e(TAG, "[MEDIACODEC] Failed to handle Frame Available. Exception caught while drawing frame.");
           	Crashlytics.log("[MEDIACODEC] Failed to handle Frame Available. Exception caught while drawing frame.");
           	// The exception is logged and rethrown, so the caller's thread sees the failure.
           	throw e;
		}		
        return 0;
	}
	
	/**
	 * Handle set texture.
	 *
	 * @param textureId the texture id
	 * @return the int
	 */
	protected int handleSetTexture(int textureId) {
        // Takes effect on the next draw. There is no state check, so it may be set before
        // starting.
        mTextureId = textureId;
        return 0;
	}
	
	/**
	 * Handle set writer.
	 *
	 * @param writer the writer
	 * @return the int
	 */
	protected int handleSetWriter(VideoEncoder.Writer writer) {
    	// Needs a started encoder. Replacing the writer closes the previous one.
    	if (mVideoEncoder == null){
        	Log.e(TAG, "[MEDIACODEC] Failed to handle Set Writer. Video encoder doesn't exist.");
    		return -1;
    	}
    	mVideoEncoder.setWriter(writer);
        return 0;
	}
}
