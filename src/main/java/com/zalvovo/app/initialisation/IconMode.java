package com.zalvovo.app.initialisation;

import java.util.Locale;

/**
 * How a row icon fills its place (attribute iconMode).
 */
public enum IconMode {
	FIT, FILL, CENTER;

	/**
	 * Case-insensitive; unknown text gives FIT.
	 */
	public static IconMode getIconMode(String name) {
		for (IconMode mode : values()) {
			if (mode.name().equals(name.toUpperCase(Locale.US))) {
				return mode;
			}
		}
		return FIT;
	}
}
