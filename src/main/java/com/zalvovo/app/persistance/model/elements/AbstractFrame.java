package com.zalvovo.app.persistance.model.elements;

import android.graphics.Color;

import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.initialisation.Canvas;
import com.zalvovo.app.initialisation.Layout;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.actions.AbstractAction;
import com.zalvovo.app.utils.StringUtils;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the base class of all other types in SAM system. It defines some
 * mandatory properties and methods to derived classes.
 * 
 */
public abstract class AbstractFrame extends AbstractAction implements Cloneable {
	private static final String STATIC_TAG = AbstractFrame.class.getSimpleName();

	public boolean visible;
	public Layout layout = Layout.LAYOUT_LIST;
	public String id;
	public boolean swipeable = true;
	public String customTitle;
	protected static int actionIdCounter = 0;

	/**
	 * Constructor
	 * 
	 * @param xmlElement
	 */
	public AbstractFrame(XmlElement xmlElement) {
		// Runs before the attribute parsing below. Because it is called from this constructor,
		// subclass field initializers run after it and can overwrite what it sets.
		init(xmlElement);

		if (xmlElement != null && xmlElement.attributes != null) {
			String layoutString = xmlElement.getAttribute("layout");
			if (layoutString != null) {
				this.layout = Layout.getLayout(layoutString);
			}

			String titleString = xmlElement.getAttribute("title");
			if (titleString != null)
				this.setTitle(titleString);

			// The three title attributes are applied in order, so "titleKey" wins over
			// "title-key", which wins over "title".
			String titleKeyString = xmlElement.getAttribute("title-key");
			if (titleKeyString != null)
				this.setTitle(titleKeyString);

			String titleKeyPascalCaseString = xmlElement.getAttribute("titleKey");
			if (titleKeyPascalCaseString != null)
				this.setTitle(titleKeyPascalCaseString);

			String idString = xmlElement.getAttribute("id");
			if (idString != null)
				this.id = idString;

			String iconString = xmlElement.getAttribute("icon");
			if (iconString != null)
				icon = iconString;

			String iconSelectedString = xmlElement.getAttribute("iconSelected");
			if (iconSelectedString != null)
				iconSelected = iconSelectedString;

			// Called even when the attribute is absent, so it may receive null.
			setSubMenuName(xmlElement.getAttribute("subMenu"));
		}
	}

	/**
	 * This is the part of child classes constructors
	 * 
	 * @param xmlElement
	 */
	public void init(XmlElement xmlElement) {
		// initialize the class members in the derived classes
	}

	/**
	 * Checks if this is a single child frame. A frame is a single when it's
	 * parent is a frame with just one child.
	 * 
	 * @return
	 */
	public boolean isSingleChild() {
		// True only when the parent is a non-Metadata Frame with exactly one child and that child
		// is this same instance.
		return parent != null && parent instanceof Metadata == false && parent instanceof Frame && ((Frame) parent).hasChildren()
				&& ((Frame) parent).getChildren().size() == 1 && ((Frame) parent).getChildren().get(0) == this;
	}

	/**
	 * Get the first child of a frame (returns null if this is not a frame)
	 * 
	 * @return
	 */
	public AbstractFrame getSingleChild() {
		// Callers must ensure the Frame has at least one child, since get(0) on an empty list
		// throws.
		return this instanceof Frame ? ((Frame) this).getChildren().get(0) : null;
	}

	public String getIconSelected() {
		return iconSelected;
	}

	public String getIcon() {
		return icon;
	}

	public Integer getIconSelectedColor() {
		// Falls back to gray when no selected color was set.
		return iconColorSelected != null ? iconColorSelected : Color.GRAY;
	}

	public Integer getIconColor() {
		return iconColor != null ? iconColor : Color.GRAY;
	}

	public int getBadgeCount() {
		// A frame without an id has no badges.
		return id == null ? 0 : getBadgeCount(this.id);
	}

	public int getBadgeCount(final String badgeId) {

		int result = 0;
		Metadata metadata = getRootMetadata();
		if (metadata == null) {
			CustomLog.e(STATIC_TAG, "Metadata not found: " + this.title);
		} else {
			String badges = metadata.getMetadataValue(Metadata.Item.BADGE_IDS);
			// Badge entries are keyed with an "id_" prefix, so id "news" is looked up as
			// "id_news". A missing entry yields null, which counts as 0.
			JSONObject badgeObject = findId("id_" + badgeId, badges);
			result = getBadgeFromJson(badgeObject);
		}
		return result;
	}

	/**
	 * Sums the key counts of every nested JSONObject. Entries whose status is "d" are skipped
	 * along with their subtree. The "status" key itself counts toward length(). Example:
	 * {"m":{"status":"n","c1":{}}} gives 2 for m plus 0 for c1, so 2. Values that are not objects
	 * add nothing. A JSONException stops the walk and returns the sum so far.
	 */
	public static int getBadgeFromJson(JSONObject json) {

		int result = 0;
		if (json != null) {
			try {
				Iterator<?> keys = json.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					if (json.get(key) instanceof JSONObject) {
						// module status...
						if (((JSONObject) json.get(key)).has("status")) {
							// ...if not deleted
							if (!"d".equals(((JSONObject) json.get(key)).get("status"))) {
								// ...accumulate cards in this
								// module
								result += ((JSONObject) json.get(key)).length();
								// ... accumulate sub cards /
								// modules in this module
								if (((JSONObject) json.get(key)).length() > 0) {
									result += getBadgeFromJson((JSONObject) json.get(key));
								}
							}
						} else {
							// ... accumulate cards in this container
							// for strategies not supporting new fields
							result += ((JSONObject) json.get(key)).length();
							// ... accumulate cards in sub containers
							// for strategies not support
							if (((JSONObject) json.get(key)).length() > 0) {
								result += getBadgeFromJson((JSONObject) json.get(key));
							}
						}
					}
				}
			} catch (JSONException e) {
				CustomLog.e(STATIC_TAG, e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Returns null for a null or empty string, or when parsing fails.
	 */
	public JSONObject findId(String id, String json) {

		try {
			if (!StringUtils.isEmpty(json)) {
				return findIdRecursively(id, new JSONObject(json));
			}
		} catch (JSONException e) {
			CustomLog.e(STATIC_TAG, e.getMessage());
		} catch (Exception e) {
			CustomLog.e(STATIC_TAG, "Error in 'findIdRecursively'");
		}
		return null;
	}

	public JSONObject findId(String id, JSONObject json) {
		return findIdRecursively(id, json);
	}

	/**
	 * Depth-first search. A key matching at this level stops the loop. Otherwise a later nested
	 * match replaces an earlier one. The result wraps the match as {key: value}.
	 */
	private JSONObject findIdRecursively(String id, JSONObject json) {
		JSONObject result = null;
		try {
			Iterator<?> keys = json.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				if (id.equals(key)) {
					result = new JSONObject();
					result.put(key, json.getJSONObject(key));
					break;
				}
				if (json.get(key) instanceof JSONObject) {
					JSONObject r = findIdRecursively(id, json.getJSONObject(key));
					if (r != null)
						result = r;
				}
			}
		} catch (JSONException e) {
			CustomLog.e(STATIC_TAG, e.getMessage());
		}
		return result;
	}

	/**
	 * Adds the actions of every "actions" child of the passed xml element.
	 * 
	 * @param xmlElement
	 */
	@Override
	public void createActions(XmlElement xmlElement, AbstractFrame parent) {

		// Only direct children named "actions" are used; the parent argument is ignored.
		if (xmlElement != null && xmlElement.children != null) {
			for (XmlElement child : xmlElement.children) {
				if ("actions".equals(child.name)) {
					addActions(child);
				}
			}
		}
	}

	public void setLayout(Layout layout) {
		// Null is ignored so the current layout is kept.
		if (layout != null) {
			this.layout = layout;
		}
	}

	public Layout getLayout() {
		return this.layout;
	}

	/**
	 * Get a {@link Metadata} from this {@link Frame} or one of it's
	 * {@link Frame} parents.
	 * 
	 * @return
	 */
	public Metadata getRootMetadata() {
		// The cast holds because getRootParent returns either a Metadata or null. Null means no
		// Metadata ancestor.
		return this instanceof Metadata ? ((Metadata) this) : (Metadata) getRootParent();
	}

	private AbstractFrame getRootParent() {
		AbstractFrame root = this;
		// Stops at the nearest Metadata ancestor, not necessarily the topmost one.
		while (root instanceof Metadata == false && root != null) {
			root = root.parent;
		}
		return root;
	}

	/**
	 * Returns the root abstract frame, i.e. the topmost parent of this frame.
	 * 
	 * @return
	 */
	public AbstractFrame getRoot() {
		return getRoot(this.parent);
	}

	private AbstractFrame getRoot(AbstractFrame parent) {
		// Returns the topmost ancestor, or this frame when it has no parent.
		return parent != null ? parent.getRoot(parent.parent) : this;
	}

	/**
	 * Gets the root canvas of this frame by iterating through its parents.
	 * 
	 * @return
	 */
	public Canvas getRootCanvas() {
		AbstractFrame rootFrame = this.getRootParentRecursive();
		// Null when the topmost ancestor is not a Canvas.
		rootFrame = rootFrame instanceof Canvas ? rootFrame : null;
		return (Canvas) rootFrame;
	}

	/**
	 * Gets the root parent of this frame using recursive approach.
	 * 
	 * @return
	 */
	private AbstractFrame getRootParentRecursive() {
		return getRootParentRecursive(this);
	}

	private AbstractFrame getRootParentRecursive(AbstractFrame actualFrame) {
		return actualFrame.parent != null ? getRootParentRecursive(actualFrame.parent) : actualFrame;
	}

	/**
	 * Searches this {@link AbstractFrame} and it's children ( if exist ) by id
	 * given in {@code String id} param.
	 * 
	 * @param id
	 * @return
	 */
	public AbstractFrame findAbstractFrameChildById(String id) {
		// This frame is checked first, then its children depth-first in list order; the first
		// match wins. A null id never matches.
		return this.id != null && this.id.equals(id) ? this : this instanceof Frame && ((Frame) this).hasChildren() == true ? findFrameChildRecursive(id) : null;
	}

	/**
	 * Searches the children of this {@link Frame} by id given in
	 * {@code String id} param.
	 * 
	 * @param id
	 * @return
	 */
	private AbstractFrame findFrameChildRecursive(String id) {

		AbstractFrame result = null;
		for (AbstractFrame child : ((Frame) this).getChildren()) {
			result = child.findAbstractFrameChildById(id);
			if (result != null) {
				break;
			}
		}
		return result;
	}

	/**
	 * Determines whether the frame has any actions associated to the side.
	 * 
	 * @return
	 */
	public boolean hasSideActions() {

		boolean result = false;
		if (Frame.class.isAssignableFrom(this.getClass()) == true) {
			if (((Frame) this).side == null) {
				result = false;
			} else {
				result = ((Frame) this).side.hasActions();
			}
		}
		return result;
	}

	@Override
	public String getTitle() {

		// An untitled frame inherits its title only from a Frame parent with exactly one child.
		// This repeats up the chain.
		if (title == null) {
			if (parent instanceof Frame) {
				if (((Frame) parent).hasJustOneChild()) {
					return parent.getTitle();
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getCustomTitle() {
		return customTitle;
	}
	
	public void setCustomTitle(String customTitle) {
		this.customTitle = customTitle;
	}

	@Override
	public int getActionId() {
		return actionId;
	}

	@Override
	public void setId(int actionId) {
		this.actionId = actionId;
	}

	@Override
	public boolean isValid(MasterFragment masterFragment, AbstractFrame abstractFrame) {
		return true;
	}

	@Override
	public void setParent(AbstractFrame parent) {
		this.parent = parent;
	}

	@Override
	public AbstractFrame getParent() {
		return parent;
	}
}
