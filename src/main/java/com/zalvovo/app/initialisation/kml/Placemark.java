package com.zalvovo.app.initialisation.kml;

import com.google.android.gms.maps.model.LatLng;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

import java.util.ArrayList;
import java.util.List;

/**
 * A KML placemark: name is the title, Icon the icon, Point/coordinates ("lng,lat[,alt]") the
 * position; every other child is a data line as XmlElement.getList gives it ("tag: text", or
 * just the text with tag="false").
 */
public class Placemark extends AbstractFrame {

	/** one subtitle line per entry; never null */
	public List<String> data = new ArrayList<String>();
	/** null when the placemark has no parseable coordinates */
	public LatLng position;

	public Placemark(XmlElement xmlElement) {
		super(xmlElement);

		if (xmlElement != null && xmlElement.children != null) {
			// The data children are collected in a detached element, so getList formats them
			// and the tree is left as it is.
			XmlElement dataElement = new XmlElement(xmlElement.depth, xmlElement.name);
			dataElement.children = new ArrayList<XmlElement>();
			for (XmlElement child : xmlElement.children) {
				if ("name".equals(child.name)) {
					setTitle(child.getData());
				} else if ("Icon".equals(child.name)) {
					icon = child.getData();
				} else if ("Point".equals(child.name)) {
					XmlElement coordinates = child.getXmlElement("coordinates");
					if (coordinates != null) {
						position = parsePosition(coordinates.getData());
					}
				} else {
					dataElement.appendChildren(child);
				}
			}
			data.addAll(dataElement.getList());
		}
	}

	private static LatLng parsePosition(String coordinates) {
		if (coordinates == null) {
			return null;
		}
		String[] parts = coordinates.trim().split(",");
		if (parts.length < 2) {
			return null;
		}
		try {
			double lng = Double.parseDouble(parts[0].trim());
			double lat = Double.parseDouble(parts[1].trim());
			return new LatLng(lat, lng);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
