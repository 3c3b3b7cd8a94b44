package com.zalvovo.app.utils.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalvovo.app.utils.filelog.CustomLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Hands mailto:, tel: and sms: links (with their prefix) to the apps that take them.
 */
public class HttpHandler {

	private static final String TAG = HttpHandler.class.getSimpleName();

	/**
	 * Opens the mail app with the mailto: url.
	 */
	public static boolean handleMailTo(Context context, String url) {
		return start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Opens the dialer with the number of the tel: url filled in.
	 */
	public static boolean handleTelLink(Context context, String url) {
		return start(context, new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
	}

	/**
	 * Opens the messaging app for the sms: url; a "body" parameter ("sms:123?body=Hi") becomes
	 * the message text.
	 */
	public static boolean handleSmsLink(Context context, String url) {
		String receiver = url;
		String body = null;
		int query = url.indexOf('?');
		if (query >= 0) {
			receiver = url.substring(0, query);
			for (String parameter : url.substring(query + 1).split("&")) {
				if (parameter.startsWith("body=")) {
					try {
						body = URLDecoder.decode(parameter.substring("body=".length()), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						CustomLog.e(TAG, e.getMessage());
					}
				}
			}
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(receiver));
		if (body != null) {
			intent.putExtra("sms_body", body);
		}
		return start(context, intent);
	}

	private static boolean start(Context context, Intent intent) {
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			CustomLog.e(TAG, "No app for " + intent.getData());
			return false;
		}
	}
}
