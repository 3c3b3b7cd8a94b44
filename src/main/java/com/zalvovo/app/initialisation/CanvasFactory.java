package com.zalvovo.app.initialisation;

import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.AbstractFrameFactory;
import com.zalvovo.app.persistance.model.elements.Map;

/**
 * Builds a canvas from a canvas element. The class is picked by the "type" attribute: folder,
 * sam, location, map; anything else (or none) gives a plain Canvas. Canvases get no parent.
 */
public class CanvasFactory {

	public static Canvas createCanvas(XmlElement xmlElement) {
		if (xmlElement == null) {
			return null;
		}
		String type = xmlElement.getAttribute("type");
		if ("folder".equals(type)) {
			return new Folder(xmlElement);
		} else if ("sam".equals(type)) {
			return new Sam(createGlobal(xmlElement), xmlElement);
		} else if ("location".equals(type)) {
			return new Location(xmlElement);
		} else if ("map".equals(type)) {
			return new Map(xmlElement, (AbstractFrame) null);
		}
		return new Canvas(xmlElement);
	}

	/**
	 * A copy of the element for Sam's frame parsing: same attributes, and the children that are
	 * not frames. Sam's own loop adds the frame children, so they must not be added twice. The
	 * original tree is left as it is (children are appended without a new predecessor).
	 */
	private static XmlElement createGlobal(XmlElement xmlElement) {
		XmlElement global = new XmlElement(xmlElement.depth, xmlElement.name);
		global.attributes = xmlElement.attributes;
		if (xmlElement.children != null) {
			for (XmlElement child : xmlElement.children) {
				if (AbstractFrameFactory.FrameType.getType(child.name) == null) {
					global.appendChildren(child);
				}
			}
		}
		return global;
	}
}
