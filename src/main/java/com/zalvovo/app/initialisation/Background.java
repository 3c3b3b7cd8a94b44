package com.zalvovo.app.initialisation;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.zalvovo.app.App;
import com.zalvovo.app.ColorUtils;
import com.zalvovo.app.persistance.model.XmlElement;

/**
 * A background: an image (attribute backgroundImagePath) or a colour, optionally a top-to-bottom
 * gradient to a second colour (color, scndColor: hex without '#'), with an alpha of 0..1.
 */
public class Background {

	public String backgroundImagePath;
	public String color;
	public String scndColor;
	private float alpha = 1.0f;

	/**
	 * A null element leaves every field unset. A non-numeric alpha throws NumberFormatException.
	 */
	public Background(XmlElement xmlElement) {
		if (xmlElement != null) {
			backgroundImagePath = xmlElement.getAttribute("backgroundImagePath", "background-image-path");
			color = xmlElement.getAttribute("color");
			scndColor = xmlElement.getAttribute("scndColor", "scnd-color");
			String temp = xmlElement.getAttribute("alpha");
			if (temp != null) {
				alpha = Float.valueOf(temp);
			}
		}
	}

	public float getAlpha() {
		return alpha;
	}

	/**
	 * The image wins when it resolves; otherwise the colour (a gradient with a second colour).
	 * Null when neither is there.
	 */
	public Drawable getBackgroundWithAlpha() {
		Drawable result = null;
		if (backgroundImagePath != null) {
			result = App.getDrawableResource(backgroundImagePath);
			if (result != null) {
				// mutate, so the alpha does not change other users of the same resource
				result = result.mutate();
				result.setAlpha(ColorUtils.alphaToInt(alpha));
			}
		}
		if (result == null && color != null) {
			if (scndColor != null) {
				result = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ColorUtils.colorFrom(color, alpha), ColorUtils.colorFrom(scndColor, alpha)});
			} else {
				result = new ColorDrawable(ColorUtils.colorFrom(color, alpha));
			}
		}
		return result;
	}

	/**
	 * The first colour as ARGB, black when no colour is given.
	 */
	public int getFirstColor() {
		return color != null ? ColorUtils.colorFrom(color, alpha) : Color.BLACK;
	}
}
