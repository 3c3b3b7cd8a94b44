package com.zalvovo.app.persistance.model.elements;

import com.zalvovo.app.persistance.model.XmlElement;

/**
 * Opens the messaging app with a receiver and a message (attributes receiver and message).
 */
public class Sms extends AbstractFrame {

	private String receiver;
	private String message;

	public Sms(XmlElement xmlElement, AbstractFrame parent) {
		super(xmlElement);
		this.parent = parent;

		if (xmlElement != null) {
			receiver = xmlElement.getAttribute("receiver");
			message = xmlElement.getAttribute("message");
		}
	}

	public String getReceiver() {
		return receiver;
	}

	public String getMessage() {
		return message;
	}
}
