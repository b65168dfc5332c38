package org.fenvavia.ngn.media;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.List;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;

/**
 * The one camera the video producers share. With more than one camera, the front camera is the last
 * id and the back camera the first; the configuration says which one calls start with. Without a
 * camera nothing opens: the open methods give null and the preview does not start.
 */
public class NgnCameraProducer {
	private static final String TAG = NgnCameraProducer.class.getCanonicalName();

	private static Camera sCamera;
	private static boolean sPreviewStarted;
	private static boolean sUseFrontFacingCamera = NgnEngine.getInstance().getConfigurationService()
			.getBoolean(NgnConfigurationEntry.GENERAL_USE_FFC, NgnConfigurationEntry.DEFAULT_GENERAL_USE_FFC);

	// what the camera was opened with, to open the other one the same way
	private static int sFps, sWidth, sHeight;
	private static SurfaceHolder sHolder;
	private static SurfaceTexture sTexture;
	private static Camera.PreviewCallback sCallback;

	/**
	 * Preview buffers given back to the camera need API 8.
	 */
	public static boolean isAddCallbackBufferSupported() {
		return NgnApplication.getSDKVersion() >= 8;
	}

	public static void addCallbackBuffer(Camera camera, byte[] buffer) {
		camera.addCallbackBuffer(buffer);
	}

	/**
	 * The open camera, null when none is open.
	 */
	public static Camera getCamera() {
		return sCamera;
	}

	public static int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}

	public static boolean isFrontFacingCameraEnabled() {
		return sUseFrontFacingCamera;
	}

	/**
	 * Whether the preview of the camera (the open one when null) runs.
	 */
	public static boolean isStarted(Camera camera) {
		return sPreviewStarted && sCamera != null && (camera == null || camera == sCamera);
	}

	/**
	 * The open camera's preview size closest to width x height among those of the given aspect ratio
	 * (times 100, 133 for 4:3), or among all when none has it; null without a camera.
	 */
	public static Camera.Size getCameraBestPreviewSize(int width, int height, int ratioX100) {
		if (sCamera == null) {
			return null;
		}
		final List<Camera.Size> sizes = sCamera.getParameters().getSupportedPreviewSizes();
		if (sizes == null || sizes.isEmpty()) {
			return sCamera.getParameters().getPreviewSize();
		}
		Camera.Size best = null;
		for (int pass = 0; pass < 2 && best == null; pass++) {
			for (Camera.Size size : sizes) {
				if (pass == 0 && (size.width * 100) / size.height != ratioX100) {
					continue;
				}
				if (best == null || Math.abs(size.width * size.height - width * height) < Math.abs(best.width * best.height - width * height)) {
					best = size;
				}
			}
		}
		return best;
	}

	public static Camera openCamera(int fps, int width, int height, SurfaceHolder holder, Camera.PreviewCallback callback) {
		if (open(fps, width, height, callback) != null) {
			try {
				sCamera.setPreviewDisplay(holder);
				sHolder = holder;
				sTexture = null;
			} catch (Exception e) {
				Log.e(TAG, "Failed to set the preview display: " + e.getMessage());
				releaseCamera();
			}
		}
		return sCamera;
	}

	public static Camera openCameraForTexturePreview(int fps, int width, int height, SurfaceTexture texture, Camera.PreviewCallback callback) {
		if (open(fps, width, height, callback) != null) {
			try {
				sCamera.setPreviewTexture(texture);
				sTexture = texture;
				sHolder = null;
			} catch (Exception e) {
				Log.e(TAG, "Failed to set the preview texture: " + e.getMessage());
				releaseCamera();
			}
		}
		return sCamera;
	}

	/**
	 * Opens the camera for the hardware encoder; the preview texture is set later.
	 *
	 * @return the size the camera really delivers, null without a camera
	 */
	public static Camera.Size openCameraForMediaCodec(int width, int height) {
		if (open(0, width, height, null) == null) {
			return null;
		}
		return sCamera.getParameters().getPreviewSize();
	}

	public static boolean possibleToToggleCameraForMediaCodec() {
		return getNumberOfCameras() > 1;
	}

	public static Camera.Size toggleCameraForMediaCodec(int width, int height) {
		releaseCamera();
		sUseFrontFacingCamera = !sUseFrontFacingCamera;
		return openCameraForMediaCodec(width, height);
	}

	/**
	 * Opens the other camera on the same preview target; its preview is to be started again.
	 */
	public static Camera toggleCamera() {
		final SurfaceHolder holder = sHolder;
		final SurfaceTexture texture = sTexture;
		final Camera.PreviewCallback callback = sCallback;
		releaseCamera();
		sUseFrontFacingCamera = !sUseFrontFacingCamera;
		if (texture != null) {
			return openCameraForTexturePreview(sFps, sWidth, sHeight, texture, callback);
		}
		return openCamera(sFps, sWidth, sHeight, holder, callback);
	}

	public static void releaseCamera() {
		if (sCamera != null) {
			stopPreview();
			sCamera.setPreviewCallback(null);
			sCamera.release();
			sCamera = null;
		}
		sHolder = null;
		sTexture = null;
		sCallback = null;
	}

	public static boolean setDisplayOrientation(Camera camera, int degrees) {
		try {
			camera.setDisplayOrientation(degrees);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "setDisplayOrientation(" + degrees + ") failed: " + e.getMessage());
			return false;
		}
	}

	public static void setPreviewTexture(SurfaceTexture texture) {
		if (sCamera == null) {
			return;
		}
		try {
			sCamera.setPreviewTexture(texture);
			sTexture = texture;
		} catch (Exception e) {
			Log.e(TAG, "Failed to set the preview texture: " + e.getMessage());
		}
	}

	public static boolean startPreview() {
		if (sCamera == null) {
			return false;
		}
		sCamera.startPreview();
		sPreviewStarted = true;
		return true;
	}

	public static void stopPreview() {
		if (sCamera != null) {
			sCamera.stopPreview();
		}
		sPreviewStarted = false;
	}

	/**
	 * Opens the chosen camera for NV21 frames of the size and rate nearest those asked for.
	 */
	private static Camera open(int fps, int width, int height, Camera.PreviewCallback callback) {
		releaseCamera();
		final int numberOfCameras = getNumberOfCameras();
		if (numberOfCameras == 0) {
			Log.w(TAG, "No camera");
			return null;
		}
		final int cameraId = (numberOfCameras > 1 && sUseFrontFacingCamera) ? numberOfCameras - 1 : 0;
		try {
			sCamera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			Log.e(TAG, "Failed to open camera " + cameraId + ": " + e.getMessage());
			sCamera = null;
			return null;
		}
		try {
			final Camera.Parameters parameters = sCamera.getParameters();
			parameters.setPreviewFormat(ImageFormat.NV21);
			final Camera.Size size = getCameraBestPreviewSize(width, height, height > 0 ? (width * 100) / height : 133);
			if (size != null) {
				parameters.setPreviewSize(size.width, size.height);
			}
			if (fps > 0 && parameters.getSupportedPreviewFpsRange() != null) {
				int[] bestRange = null;
				for (int[] range : parameters.getSupportedPreviewFpsRange()) {
					if (range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] <= fps * 1000 && range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] >= fps * 1000
							&& (bestRange == null || range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] < bestRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX])) {
						bestRange = range;
					}
				}
				if (bestRange != null) {
					parameters.setPreviewFpsRange(bestRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], bestRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
				}
			}
			sCamera.setParameters(parameters);
		} catch (RuntimeException e) {
			Log.e(TAG, "Failed to set the camera parameters: " + e.getMessage());
		}
		if (callback != null) {
			if (isAddCallbackBufferSupported()) {
				sCamera.setPreviewCallbackWithBuffer(callback);
			} else {
				sCamera.setPreviewCallback(callback);
			}
		}
		sFps = fps;
		sWidth = width;
		sHeight = height;
		sCallback = callback;
		return sCamera;
	}
}
