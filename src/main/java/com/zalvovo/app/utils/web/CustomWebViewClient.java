package com.zalvovo.app.utils.web;

import android.net.UrlQuerySanitizer;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovo.app.fragments.MasterFragment;

import java.net.URL;

/**
 * Hands the app's own protocols (metadata:, zalvovo:, sam:, ticket:, ...) to the ProtocolHandler
 * and mailto:, tel: and sms: links to their apps; http and https pages load in the WebView.
 */
public class CustomWebViewClient extends WebViewClient {

	/**
	 * Receives the protocols the ProtocolHandler leaves to the page's owner (samget: and zalvovo:).
	 */
	public interface WebViewClientListener {
		void onHandleProtocol(ProtocolHandler.Protocol protocol, URL url, UrlQuerySanitizer sanitizer);
	}

	private final MasterFragment fragment;
	private final WebViewClientListener listener;

	public CustomWebViewClient(MasterFragment fragment, WebViewClientListener listener) {
		this.fragment = fragment;
		this.listener = listener;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (ProtocolHandler.getInstance().handleProtocol(url, view, fragment, listener)) {
			return true;
		}
		return handleExternalHttpLink(url, fragment);
	}

	/**
	 * Links that leave the app: mailto:, tel: and sms: are handed to their apps.
	 * 
	 * @return true if the url was handled here, false if it is to be shown in the app
	 */
	public static boolean handleExternalHttpLink(String url, MasterFragment fragment) {
		if (url == null || fragment == null || fragment.activity == null) {
			return false;
		}
		if (url.startsWith("mailto:")) {
			HttpHandler.handleMailTo(fragment.activity, url);
			return true;
		} else if (url.startsWith("tel:")) {
			HttpHandler.handleTelLink(fragment.activity, url);
			return true;
		} else if (url.startsWith("sms:")) {
			HttpHandler.handleSmsLink(fragment.activity, url);
			return true;
		}
		return false;
	}
}
