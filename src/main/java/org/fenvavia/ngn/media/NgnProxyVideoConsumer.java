/*
 * Abstract base for video consumers that render frames received from a native proxy consumer.
 * createInstance picks the GL-based or the SV-based subclass from the OpenGL ES 2.0 support that
 * NgnApplication reports. The rotation and full-screen flags are static, so all consumer instances
 * share them. Each construction rereads the full-screen flag from the configuration service.
 */
package org.fenvavia.ngn.media;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.math.BigInteger;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.tinyWRAP.ProxyPlugin;
import org.fenvavia.tinyWRAP.ProxyVideoConsumer;

public abstract class NgnProxyVideoConsumer extends NgnProxyPlugin{
	private static final String TAG = NgnProxyVideoConsumer.class.getCanonicalName();
	private static final boolean HARDWARE_DECODER_ENABLED = false;
	
	/**
	 * Static and shared by every instance; a subclass can hide these with its own instance fields,
	 * as the MediaCodec subclass does with mScreenRotation.
	 */
	protected static int mScreenRotation = 0;
	protected static int mLastScreenRotation = 0; 
	protected static int mTerminalRotation = 0;

	protected static boolean mFullScreenRequired = false;
	

	public NgnProxyVideoConsumer(BigInteger id, ProxyPlugin plugin){
		super(id, plugin);
		// Because the field is static, this assignment also changes what isFullScreen returns on
		// consumers that already exist.
		mFullScreenRequired = NgnEngine.getInstance().getConfigurationService().getBoolean("GENERAL_FULL_SCREEN_VIDEO.", false);
	}
	
	/**
	 * Returns NgnProxyVideoConsumerGL when GL ES 2.0 is supported and NgnProxyVideoConsumerSV
	 * otherwise.
	 */
	public static NgnProxyVideoConsumer createInstance(BigInteger id,ProxyVideoConsumer consumer){
		NgnApplication.isMediaCodec18Supported();
		boolean glEs2Supported = NgnApplication.isGlEs2Supported();			
		Log.d(TAG, "Support openGL-ES 2.0 [" + glEs2Supported + "] ");
		return glEs2Supported ? new NgnProxyVideoConsumerGL(id, consumer) : new NgnProxyVideoConsumerSV(id, consumer);
	}
	
	public boolean isFullScreen(){
		return mFullScreenRequired;
	}

	public abstract View startPreview(Context context);
	public abstract void takePicture(String path);
	public abstract void toggleFullScreen();
	public abstract void setContext(Context context);
	public abstract View startPreview();
	public abstract void setScreenRotation(int rot);
	public abstract void setTerminalRotation(final int device_rot);
}
