package com.zalvovo.app.persistance.model.elements;

import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.initialisation.Layout;
import com.zalvovo.app.persistance.model.XmlElement;

/**
 * A video (VideoFragment): a file under the video root (attribute path) or a url (attribute url).
 */
public class Video extends AbstractFrame {

	public String path;
	public String url;

	public Video(XmlElement xmlElement, AbstractFrame parent) {
		super(xmlElement);
		this.parent = parent;
		setLayout(Layout.LAYOUT_VIDEO);

		if (xmlElement != null) {
			path = xmlElement.getAttribute("path");
			url = xmlElement.getAttribute("url");
		}
	}

	/**
	 * The url when given, else the file under SystemInfo.getVideoRootUrl(); null with neither.
	 */
	public String getVideoUrl() {
		if (url != null) {
			return url;
		}
		return path != null ? SystemInfo.getVideoRootUrl() + "/" + path : null;
	}
}
