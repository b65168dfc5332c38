/*
 * Wraps a MediaCodec H.264 encoder that takes its input from a Surface and passes its output to a
 * pluggable Writer. The constructor configures and starts the codec. Callers render into
 * getInputSurface and then call drainEncoder to pull encoded buffers. pushEncodedFrame copies each
 * buffer into a new direct buffer, prefixing key frames with the SPS and PPS from the output
 * format. flush sets a flag that suppresses output until the next key frame, and release stops the
 * codec and closes the writer and Surface.
 */
package org.fenvavia.ngn.media.glmedia;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class VideoEncoder {
    private static final String TAG = "VideoEncoder";
    private static final boolean VERBOSE = false;

    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video
    private static final int FRAME_RATE = 30;               // 30fps
    private static final int IFRAME_INTERVAL = 5;           // 5 seconds between I-frames
    
    /**
     * Hold csd-0 and csd-1 from the latest output format change. Both are null until that event or
     * after release.
     */
    private ByteBuffer mSPS;
    private ByteBuffer mPPS;
    private Writer mWriter;
    /**
     * While true, pushEncodedFrame discards output. Only a key frame clears it.
     */
    private boolean mIsFlushed = false;

    private MediaCodec mEncoder;
    /**
     * Reused on every dequeue. pushEncodedFrame reads the size and flags of the buffer last
     * dequeued, so it is valid only inside drainEncoder.
     */
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private Surface mInputSurface;

    /**
     * write receives a buffer whose position is 0 and whose limit is at the end of the frame.
     * close is called when the writer is replaced or the encoder is released.
     */
    public interface Writer {
    	public void write(ByteBuffer data);
        public void close();
    }
    
    public VideoEncoder(int width, int height, int bitRate) throws IOException {
    	MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
    	// Set some properties.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        format.setInteger("flac-compression-level", 0); // no compression
        if(mEncoder != null) {
        	Log.w(TAG, "[MEDIACODEC] Video encoder creation is requested but already exists.");
       		mEncoder.stop();
       		mEncoder.release();
       		mEncoder = null;
        }
        // Create a MediaCodec encoder, configure it with our format and get its input Surface.
        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        if(mEncoder == null) {
        	throw new RuntimeException("[MEDIACODEC] Failed to created MediaCodec Encoder.");
        }
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);    	
        // MediaCodec requires the input Surface to be created after configure and before start.
        mInputSurface = mEncoder.createInputSurface();
    	mEncoder.start();
    }
    
    /**
     * Sets the writer that will persist bytestreams.
     * The previous writer, if any, is closed.
     * @param w
     */
    public void setWriter(Writer w) {
    	if(mWriter != null) {
    		mWriter.close();
    	}
    	mWriter = w;
	}
    
    public Surface getInputSurface() {
        return mInputSurface;
    }
	/**
	 * The codec stops before the writer closes, and mBufferInfo becomes null. After this,
	 * drainEncoder can no longer be called.
	 */
	public void release() {
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (mWriter != null) {
            setWriter(null);
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        if(mSPS != null){
			((Buffer) mSPS).clear();
			mSPS = null;
		}
		if(mPPS != null){
			((Buffer) mPPS).clear();
			mPPS = null;
		}
		mBufferInfo = null;
	}
	public void flush(){
		try{
			if(mEncoder != null){
				// Pending buffers are discarded. An IllegalStateException, such as when the codec
				// is not executing, is only logged.
				mEncoder.flush();
				mIsFlushed = true;
			}
		}
		catch(IllegalStateException e){
			Log.e(TAG, "MediaCodec encoder->flush() threw IllegalStateException");
		}
	}
	private class FileWriter implements Writer {
		private FileOutputStream mOutFile;
		public FileWriter(){
			try {
				mOutFile = new FileOutputStream("/sdcard/myout.h264");
			} 
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
    	public void write(byte[] buffer, int offset, int length) {
    		try {
				mOutFile.write(buffer, offset, length);
			} 
    		catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	public void write(ByteBuffer data) {
    		byte[] buff;
    		int size;
    		((Buffer) data).rewind();
    		// Rewinding first copies from 0 up to the limit, so any SPS/PPS prefix is written too.
    		size = data.limit();
    		buff = new byte[size];
    		data.get(buff);
    		write(buff, 0, size);
    	}
    	public void close() {
    		try {
				mOutFile.close();
			} 
    		catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }    
    /**
     * Pushes the encoded frames into the writer.
     * SPS and PPS are prepended to key frames.
     */
    private void pushEncodedFrame(ByteBuffer buffer)
    {
    	ByteBuffer frameBuffer;
    	
    	// Empty buffers, such as a bare end-of-stream marker, produce no output.
    	if(mBufferInfo.size == 0) {
    		return;
    	}
    	if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
      		mIsFlushed = false;
      		
      		ByteBuffer sps = mSPS, pps = mPPS;
    		// If no format-changed event has stored them yet, the parameter sets are read from the
    		// current output format.
    		if(sps == null || pps == null) {
    			MediaFormat information = mEncoder.getOutputFormat();
    			sps = information.getByteBuffer("csd-0");
    			pps = information.getByteBuffer("csd-1");
    		}
    		
    		if(sps != null && pps != null) {
    			((Buffer) sps).rewind(); ((Buffer) pps).rewind();
	    		// buffer's limit is offset+size. For example, 12 bytes of SPS, 8 of PPS and a
	    		// 5000-byte frame at offset 0 allocate 5020 bytes.
	    		frameBuffer = ByteBuffer.allocateDirect(sps.limit() + pps.limit() + buffer.limit());
	    		frameBuffer.put(sps);
	    		frameBuffer.put(pps);
    		}
    		else {
    			frameBuffer = ByteBuffer.allocateDirect(buffer.limit());
    		}
    	}
    	else{
    		frameBuffer = ByteBuffer.allocateDirect(buffer.limit());
    	}
    	
    	// Output is dropped after a flush until the next key frame
    	if(!mIsFlushed) {
    		frameBuffer.put(buffer);
    		((Buffer) frameBuffer).flip();
    		if(mWriter != null) {
    			mWriter.write(frameBuffer);
    		}
    	}
	}
	
    /**
     * Either mode returns at the first dequeue that times out, or after a buffer flagged end of
     * stream. endOfStream only adds the end-of-input signal and silences the warning.
     */
    public void drainEncoder(boolean endOfStream) {
        
        if (endOfStream) {
            // Signalling end of input on the codec is how an encoder fed by a Surface learns that
            // input has ended.
            mEncoder.signalEndOfInputStream();
        }
        
        // Index results from dequeueOutputBuffer refer into this array.
        ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
        int result = 0;
        done:
        while (result != MediaCodec.INFO_TRY_AGAIN_LATER) {
        	try{
	            result = mEncoder.dequeueOutputBuffer(mBufferInfo, 10000L); // 10 ms timeout
	            if (result < 0) {
	                switch (result) {
	                case MediaCodec.INFO_TRY_AGAIN_LATER:
	                    if (!endOfStream) {
	                        break;
	                    }
	                    break done;
	                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
	                	MediaFormat information = mEncoder.getOutputFormat();
	                    Log.d(TAG, "encoder output format changed: " + information);    
                        // Kept so that later key frames can be prefixed without querying the
                        // format again.
                        mSPS = information.getByteBuffer("csd-0");
                        mPPS = information.getByteBuffer("csd-1");
                        break;
	                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
	                    // not expected for an encoder, but the buffer array must be refreshed
	                    encoderOutputBuffers = mEncoder.getOutputBuffers();
	                    break;
	                default:
	                    Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + result);
	                    break;
	                }
	            }
	            else {
	                ByteBuffer encodedData = encoderOutputBuffers[result];
	                if (encodedData != null) {
	                    ((Buffer) encodedData).position(mBufferInfo.offset);
	                    ((Buffer) encodedData).limit(mBufferInfo.offset + mBufferInfo.size);
	                    // Position and limit now cover only offset to offset+size. For example,
	                    // offset 0 and size 4000 give a 4000-byte view.
	                    pushEncodedFrame(encodedData);
	                }
	
	                // The buffer goes back to the codec only after pushEncodedFrame has copied it,
	                // because the codec may reuse it afterwards.
	                mEncoder.releaseOutputBuffer(result, false);
	
	                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
	                    if (!endOfStream) {
	                        Log.w(TAG, "Unexpected end of stream !");
	                    }
	                    break;      // out of while
	                }
	            }
        	}
        	catch(IllegalStateException e){
        		// The drain ends without rethrowing, so callers are not told about the failure.
        		Log.e(TAG, "MediaCodec encoder->dequeueOutputBuffer() throws IllegalStateException");
        		break;
        	}
        }
    }
}
