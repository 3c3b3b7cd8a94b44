package com.zalvovo.app.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the server sends and expects them: ISO 8601 with milliseconds and zone, e.g.
 * "2024-05-01T12:30:00.000+0200".
 */
public class DateUtils {

	public static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	/**
	 * @return the date, or null when the text is null or does not parse
	 */
	public static Date parse(String date) {
		if (date == null) {
			return null;
		}
		try {
			// SimpleDateFormat is not thread-safe, so each call gets its own.
			return new SimpleDateFormat(FORMAT, Locale.US).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * @return the formatted date (parses back with parse), or null for null
	 */
	public static String format(Date date) {
		if (date == null) {
			return null;
		}
		return new SimpleDateFormat(FORMAT, Locale.US).format(date);
	}
}
