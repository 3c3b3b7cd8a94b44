package com.zalvovo.app.utils.filelog;

import android.util.Log;

import com.zalvovo.app.App;
import com.zalvovo.app.SystemInfo;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logging under a tag, like android.util.Log, but safe for a null message (often
 * e.getMessage()): it never throws. While the app is debugging, each line is also appended to the
 * log file on the sd card (SystemInfo.getLogFileOnSdcardUrl).
 */
public class CustomLog {

	public static void e(String tag, String msg) {
		Log.e(String.valueOf(tag), String.valueOf(msg));
		toFile("E", tag, msg);
	}

	/**
	 * Logs the message followed by the given stack trace (usually
	 * Thread.currentThread().getStackTrace() at the caller).
	 */
	public static void e(String tag, String msg, StackTraceElement[] trace) {
		StringBuilder sb = new StringBuilder(String.valueOf(msg));
		if (trace != null) {
			for (StackTraceElement element : trace) {
				sb.append("\n\tat ").append(element);
			}
		}
		e(tag, sb.toString());
	}

	public static void e(String tag, Throwable e) {
		String msg = e != null ? String.valueOf(e.getMessage()) : "null";
		Log.e(String.valueOf(tag), msg, e);
		toFile("E", tag, e != null ? Log.getStackTraceString(e) : msg);
	}

	public static void i(String tag, String msg) {
		Log.i(String.valueOf(tag), String.valueOf(msg));
		toFile("I", tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(String.valueOf(tag), String.valueOf(msg));
		toFile("W", tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(String.valueOf(tag), String.valueOf(msg));
		toFile("V", tag, msg);
	}

	private static synchronized void toFile(String level, String tag, String msg) {
		try {
			if (!App.isDebugging()) {
				return;
			}
			FileWriter writer = new FileWriter(SystemInfo.getLogFileOnSdcardUrl(), true);
			try {
				String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
				writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
			} finally {
				writer.close();
			}
		} catch (Throwable t) {
			// logging must never fail its caller
		}
	}
}
