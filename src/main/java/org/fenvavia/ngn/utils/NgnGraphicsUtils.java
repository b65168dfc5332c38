/*
 * Converts dp to pixels by screen density, and scales bitmaps with filtering.
 */
package org.fenvavia.ngn.utils;

import android.graphics.Bitmap;

import org.fenvavia.ngn.NgnApplication;

public class NgnGraphicsUtils {

	/**
	 * Converts density-independent pixels to pixels for the screen's density.
	 */
	public static int getSizeInPixel(int dp) {
		final float density = NgnApplication.getContext().getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds: 3 dp at density 1.5 gives 4.5 + 0.5, so 5 rather
		// than 4.
		return (int) (dp * density + 0.5f);
	}

	public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}
}
