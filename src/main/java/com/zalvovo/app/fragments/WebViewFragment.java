package com.zalvovo.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Frame;
import com.zalvovo.app.persistance.model.elements.Web;
import com.zalvovo.app.utils.web.CustomWebView;

/**
 * Shows a web page (Http) or an HTML page (Html) in a {@link CustomWebView} that fills the page.
 * Protocol links go through the web view's client to the ProtocolHandler.
 */
public class WebViewFragment extends MasterFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Web web = getWeb();
		if (web == null) {
			return new FrameLayout(getActivity());
		}
		CustomWebView webView = new CustomWebView(this, web);
		webView.load();
		return webView;
	}

	/**
	 * @return the frame if it is a Web, else its first Web child, else null
	 */
	private Web getWeb() {
		AbstractFrame frame = getAbstractFrame();
		if (frame instanceof Web) {
			return (Web) frame;
		}
		if (frame instanceof Frame) {
			for (AbstractFrame child : ((Frame) frame).getChildren()) {
				if (child instanceof Web) return (Web) child;
			}
		}
		return null;
	}
}
