package com.zalvovo.app.persistance.model.elements;

import android.view.ViewGroup;

import com.zalvovo.app.App;
import com.zalvovo.app.initialisation.Canvas;
import com.zalvovo.app.initialisation.Layout;
import com.zalvovo.app.persistance.model.XmlElement;

/**
 * A map page (MapFragment). Attributes: height (dp, for a map shown as a list row) and
 * fullscreenEnabled.
 */
public class Map extends Canvas {

	public boolean fullscreenEnabled = false;
	/**
	 * Row height in pixels, stored after App.densitised.
	 */
	public int height = ViewGroup.LayoutParams.MATCH_PARENT;

	public Map(XmlElement xmlElement, AbstractFrame parent) {
		this(xmlElement, xmlElement);
		this.parent = parent;
	}

	/**
	 * @param global the element with the frame attributes; may be null
	 * @param xmlElement the element with the map attributes; may be null
	 */
	public Map(XmlElement global, XmlElement xmlElement) {
		super(global);
		// The map layout is forced after the superclass has applied any "layout" attribute.
		setLayout(Layout.LAYOUT_MAP);

		if (xmlElement != null) {
			String temp = xmlElement.getAttribute("height");
			if (temp != null) {
				height = App.densitised(Integer.valueOf(temp));
			}
			temp = xmlElement.getAttribute("fullscreenEnabled", "fullscreen-enabled");
			if (temp != null) {
				fullscreenEnabled = Boolean.parseBoolean(temp);
			}
		}
	}
}
