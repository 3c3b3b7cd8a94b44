package com.zalvovo.app.initialisation;

import com.zalvovo.app.persistance.model.XmlElement;

/**
 * The arrow of a list row: an image, or a chevron drawn in the first colour.
 */
public class Arrow extends Background {

	public Arrow(XmlElement xmlElement) {
		super(xmlElement);
	}
}
