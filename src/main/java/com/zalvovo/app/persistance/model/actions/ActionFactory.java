package com.zalvovo.app.persistance.model.actions;

import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.AbstractFrameFactory;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds actions from an actions element, or passes a single action through.
 */
public class ActionFactory {

	private static final String TAG = ActionFactory.class.getSimpleName();

	/** Menus match items by action id, so every action gets its own. 0 is left to Menu.NONE. */
	private static final AtomicInteger idCounter = new AtomicInteger();

	/**
	 * An actions element gives one action per known child, in order: archive, move, sam, or any
	 * frame type (through AbstractFrameFactory). Other children are skipped. A single
	 * AbstractAction is passed through; anything else gives an empty list. Each action gets the
	 * parent when one is given, and a unique id when its id is -1. Never returns null.
	 */
	public static List<AbstractAction> createActions(Object source, AbstractFrame parent) {
		List<AbstractAction> result = new ArrayList<AbstractAction>();

		if (source instanceof XmlElement) {
			XmlElement element = (XmlElement) source;
			if (element.children != null) {
				for (XmlElement child : element.children) {
					AbstractAction action = createAction(child, parent);
					if (action != null) {
						result.add(action);
					}
				}
			}
		} else if (source instanceof AbstractAction) {
			result.add((AbstractAction) source);
		}

		for (AbstractAction action : result) {
			if (parent != null) {
				action.setParent(parent);
			}
			if (action.getActionId() == -1) {
				action.setId(idCounter.incrementAndGet());
			}
		}
		return result;
	}

	private static AbstractAction createAction(XmlElement element, AbstractFrame parent) {
		// "sam" is also a frame type; as an action it is a SamAction.
		if ("archive".equals(element.name)) {
			return new Archive(element);
		} else if ("move".equals(element.name)) {
			return new Move(element);
		} else if ("sam".equals(element.name)) {
			return new SamAction(element);
		} else if (AbstractFrameFactory.FrameType.getType(element.name) != null) {
			return AbstractFrameFactory.createAbstractFrame(element, parent);
		}
		CustomLog.w(TAG, "Unknown action skipped: " + element.name);
		return null;
	}
}
