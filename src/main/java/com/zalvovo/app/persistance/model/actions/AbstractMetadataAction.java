package com.zalvovo.app.persistance.model.actions;

import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

/**
 * Base of actions that work on a single Metadata entry (e.g. a list entry of a Folder).
 */
public abstract class AbstractMetadataAction extends AbstractAction {

	public AbstractMetadataAction(XmlElement el) {
		super(el);
	}

	/**
	 * Subclasses may proceed only when this returns true: the frame is a Metadata and there is a
	 * fragment.
	 */
	@Override
	public boolean execute(MasterFragment fragment, AbstractFrame frameChild) {
		return fragment != null && frameChild instanceof Metadata;
	}
}
