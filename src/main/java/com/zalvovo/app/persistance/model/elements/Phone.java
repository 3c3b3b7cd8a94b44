package com.zalvovo.app.persistance.model.elements;

import com.zalvovo.app.persistance.model.XmlElement;

/**
 * Opens the dialer with a number (attribute number, without the "tel:" prefix).
 */
public class Phone extends AbstractFrame {

	public String number;

	public Phone(XmlElement xmlElement, AbstractFrame parent) {
		super(xmlElement);
		this.parent = parent;

		if (xmlElement != null) {
			number = xmlElement.getAttribute("number");
		}
	}
}
