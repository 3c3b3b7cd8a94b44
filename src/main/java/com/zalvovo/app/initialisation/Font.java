package com.zalvovo.app.initialisation;

import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

import com.zalvovo.app.ColorUtils;
import com.zalvovo.app.persistance.model.XmlElement;

/**
 * Text look: attributes color (hex without '#'), size (sp) and style (normal, bold, italic,
 * boldItalic).
 */
public class Font {

	private int color = Color.BLACK;
	private float size = 15f;
	private int style = Typeface.NORMAL;

	/**
	 * A null element keeps black, 15 sp and normal. A non-numeric size throws
	 * NumberFormatException.
	 */
	public Font(XmlElement xmlElement) {
		if (xmlElement != null) {
			String temp = xmlElement.getAttribute("color");
			if (temp != null) {
				color = ColorUtils.colorFrom(temp, 1.0f);
			}
			temp = xmlElement.getAttribute("size");
			if (temp != null) {
				size = Float.valueOf(temp);
			}
			temp = xmlElement.getAttribute("style");
			if (temp != null) {
				style = getStyle(temp);
			}
		}
	}

	private static int getStyle(String name) {
		if ("bold".equalsIgnoreCase(name)) {
			return Typeface.BOLD;
		} else if ("italic".equalsIgnoreCase(name)) {
			return Typeface.ITALIC;
		} else if ("boldItalic".equalsIgnoreCase(name) || "bold-italic".equalsIgnoreCase(name) || "bold_italic".equalsIgnoreCase(name)) {
			return Typeface.BOLD_ITALIC;
		}
		return Typeface.NORMAL;
	}

	public int getColor() {
		return color;
	}

	public float getSize() {
		return size;
	}

	public int getStyle() {
		return style;
	}

	/**
	 * Applies colour, size and style to the view.
	 *
	 * @return the resulting text size in pixels
	 */
	public float applyProperties(TextView textView) {
		textView.setTextColor(color);
		textView.setTextSize(size);
		textView.setTypeface(null, style);
		return textView.getTextSize();
	}
}
