package com.zalvovo.app.initialisation;

import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Frame;

import java.util.ArrayList;

/**
 * A canvas of the app configuration: a frame shown as a tab or list entry, with its own look
 * (tab icon colours) and the Item that styles the rows of its lists.
 */
public class Canvas extends Frame {

	/** row style and per-entry actions; null when the element has no item child */
	public Item item;
	/** set for canvases built from an element; only then tabs take the icon colours */
	public boolean isCanvas = false;

	/**
	 * @param global the canvas element; its attributes and children are parsed as a Frame's.
	 *            May be null.
	 */
	public Canvas(XmlElement global) {
		super(global, null);
		// Sam adds to children directly, so the list must exist even without child elements.
		if (children == null) {
			children = new ArrayList<AbstractFrame>();
		}

		if (global != null) {
			// Frames don't parse the icon colours; the tab look comes through NavigationItem.
			NavigationItem navigationItem = new NavigationItem(global);
			if (navigationItem.iconSelected != null) {
				iconSelected = navigationItem.iconSelected;
			}
			iconColor = navigationItem.iconColor;
			iconColorSelected = navigationItem.iconSelectedColor;

			XmlElement itemElement = global.getXmlElement("item");
			if (itemElement != null) {
				item = new Item(itemElement, this);
			}
			isCanvas = true;
		}
	}
}
