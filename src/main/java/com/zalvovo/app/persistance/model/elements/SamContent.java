package com.zalvovo.app.persistance.model.elements;

import com.zalvovo.app.initialisation.Layout;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.actions.AbstractAction;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Constructor of this object requires for Metadata. That's because this is a
 * sort of context object, it returns a main frame parent with children able to
 * search for other frames in this context object. The layout of this object
 * is only taken from its content element and can't be changed afterwards.
 * 
 */
public class SamContent extends Frame {
	private boolean hasChanged = false;

	public SamContent(XmlElement xmlElement, Metadata metadata) {

		// The Frame constructor has already processed the direct children. The loop below adds the
		// children of the first child element after them.
		super(xmlElement, metadata);

		// Overrides any layout the superclass parsed. Only the content element's "layout"
		// attribute applies, and it is assigned directly because setLayout does nothing here.
		this.layout = Layout.LAYOUT_LIST;
		this.parent = metadata;

		if (xmlElement == null) {
			CustomLog.e(TAG, "Error parsing SAM: xmlElement is null.");
		} else if (xmlElement.children != null) {
			// takes the first xml element as the content element
			XmlElement contentElement = xmlElement.children.get(0);
			// Only the first child element is used, and an empty children list makes get(0) throw.
			if (contentElement != null) {
				// creates abstract frames as children of this type
				if (contentElement.children != null) {
					for (XmlElement child : contentElement.children) {
						AbstractFrame abstractFrame = AbstractFrameFactory.createAbstractFrame(child, this);
						if (abstractFrame != null) {
							getChildren().add(abstractFrame);
						}
					}
				}
				if (contentElement.attributes != null) {
					for (XmlAttribute attribute : contentElement.attributes) {
						// Sets the layout of the SAM.
						if ("layout".equals(attribute.id)) {
							// If several "layout" attributes exist, the last one wins.
							this.layout = Layout.getLayout(attribute.value);
						}
					}
				}
			}
		}
	}

	/**
	 * Does nothing; the layout of a SamContent is not changed through this
	 * method.
	 */
	@Override
	public void setLayout(Layout layout) {
	}
	
	public AbstractFrame findFrameById(String id) {
		return findFrameByIdRecursive(id);
	}
	
	/**
	 * Find a child with the id passed as parameter in
	 * the current SamContent object
	 * @param id
	 * @return
	 */
	private AbstractFrame findFrameByIdRecursive(String id) {
		AbstractFrame child = null;
		for (AbstractFrame abstractFrame : getChildren()) {
			child = abstractFrame.findAbstractFrameChildById(id);
			if (child != null) {
				break;
			}
		}
		return child;
	}
	
	/**
	 * Returns if the SamContent has changed since the last poll
	 * of this information.
	 * 
	 * @return
	 */
	public boolean hasChanged() {
		// Reading clears the flag, so a second call returns false until the next change.
		boolean result = hasChanged;
		hasChanged = false;
		return result;
	}
	
	public void setChangedState(boolean changedState) {
		hasChanged = changedState;
	}
	
	/**
	 * Copies in place so that references to this object see the new content. Lists are emptied and
	 * refilled, so the list instances stay the same. Passing this object itself would leave those
	 * lists empty. A missing children or subtitles list counts as empty. Fields not listed,
	 * such as background and emptyText, keep their values.
	 */
	public void setSamContent(SamContent samContent) {
		if (samContent != null) {
			actionId = samContent.actionId;
			replaceActions(samContent.getActions());
			arrowIcon = samContent.arrowIcon;
			replaceChildren(samContent.getChildren());
			id = samContent.id;
			isFooter = samContent.isFooter;
			isHeader = samContent.isHeader;
			layout = samContent.layout;
			parent = samContent.parent;
			selection = samContent.selection;
			side = samContent.side;
			replaceSubtitles(samContent.subtitles);
			swipeable = samContent.swipeable;
			textColor = samContent.textColor;
			title = samContent.title;
			type = samContent.type;
			visible = samContent.visible;
			// Makes the next hasChanged() call return true.
			hasChanged = true;
		}
	}
	
	private void replaceActions(List<AbstractAction> abstractActions) {
		actions.clear();
		actions.addAll(abstractActions);
	}
	
	private void replaceChildren(List<AbstractFrame> abstractFrames) {
		getChildren().clear();
		children.addAll(abstractFrames);
	}
	
	private void replaceSubtitles(List<Subtitle> subtitles) {
		if (this.subtitles == null) {
			this.subtitles = new ArrayList<Subtitle>();
		}
		this.subtitles.clear();
		if (subtitles != null) {
			this.subtitles.addAll(subtitles);
		}
	}
}
