package com.zalvovo.app.utils;

import android.graphics.Bitmap;

/**
 * Bitmap scaling helpers.
 */
public class BitmapUtils {

	/**
	 * Scales the bitmap to the height, keeping its aspect ratio. For example, 128 x 96 to a height
	 * of 48 gives 64 x 48.
	 * 
	 * @return The scaled bitmap, or the bitmap itself for a height of 0 or less.
	 */
	public static Bitmap getHeightResizedBitmap(Bitmap bitmap, int height) {
		if (height <= 0)
			return bitmap;
		int width = Math.max(1, Math.round((float) bitmap.getWidth() * height / bitmap.getHeight()));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
