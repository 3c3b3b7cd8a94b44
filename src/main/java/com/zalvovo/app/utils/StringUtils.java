package com.zalvovo.app.utils;

/**
 * String helpers.
 */
public class StringUtils {

	/**
	 * @return true for null or ""
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * @return the text without its first character when that is whitespace (" a" gives "a")
	 */
	public static String removeFirstCharacterWhitespace(String s) {
		if (s != null && s.length() > 0 && Character.isWhitespace(s.charAt(0))) {
			return s.substring(1);
		}
		return s;
	}
}
