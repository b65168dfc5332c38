package org.fenvavia.ngn.media;

import android.content.Context;
import android.hardware.Camera;
import android.view.View;

import java.math.BigInteger;

import org.fenvavia.tinyWRAP.ProxyVideoProducer;

/**
 * Base of the video producers: the camera that feeds a call's video, and its local preview.
 */
public abstract class NgnProxyVideoProducer extends NgnProxyPlugin {

	public NgnProxyVideoProducer(BigInteger id, ProxyVideoProducer producer) {
		super(id, producer);
	}

	public abstract void setContext(Context context);

	public abstract View startPreview(Context context);

	public abstract View startPreview();

	/**
	 * Sends an empty (black) frame.
	 */
	public abstract void pushBlankPacket();

	/**
	 * Switches between the front and back cameras.
	 */
	public abstract void toggleCamera();

	public abstract void takePicture(String pictureName);

	public abstract void setScreenRotation(int displayRotation, int rotation, int screenOrientation);

	public abstract void setTerminalRotation(int rotation);

	public abstract int getTerminalRotation();

	public abstract int getNativeCameraHardRotation(boolean fromScratch);

	public abstract int compensCamRotation(boolean fromScratch);

	public abstract boolean isFrontFacingCameraEnabled();

	/**
	 * The rotation, in degrees, of the pictures sent.
	 */
	public abstract void setRotation(int rotation);

	/**
	 * Stops (true) or restarts (false) the camera.
	 */
	public abstract void setOnPause(boolean pause);

	public abstract void SetOrientationChanged(Camera camera);

	public abstract void setPreviewPos(int x, int y);

	public abstract void togglePreviewSize();
}
