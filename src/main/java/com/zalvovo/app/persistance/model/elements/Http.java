/*
 * A web page frame holding one URL, which is fixed at construction. The URL is either the one
 * passed in or the element's "url" attribute. Any value that is not http or https gets
 * WebUtil.getScriptPrefix() put in front of it. execute hands control to Web only for a non-empty
 * URL that CustomWebViewClient did not handle as an external link.
 */
package com.zalvovo.app.persistance.model.elements;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.initialisation.Layout;
import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.utils.web.CustomWebViewClient;
import com.zalvovo.app.utils.web.WebUtil;

/**
 * Simple web page or web application URL
 * 
 */
public class Http extends Web {

	private final String url;

	public Http(String url) {
		// The element is null but the url is not, so readUrl never reads the element.
		this(null, null, url);
	}

	public Http(XmlElement xmlElement, AbstractFrame parent) {
		this(xmlElement, parent, null);
	}

	public Http(XmlElement xmlElement, AbstractFrame parent, String url) {

		super(xmlElement);

		this.parent = parent;
		// The layout is forced to LAYOUT_HTTP after super, which overrides any "layout" attribute
		// parsed by AbstractFrame.
		setLayout(Layout.LAYOUT_HTTP);

		this.url = readUrl(xmlElement, url);
	}

	@Override
	public boolean execute(MasterFragment masterFragment, AbstractFrame abstractFrameHost) {
		// Returns true when the URL is empty and also when the external-link handler takes it;
		// only the remaining case runs super.execute.
		return !TextUtils.isEmpty(url) && !CustomWebViewClient.handleExternalHttpLink(url, masterFragment) ? super.execute(masterFragment, abstractFrameHost) : true;
	}

	private String retrieveUrl(String url) {

		return !URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url) ? WebUtil.getScriptPrefix() + url : url;
	}

	public String readUrl(XmlElement xmlElement, String url) {

		String result = null;
		if (url != null) {
			result = retrieveUrl(url);
		} else {
			// With no url argument, xmlElement must be non-null. The first "url" attribute wins,
			// and if there is none the result stays null.
			if (xmlElement.attributes != null) {
				for (XmlAttribute attribute : xmlElement.attributes) {
					if ("url".equals(attribute.id)) {
						result = retrieveUrl(attribute.value);
						break;
					}
				}
			}
		}
		return result;
	}

	@Override
	public String getContentOrUrl() {
		return url;
	}
}
