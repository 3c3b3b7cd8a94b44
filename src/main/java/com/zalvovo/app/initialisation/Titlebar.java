package com.zalvovo.app.initialisation;

import android.graphics.Color;

import com.zalvovo.app.ColorUtils;
import com.zalvovo.app.persistance.model.XmlElement;

/**
 * The title bar look: attribute fontColor (hex without '#').
 */
public class Titlebar {

	private int fontColor = Color.BLACK;

	public Titlebar(XmlElement xmlElement) {
		if (xmlElement != null) {
			String temp = xmlElement.getAttribute("fontColor", "font-color");
			if (temp != null) {
				fontColor = ColorUtils.colorFrom(temp, 1.0f);
			}
		}
	}

	/**
	 * ARGB text colour, black when none is given.
	 */
	public int getFontColor() {
		return fontColor;
	}
}
