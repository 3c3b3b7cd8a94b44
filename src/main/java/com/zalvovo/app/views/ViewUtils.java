package com.zalvovo.app.views;

import android.graphics.Paint;

/**
 * View text helpers.
 */
public class ViewUtils {

	private static final String ELLIPSIS = "\u2026";

	/**
	 * Fits the label into the width: a label that is too wide is cut and ends with an ellipsis,
	 * e.g. "Praxissuche" may become "Praxiss…".
	 * 
	 * @param label
	 *            The text.
	 * @param width
	 *            The width in px.
	 * @param paint
	 *            The paint the label is drawn with.
	 * @return The label as it fits.
	 */
	public static String getLabel(String label, int width, Paint paint) {
		if (paint.measureText(label) <= width)
			return label;
		float available = width - paint.measureText(ELLIPSIS);
		if (available <= 0)
			return "";
		int count = paint.breakText(label, true, available, null);
		return label.substring(0, count) + ELLIPSIS;
	}
}
