package com.zalvovo.app.persistance.model;

/**
 * One attribute of an XmlElement: its name (id) and its value. Both are non-null when built by
 * the parser.
 */
public class XmlAttribute {

	public String id;
	public String value;

	public XmlAttribute(String id, String value) {
		this.id = id;
		this.value = value;
	}
}
