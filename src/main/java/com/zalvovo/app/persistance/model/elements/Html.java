package com.zalvovo.app.persistance.model.elements;

import com.zalvovo.app.initialisation.Layout;
import com.zalvovo.app.persistance.model.XmlElement;

/**
 * An HTML page given as the text of the html element (escaped or in CDATA).
 */
public class Html extends Web {

	private String content;

	public Html(XmlElement xmlElement, AbstractFrame parent) {
		// The HTML layout is forced after the superclass has applied any "layout" attribute.
		super(xmlElement);
		this.parent = parent;
		setLayout(Layout.LAYOUT_HTML);

		if (xmlElement != null) {
			content = xmlElement.getData();
		}
	}

	@Override
	public String getContentOrUrl() {
		return content;
	}
}
