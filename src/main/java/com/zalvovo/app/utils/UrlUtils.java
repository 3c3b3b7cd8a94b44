package com.zalvovo.app.utils;

/**
 * Appends query parameters to a url, with "?" for the first and "&" for the others.
 */
public class UrlUtils {

	/**
	 * Appends name=value; the value is taken as it is (already encoded).
	 */
	public static String addParameter(String url, String name, String value) {
		return url + separator(url) + name + "=" + value;
	}

	/**
	 * Appends each ready-made "key=value" item; empty or null items are skipped.
	 */
	public static String addKeyValueParameter(String url, String... keyValues) {
		if (keyValues != null) {
			for (String keyValue : keyValues) {
				if (keyValue != null && keyValue.length() > 0) {
					url = url + separator(url) + keyValue;
				}
			}
		}
		return url;
	}

	private static String separator(String url) {
		return url.contains("?") ? "&" : "?";
	}
}
