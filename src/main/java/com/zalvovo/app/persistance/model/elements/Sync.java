package com.zalvovo.app.persistance.model.elements;

import com.zalvovo.app.persistance.model.XmlElement;

/**
 * Selecting this frame starts a sync (MasterFragment.handleSync) instead of showing a fragment.
 */
public class Sync extends AbstractFrame {

	public Sync(XmlElement xmlElement) {
		super(xmlElement);
	}
}
