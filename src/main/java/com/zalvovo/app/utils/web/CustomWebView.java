package com.zalvovo.app.utils.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.UrlQuerySanitizer;
import android.webkit.WebView;

import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.elements.Html;
import com.zalvovo.app.persistance.model.elements.Http;
import com.zalvovo.app.persistance.model.elements.Web;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.net.URL;

/**
 * Shows a Web element (an Http url or Html content) inside a list row. Links go through a
 * CustomWebViewClient; the fragment receives the protocols when it is a WebViewClientListener.
 */
@SuppressLint("ViewConstructor")
public class CustomWebView extends WebView {

	private static final String TAG = CustomWebView.class.getSimpleName();
	private static final String BASE_URL = "baseUrl";

	private final Web web;

	@SuppressLint("SetJavaScriptEnabled")
	public CustomWebView(MasterFragment fragment, Web web) {
		super(contextOf(fragment));
		this.web = web;
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new CustomWebViewClient(fragment, getListener(fragment)));
	}

	public CustomWebView(MasterFragment fragment, Html html) {
		this(fragment, (Web) html);
	}

	/**
	 * Loads the url of an Http element, or the content of any other element as html with the base
	 * URL "baseUrl".
	 */
	public void load() {
		if (web instanceof Http) {
			loadUrl(web.getContentOrUrl());
		} else {
			loadDataWithBaseURL(BASE_URL, web.getContentOrUrl(), "text/html", "UTF-8", null);
		}
	}

	private static Context contextOf(MasterFragment fragment) {
		return fragment.activity != null ? fragment.activity : fragment.context;
	}

	private static CustomWebViewClient.WebViewClientListener getListener(MasterFragment fragment) {
		if (fragment instanceof CustomWebViewClient.WebViewClientListener) {
			return (CustomWebViewClient.WebViewClientListener) fragment;
		}
		return new CustomWebViewClient.WebViewClientListener() {
			@Override
			public void onHandleProtocol(ProtocolHandler.Protocol protocol, URL url, UrlQuerySanitizer sanitizer) {
				CustomLog.i(TAG, "Protocol " + protocol + " not handled in a list row: " + url);
			}
		};
	}
}
