package com.zalvovo.app.initialisation.kml;

import com.zalvovo.app.persistance.model.XmlElement;

import java.util.ArrayList;

/**
 * A KML document: every Placemark element in the tree, in document order.
 */
public class Kml {

	/** never null; empty for a null tree */
	public ArrayList<Placemark> placemarks = new ArrayList<Placemark>();

	public Kml(XmlElement xmlElement) {
		collect(xmlElement);
	}

	private void collect(XmlElement xmlElement) {
		if (xmlElement == null) {
			return;
		}
		if ("Placemark".equals(xmlElement.name)) {
			placemarks.add(new Placemark(xmlElement));
		} else if (xmlElement.children != null) {
			for (XmlElement child : xmlElement.children) {
				collect(child);
			}
		}
	}
}
