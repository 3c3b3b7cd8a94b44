package com.zalvovo.app.initialisation;

import android.graphics.drawable.Drawable;

import com.zalvovo.app.persistance.model.XmlElement;

/**
 * The arrow of a list row: an image, or a chevron drawn in the first colour.
 */
public class Arrow extends Background {

	public Arrow(XmlElement xmlElement) {
		super(xmlElement);
	}

	/**
	 * Only an image is shown as it is; null without one, so the chevron is drawn in the colour.
	 */
	@Override
	public Drawable getBackgroundWithAlpha() {
		return backgroundImagePath != null ? super.getBackgroundWithAlpha() : null;
	}
}
