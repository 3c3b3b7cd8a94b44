package com.zalvovo.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * Colour helpers for the hex colours of the configuration ("AF0031", without '#').
 */
public class ColorUtils {

	/**
	 * Parses a hex colour (RRGGBB or AARRGGBB, a leading '#' is allowed) and scales its alpha.
	 * For example "AF0031" with alpha 0.5 gives 0x80AF0031.
	 * 
	 * @param color
	 *            The hex colour.
	 * @param alpha
	 *            The opacity from 0 to 1.
	 * @return The ARGB colour.
	 */
	public static int colorFrom(String color, float alpha) {
		String hex = color.startsWith("#") ? color.substring(1) : color;
		int value = (int) Long.parseLong(hex, 16);
		int colorAlpha = hex.length() > 6 ? value >>> 24 : 0xFF;
		return (Math.round(colorAlpha * alpha) << 24) | (value & 0x00FFFFFF);
	}

	/**
	 * @return The opacity from 0 to 1 as 0 to 255.
	 */
	public static int alphaToInt(float alpha) {
		return Math.round(alpha * 255);
	}

	/**
	 * Paints every visible pixel of the bitmap in the colour, keeping the pixel's transparency.
	 * 
	 * @return A tinted copy, or the bitmap itself when no colour is given.
	 */
	public static Bitmap replaceColor(Bitmap bitmap, Integer color) {
		if (bitmap == null || color == null)
			return bitmap;
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
		return result;
	}
}
