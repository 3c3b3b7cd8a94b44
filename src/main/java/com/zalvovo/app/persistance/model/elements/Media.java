package com.zalvovo.app.persistance.model.elements;

import android.view.ViewGroup;

import com.zalvovo.app.App;
import com.zalvovo.app.persistance.model.XmlElement;

/**
 * A media file shown in a list row: attributes path (relative to the image root) and height (dp).
 */
public class Media extends AbstractFrame {

	public String path;
	/**
	 * Row height in pixels, stored after App.densitised. Without a height attribute the row wraps
	 * its content.
	 */
	public int height = ViewGroup.LayoutParams.WRAP_CONTENT;

	public Media(XmlElement xmlElement, AbstractFrame parent) {
		super(xmlElement);
		this.parent = parent;

		if (xmlElement != null) {
			path = xmlElement.getAttribute("path");
			String temp = xmlElement.getAttribute("height");
			if (temp != null) {
				height = App.densitised(Integer.valueOf(temp));
			}
		}
	}
}
