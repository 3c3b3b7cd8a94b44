package com.zalvovo.app.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Stream helpers.
 */
public class StreamUtils {

	/**
	 * @return the UTF-8 bytes of the text as a stream, or null for null
	 */
	public static InputStream convertStringToStream(String s) {
		if (s == null) {
			return null;
		}
		return new ByteArrayInputStream(s.getBytes(Charset.forName("UTF-8")));
	}
}
