/*
 * Decodes an H.264 stream that arrives frame by frame from the native proxy consumer, using an
 * Android MediaCodec decoder that draws onto a TextureView. The nested callback copies each frame
 * into a direct buffer and passes it to consumeCallback. consumeCallback strips a repeated SPS/PPS
 * header and then alternates decode and render until the decoder accepts the frame. startPreview
 * must first run with a context so the view and handler exist. The decoder starts only when the
 * surface texture becomes available, and frames that arrive earlier are dropped. The decoder
 * reports output-size changes through the handler, which then refits the view to the screen.
 */
package org.fenvavia.ngn.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.tinyWRAP.ProxyVideoConsumer;
import org.fenvavia.tinyWRAP.ProxyVideoConsumerCallback;
import org.fenvavia.tinyWRAP.ProxyVideoFrame;

public class NgnProxyVideoConsumerMediaCodec  extends NgnProxyVideoConsumer implements TextureView.SurfaceTextureListener{
	
	static final private String TAG = "ConsumerMediaCodec";
	private static final String MIME_AVC = "video/avc";
	
	private TextureView mPreview;
	private SurfaceTexture mSurfaceTexture;
	/**
	 * Created in startPreview on the calling thread; render posts the decoded size here, so layout
	 * changes run on that thread and not inside the decode loop.
	 */
	private Handler mMainHadler;
	private static final int MSG_SET_SURFACE_SIZE = 1;
	
	private Context mContext;
	
	private MediaCodecPlayer mPlayer 	= null;
	private int mVideoWidth 	= 0;
	private int mVideoHeight 	= 0;
	/**
	 * Volatile so the decode loop in consumeCallback sees the clear made by
	 * onSurfaceTextureDestroyed without first taking the lock.
	 */
	private volatile boolean mConfigured = false;
	/**
	 * Instance field that hides the static base-class rotation; setSurfaceSize reads this one.
	 */
	private int mScreenRotation = 0;
	private int mScreenWidth 	= 0;
	private int mScreenHeight 	= 0;
	
	private final ProxyVideoConsumer mConsumer;
	private final MyProxyVideoConsumerCallback mCallback;
	
	public NgnProxyVideoConsumerMediaCodec(BigInteger id, ProxyVideoConsumer consumer) {
		super(id, consumer);
		mConsumer = consumer;
		mCallback = new MyProxyVideoConsumerCallback(this);
		mConsumer.setCallback(mCallback);
	}

	@Override
	public void invalidate() {
		super.invalidate();
		Log.d(TAG,"invalidate: ");
		if(mMainHadler != null){
			mMainHadler.removeMessages(MSG_SET_SURFACE_SIZE);
			mMainHadler = null;
		}
		if(mCallback != null){
			mCallback.destroyCallbackResources();
			mCallback.delete();
		}
		if(mConsumer != null){
			mConsumer.delete();
		}
		mPreview = null;
		mContext = null;
		System.gc();
	}

	@Override
	public void setScreenRotation(int rot) {
		mScreenRotation = rot;
		// The video size is known only after the first INFO_OUTPUT_FORMAT_CHANGED; until then both
		// values are 0 and the method skips the relayout.
		if(mVideoWidth != 0 && mVideoHeight != 0){
			setSurfaceSize(mVideoWidth, mVideoHeight);
		}
		if(mPreview != null){
			mPreview.setRotation(rot);
		}
	}

	@Override
	public void takePicture(String path) {
		
	}

	@Override
	public void toggleFullScreen() {
	}
	
	public void setContext(Context context){
		mContext = context;
	}

	@Override
	public View startPreview() {
		return startPreview(null);
	}

	@Override
	public View startPreview(Context context) {
		Log.d(TAG, ">>startPreview ");
		
		if(context != null){
			mContext = context;
		}else{
			context = mContext;
		}
		
		if(mPreview == null && context != null){
			mPreview = new TextureView(mContext);
			mPreview.setSurfaceTextureListener(this);
			mScreenWidth = NgnApplication.getDefaultDisplay().getWidth();
			mScreenHeight = NgnApplication.getDefaultDisplay().getHeight();
			mMainHadler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if(msg.what == MSG_SET_SURFACE_SIZE){
						mVideoWidth = msg.arg1;
						mVideoHeight = msg.arg2;
						setSurfaceSize(mVideoWidth, mVideoHeight);
					}
				}
			};
		}
		return mPreview;
	}
	
	/**
	 * Fits the video into the screen, swapping the screen axes for 90 and 270. Example: screen
	 * 1080x1920 at rotation 0 with 640x480 video gives 1.6875 < 4, so 1080x810. At rotation 90 the
	 * screen is 1920x1080, 3 >= 2.25, so 1440x1080. Any other rotation leaves both sides at 0 and
	 * gives a 0x0 layout.
	 */
	private void setSurfaceSize(int mWidth, int mHeight) {
		int mScreenNewWidth =0;
		int mScreenNewHeight =0;
		switch(mScreenRotation){
		case 0:
		case 180:
			mScreenNewWidth = mScreenWidth;
			mScreenNewHeight = mScreenHeight;
			break;
		case 90:
		case 270:
			mScreenNewWidth = mScreenHeight;
			mScreenNewHeight = mScreenWidth;
			break;
		}
		
		FrameLayout.LayoutParams lp;
		// fit the video into the (rotated) screen while keeping its aspect ratio
		if (1.0f * mScreenNewWidth / mWidth < 1.0f * mScreenNewHeight / mHeight) {
			int selH = (int) (1.0f * mScreenNewWidth * mHeight / mWidth);
			lp = new FrameLayout.LayoutParams(mScreenNewWidth, selH, Gravity.CENTER);
		} else {
			int selW = (int) (1.0f * mScreenNewHeight * mWidth / mHeight);
			lp = new FrameLayout.LayoutParams(selW, mScreenNewHeight, Gravity.CENTER);
		}				
		mPreview.setLayoutParams(lp);
		
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {		
		Log.d(TAG, "onSurfaceTextureAvailable: ");
		if(mSurfaceTexture == null){
			mSurfaceTexture = surface;
		}
		// One decoder is made per surface, configured at a fixed 640x480. The real size arrives
		// later through INFO_OUTPUT_FORMAT_CHANGED. The player owns the new Surface and releases
		// it in close.
		if (mPlayer == null) {
             Surface outSurface = new Surface(surface);
             MediaCodecPlayer player = new MediaCodecPlayer();
             player.start(outSurface, 640, 480);
             mPlayer = player;
             mConfigured = true;
        } 
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
		
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Log.d(TAG, "onSurfaceTextureDestroyed: ");
		// Cleared before taking the lock so a running decode loop exits and frees the monitor;
		// otherwise this method would wait while the loop keeps retrying.
		mConfigured = false;
		synchronized (this) {
			if(mPlayer != null){
				mPlayer.close();
				mPlayer = null;
			}
		}
		if(mSurfaceTexture != null){
			mSurfaceTexture.release();
			mSurfaceTexture = null;
		}
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		
	}
	
	private int prepareCallback(int width, int height, int fps) {
		// Sets an inherited flag only; the width, height and fps are not used.
		mPrepared = true;
		return 0;
	}
	
	private int startCallback() {
		mStarted = true;
		return 0;
	}
	
	private ByteBuffer mCodecConfig;
		
	/**
	 * Copies the first size bytes into a new direct buffer, then restores the source limit and
	 * rewinds it so the caller sees the frame unchanged.
	 */
	private void rememberCodecConfig(ByteBuffer buffer, int size) {
		mCodecConfig = ByteBuffer.allocateDirect(size);
		buffer.rewind();
		
		int limit = buffer.limit();
		buffer.limit(size);
		mCodecConfig.put(buffer);
		mCodecConfig.rewind();
		
		buffer.limit(limit);
		buffer.rewind();
	}
	
	/**
	 * Expects a 4-byte start code followed by an SPS NAL header (0x67) at index 4. Example: SPS at
	 * 0, PPS start code at 20 and slice start code at 30 gives size 30. A matching stored header
	 * moves position to 30, so only the slice is decoded. A new or different header is stored and
	 * position stays 0, so the whole frame is decoded.
	 */
	private void checkCodecConfig(ByteBuffer buffer) {
		int size = 0;
		
		int NUM_SCAN_BYTES = 200;
		
		int scanSize = (NUM_SCAN_BYTES < buffer.limit()) ? NUM_SCAN_BYTES : buffer.limit();
		int zerosFound = 0;
		
		// Keeps i+3 inside the scan window when the start-code pattern is checked.
		scanSize -= 4;
		
		if (buffer.get(4) != 0x67) {
			// header is not SPS param
			return;
		}
		
		int i = 5;
		
		for (; i < scanSize; i++) {
			if (	buffer.get(i) == 0 &&
					buffer.get(i+1) == 0 &&
					buffer.get(i+2) == 0 &&
					buffer.get(i+3) == 1) {
				
				zerosFound++;
				
				if (zerosFound > 1) {
					break;
				}
			}
		}
		
		// With no second start code, the frame counts as config only when exactly one start code
		// was found, and then the whole buffer is the header.
		if (zerosFound <= 1) {
			if ((i == scanSize) && (zerosFound == 1)) {
				i = buffer.limit();
			} else {
				return;
			}
			
		}
			
		size = i;
		
		if (size > 0) {
			if (mCodecConfig == null) { 
				// mCodecConfig has not been initialized - set it to the current buffer
				rememberCodecConfig(buffer, size);
				return;
			} else if (size != mCodecConfig.limit()) {
				// sizes do not match, create new mCodecConfig
				rememberCodecConfig(buffer, size);
				return;
			} else {
				boolean compare_result = true;
				int limit = buffer.limit();
				buffer.limit(size);
				mCodecConfig.compareTo(buffer);
				
				// Compares byte by byte against the stored header over the first size bytes.
				for (int j=0; j<size; j++) {
					if (buffer.get(j) != mCodecConfig.get(j)) {
						compare_result = false;
						break;
					}
				}
				
				buffer.limit(limit);
				
				if (compare_result) {
					// config matches, skip decoding
					buffer.position(size);
					return;
				} else {
					// rememberCodecConfig
					rememberCodecConfig(buffer, size);
					return;
				}
			}
		}
		
		// no config found
		return;
	}
	
	/**
	 * Synchronized against the close in onSurfaceTextureDestroyed, so the player is not closed
	 * mid-decode. With no player the frame is dropped.
	 */
	private synchronized int consumeCallback(ByteBuffer buffer, long timestamp) {
		if (mPlayer == null) {
			return 0;
		}
		
		checkCodecConfig(buffer);
		// Position equals limit only when the whole frame was a repeat of the stored header, so
		// there is nothing left to decode.
		if (buffer.limit() == buffer.position()) {
			return 0;
		}
		
		int decodeResult = -1;

		// decode returns -1 when no input slot frees up within 1000 microseconds. Each render
		// drains at most one output buffer, which frees slots. The loop also ends when mConfigured
		// is cleared or close nulls the decoder.
		while (decodeResult < 0 && mConfigured && mPlayer.mDecoder != null) {
			decodeResult = mPlayer.decode(buffer, timestamp);
			mPlayer.render();
		}
		
		return 0;
	}
	
	private int pauseCallback() {
		mPaused = true;
		return 0;
	}
	
	private int stopCallback() {
		mStarted = false;
		return 0;
	}

	public int bufferCopiedCallback(long sent, long total) {
		return 0;
	}

	private class MediaCodecPlayer {
		private MediaCodec mDecoder = null;
		private ByteBuffer[] mInputBuffers = null;
		private ByteBuffer[] mOutputBuffers = null;
		private MediaCodec.BufferInfo mBufferInfo = null;
		private MediaFormat mOutputFormat = null;
		private Surface mOutputSurface = null;
		
		private MediaCodecPlayer() {}
		
		private void start(Surface outSurface, int width, int height) {
			try {
				mDecoder = MediaCodec.createDecoderByType(MIME_AVC);
				MediaFormat format = new MediaFormat();
				format.setString(MediaFormat.KEY_MIME, MIME_AVC);
				format.setInteger(MediaFormat.KEY_WIDTH, width);
				format.setInteger(MediaFormat.KEY_HEIGHT, height);
				
				if (mOutputSurface == null) {
					mOutputSurface = outSurface;
				}
				
				mDecoder.configure(format, mOutputSurface, null, 0);
				mDecoder.start();
				
				mInputBuffers = mDecoder.getInputBuffers();
				mOutputBuffers = mDecoder.getOutputBuffers();
				mBufferInfo = new MediaCodec.BufferInfo();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Copies input from its position to its limit into a codec slot and returns the slot
		 * index, or -1 when nothing was queued. On -1 the input position is unchanged, so a retry
		 * resends the same bytes.
		 */
		private int decode(ByteBuffer input, long presentationTimeUs) {
			if (mDecoder == null) {
				return -1;
			}
			int inputIndex = -1;
			try {
				inputIndex = mDecoder.dequeueInputBuffer(1000);
				if (inputIndex >= 0) {
					// The copy covers the current position up to the limit.
					Log.d(TAG, "decoder: inputIndex " + inputIndex);
					ByteBuffer inputBuffer = mInputBuffers[inputIndex];
					inputBuffer.clear();
					inputBuffer.put(input);
					inputBuffer.flip();
					mDecoder.queueInputBuffer(inputIndex, 0, inputBuffer.limit(), presentationTimeUs, 0);
				}
			} catch (IllegalStateException e) {
				Log.e(TAG, "");
				return -1;
			}
			return inputIndex;
		}
		
		private int render() {
			if (mDecoder == null) {
				return -1;
			}

			int outputIndex = -1;
			try {
				// A timeout of 0 makes this non-blocking, so the decode loop is never held here.
				outputIndex = mDecoder.dequeueOutputBuffer(mBufferInfo, 0);
			} catch (IllegalStateException e) {
				Log.e(TAG, "MediaCodec decoder->render() throws IllegalStateException");
				close();
				return -1;
			}
			switch (outputIndex) {
				case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
					Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
					mInputBuffers = mDecoder.getInputBuffers();
		            mOutputBuffers = mDecoder.getOutputBuffers();
					break;
				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
					mOutputFormat = mDecoder.getOutputFormat();
					Message msg = mMainHadler.obtainMessage(MSG_SET_SURFACE_SIZE, mOutputFormat.getInteger(MediaFormat.KEY_WIDTH), mOutputFormat.getInteger(MediaFormat.KEY_HEIGHT));
					mMainHadler.sendMessage(msg);
					Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED "+ mDecoder.getOutputFormat());
					break;
				case MediaCodec.INFO_TRY_AGAIN_LATER:
					break;
				default:
					// Passing true renders the buffer onto the output Surface as it is released.
					mDecoder.releaseOutputBuffer(outputIndex, true);
					break;
			}
			
			// The end-of-stream flag is only logged; decoding goes on as before.
			if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
			}
			
			return outputIndex;
		}
		
		/**
		 * If stop throws, release still runs. Afterwards mDecoder is null, which ends any decode
		 * loop.
		 */
		private void close() {
			if (mDecoder != null) {
				try {
					mDecoder.stop();
					mDecoder.release();
				} catch (IllegalStateException e) {
					if (mDecoder != null) {
						mDecoder.release();
					}
				}
			}
			
			if (mOutputSurface != null) {
				mOutputSurface.release();
				mOutputSurface = null;
			}
			
			mDecoder = null;
			mBufferInfo = null;
			mOutputFormat = null;
		}
	}
	
	private static class MyProxyVideoConsumerCallback extends ProxyVideoConsumerCallback {
		private final NgnProxyVideoConsumerMediaCodec myConsumer;
		private ByteBuffer mBuffer = null;
		/**
		 * Per-frame counter passed as the presentation time; it counts frames and does not come
		 * from a clock.
		 */
		private int timestamp = 0;
		
		public MyProxyVideoConsumerCallback(NgnProxyVideoConsumerMediaCodec consumer){
			super();
			myConsumer = consumer;
			// Starts at 1024 bytes and grows in consume when a frame is larger; it never shrinks.
			mBuffer = ByteBuffer.allocateDirect(1024);
		}
		
		public void destroyCallbackResources() {
			if (mBuffer != null) {
				mBuffer.clear();
				mBuffer = null;
			}
		}
		
		@Override
		public int prepare(int width, int height, int fps) {
			return this.myConsumer.prepareCallback(width, height, fps);
		}

		@Override
		public int start() {
			return this.myConsumer.startCallback();
		}

		@Override
		public int consume(ProxyVideoFrame frame) {
			long size = frame.getSize();
			mBuffer.clear();
			if (mBuffer.capacity() < size) {
				mBuffer = ByteBuffer.allocateDirect((int) size);
			}
			// The limit is set to the frame size so consumeCallback and checkCodecConfig see
			// exactly this frame.
			mBuffer.limit((int) size);
			frame.getContent(mBuffer, size);
			
			return this.myConsumer.consumeCallback(mBuffer, timestamp++);
		}

		@Override
		public int pause() {
			return this.myConsumer.pauseCallback();
		}

		@Override
		public int stop() {
			return this.myConsumer.stopCallback();
		}
		
		@Override
		public int bufferCopied(long copiedSize, long availableSize) {
			return 0;
		}
	}

	@Override
	public void setTerminalRotation(int device_rot) {
		
	}
}
