package com.zalvovo.app.map;

import com.zalvovo.app.persistance.model.XmlElement;

/**
 * A KML feed of a Location (element feed, attribute url: a path relative to protocol and host).
 */
public class Feed {

	public String url;

	public Feed(XmlElement xmlElement) {
		if (xmlElement != null) {
			url = xmlElement.getAttribute("url");
		}
	}
}
