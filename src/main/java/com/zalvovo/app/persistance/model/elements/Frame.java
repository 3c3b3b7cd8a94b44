/*
 * Builds a frame node from an XML element. Attributes set flags and strings, and each child
 * element becomes one of three things: a child frame built by AbstractFrameFactory with this frame
 * as its parent, a set of actions, or a background. A "side" element becomes a Side. Badge counts
 * and backgrounds are resolved by walking the tree: badge counts go down into children when the
 * frame's own count is zero, and backgrounds go up through Frame parents.
 */
package com.zalvovo.app.persistance.model.elements;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.zalvovo.app.initialisation.Background;
import com.zalvovo.app.initialisation.Side;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.actions.ActionFactory;

import java.util.ArrayList;

/**
 * The basic container/node type in the XML tree structure of much other content
 * types. A frame can be a container for other frames and defines the title, the
 * display layout and other visual properties for the frame.
 * <p>
 * It can also define actions and a side for the frame.
 * 
 */
public class Frame extends AbstractFrame {

	protected ArrayList<AbstractFrame> children;
	public ArrayList<Subtitle> subtitles;
	public boolean isHeader = false;
	public boolean isFooter = false;
	public String arrowIcon;
	public Side side;
	public String textColor;
	public String selection;
	public String type;
	public String emptyText;
	private Background background;

	/**
	 * Constructor
	 * 
	 * @param parent
	 */
	public Frame(AbstractFrame parent) {

		// With a null element, only defaults are set, and children stays null until getChildren
		// creates an empty list.
		this(null, parent);
	}

	public Frame(XmlElement xmlElement, AbstractFrame parent) {

		super(xmlElement);
		// The parent is assigned only after the superclass constructor has run.
		this.parent = parent;

		if (xmlElement != null) {
			if (xmlElement.attributes != null) {
				arrowIcon = xmlElement.getAttribute("arrowIcon");
				textColor = xmlElement.getAttribute("textColor");
				type = xmlElement.getAttribute("type");
			
				String headerString = xmlElement.getAttribute("header");
				if (headerString != null) {
					// Boolean.parseBoolean gives true only for "true" in any letter case; any
					// other text, such as "yes", gives false.
					isHeader = Boolean.parseBoolean(headerString);
				}

				String footerString = xmlElement.getAttribute("footer");
				if (footerString != null) {
					isFooter = Boolean.parseBoolean(footerString);
				}

				String swipeableString = xmlElement.getAttribute("swipeable");
				if (swipeableString != null) {
					swipeable = Boolean.parseBoolean(swipeableString);
				}
			}

			if (xmlElement.children != null) {
				// Both lists are created only when the element has children, so a childless
				// element leaves them null. Subtitles are not filled in this constructor.
				children = new ArrayList<AbstractFrame>();
				subtitles = new ArrayList<Subtitle>();

				for (XmlElement child : xmlElement.children) {

					// Frame-type names are checked first, so they never reach the actions or
					// background branches. The factory can still return null, for example for
					// content under a non-Metadata parent, and such children are skipped.
					if (AbstractFrameFactory.FrameType.getType(child.name) != null) {

						AbstractFrame abstractFrame = AbstractFrameFactory.createAbstractFrame(child, this);

						if (abstractFrame != null) {
							children.add(abstractFrame);
						}

					} else if ("actions".equals(child.name)) {
						addActions(ActionFactory.createActions(child, this));
					} else if ("background".equals(child.name)) {
						background = new Background(child);
					}
				}

				XmlElement sideElement = xmlElement.getXmlElement("side");
				if (sideElement != null) {
					side = new Side(sideElement, this);
				}

				// When getXmlElement finds a background element, this assignment replaces any
				// Background built in the loop above.
				XmlElement backgroundElement = xmlElement.getXmlElement("background");
				if (backgroundElement != null) {
					background = new Background(backgroundElement);
				}
			}
		}
	}

	public boolean hasParent() {
		return this.parent != null;
	}

	@Override
	public Frame getParent() {
		// The cast throws ClassCastException when the parent is an AbstractFrame that is not a
		// Frame.
		return (Frame) super.getParent();
	}

	/**
	 * Checks if there are children elements inside this frame
	 * 
	 * @return
	 */
	public boolean hasChildren() {
		return children != null && !children.isEmpty();
	}

	/**
	 * Checks if this frame has just one child
	 * 
	 * @return
	 */
	public boolean hasJustOneChild() {
		return children != null && children.size() == 1;
	}

	/**
	 * Return {@code int} index of an {@link AbstractFrame} from the frame
	 * 
	 * @param frame
	 * @return
	 */
	public int indexOf(AbstractFrame frame) {

		int result = -1;
		if (frame != null && hasChildren()) {
			result = children.indexOf(frame);
		}
		return result;
	}

	@Override
	public int getBadgeCount() {

		// Example: a frame whose own id yields 3 returns 3 without visiting its children. A frame
		// with no id, or whose own count is 0, sums its children instead, for example 2 + 0 + 1 =
		// 3. TextUtils.isEmpty also skips an empty id.
		int result = 0;
		if (!TextUtils.isEmpty(this.id)) {
			result += super.getBadgeCount();
		}
		if (result <= 0) {
			ArrayList<AbstractFrame> childs = this.getChildren();
			if (childs != null && !childs.isEmpty()) {
				for (AbstractFrame child : childs) {
					result += child.getBadgeCount();
				}
			}
		}
		return result;
	}

	public ArrayList<AbstractFrame> getChildren() {

		// The list is created lazily, so callers always get a non-null list and may add to it,
		// which then makes hasChildren true.
		if (children == null) {
			children = new ArrayList<>();
		}
		return children;
	}

	public Drawable getBackground() {

		// Walks up through Frame parents until one has a background. It returns null if it reaches
		// the root or a non-Frame parent first.
		Drawable result = null;
		if (background != null) {
			result = background.getBackgroundWithAlpha();
		} else if (parent instanceof Frame) {
			result = ((Frame) parent).getBackground();
		}
		return result;
	}

	public void setBackground(Background background) {
		this.background = background;
	}

	public String[] getSubtitlesAsArray() {
		// A null subtitles list gives an empty array rather than null.
		String[] result = new String[subtitles == null ? 0 : subtitles.size()];
		for (int index = 0; index < result.length; index++) {
			result[index] = subtitles.get(index).subtitle;
		}
		return result;
	}
}
