package org.fenvavia.ngn.utils;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.fenvavia.ngn.NgnApplication;

/**
 * Camera frame helpers.
 */
public class NgnYuvTools {
	private static final String TAG = NgnYuvTools.class.getCanonicalName();
	private static final int JPEG_QUALITY = 90;

	public enum ePictureFormat {
		NV21
	}

	/**
	 * Saves a camera frame as a JPEG picture named after the given name (".jpg" added) in the
	 * application's pictures folder, or at that path when it is absolute. The frame buffer's
	 * position is left as it was.
	 */
	public static boolean savePicture(Context context, ePictureFormat format, String name, ByteBuffer frame, int width, int height) {
		if (context == null) {
			context = NgnApplication.getContext();
		}
		final byte[] data = new byte[frame.capacity()];
		final ByteBuffer source = frame.duplicate();
		source.rewind();
		source.get(data);

		File file = new File(name.endsWith(".jpg") ? name : name + ".jpg");
		if (!file.isAbsolute()) {
			File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			if (folder == null) {
				folder = context.getFilesDir();
			}
			file = new File(folder, file.getPath());
		}
		try (OutputStream out = new FileOutputStream(file)) {
			final YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height, null);
			if (!image.compressToJpeg(new Rect(0, 0, width, height), JPEG_QUALITY, out)) {
				Log.e(TAG, "Failed to compress the picture " + file);
				return false;
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to save the picture " + file + ": " + e.getMessage());
			return false;
		}
		Log.d(TAG, "Picture saved in " + file);
		return true;
	}
}
