package com.zalvovo.app.initialisation;

import android.widget.TextView;

import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.actions.AbstractAction;
import com.zalvovo.app.persistance.model.actions.ActionFactory;
import com.zalvovo.app.persistance.model.elements.Frame;

/**
 * The side menu (drawer) of a frame: the actions of its actions children, whose parent is the
 * frame, and an optional font child that styles the entries.
 */
public class Side extends AbstractAction {

	private Font font;

	public Side(XmlElement xmlElement, Frame frame) {
		super();
		setParent(frame);

		if (xmlElement != null && xmlElement.children != null) {
			for (XmlElement child : xmlElement.children) {
				if ("actions".equals(child.name)) {
					actions.addAll(ActionFactory.createActions(child, frame));
				} else if ("font".equals(child.name)) {
					font = new Font(child);
				}
			}
		}
	}

	/**
	 * Without a font child the entry gets a plain 16 sp.
	 */
	public void applyTextViewProperties(TextView textView) {
		if (font != null) {
			font.applyProperties(textView);
		} else {
			textView.setTextSize(16f);
		}
	}
}
