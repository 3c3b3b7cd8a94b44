package com.zalvovo.app.initialisation;

import java.util.Locale;

/**
 * Alignment of a row (attribute align).
 */
public enum Align {
	LEFT, CENTER, RIGHT;

	/**
	 * Case-insensitive; unknown text gives LEFT.
	 */
	public static Align getAlignment(String name) {
		for (Align align : values()) {
			if (align.name().equals(name.toUpperCase(Locale.US))) {
				return align;
			}
		}
		return LEFT;
	}
}
