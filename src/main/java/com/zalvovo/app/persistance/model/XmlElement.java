package com.zalvovo.app.persistance.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class XmlElement {

	private XmlElement predecessor;
	public String name;
	public int depth ;

	public String pcData = null;
	public ArrayList<XmlElement> children = null;

	public XmlElement(int depth, String name) {
		this.depth = depth;
		this.name = name;
	}

	public String getData() { return pcData; }

	public void addText(String inTextBlock) {
		// Replaces any earlier text rather than appending to it.
		pcData = inTextBlock.trim();
	}

	public void setPredecessor(XmlElement node) {
		predecessor = node;
	}

	public XmlElement getPredecessor() {
		return predecessor;
	}

	/**
	 * Unlike appendChildren, this also sets the child's predecessor. getRootNode walks
	 * predecessors, so nodes whose root is looked up must be attached here.
	 */
	public void addXMLElement(XmlElement node) {
		if(children == null) {
			children = new ArrayList<XmlElement>();
		}
		node.setPredecessor(this);
		children.add(node);
	}

	/**
	 * Returns name and data of all direct children of this XmlElement as one text.
	 * @return the concatenated text
	 */
	public String getSubTreeText() {
		// Needs children to be non-null. Entries are joined without a separator: children a="1"
		// and b="2" give "a: 1b: 2".
		StringBuffer sb = new StringBuffer();
		int nChilds = children.size();
		for(int i=0; i< nChilds; i++) {
			XmlElement child = children.get(i);
			sb.append(child.name);
			sb.append(": ");
			sb.append(child.pcData);
		}
		return sb.toString();
	}

	public ArrayList<XmlAttribute> attributes = null;
	public void appendAttribute(XmlAttribute attrib) {
		if(attributes == null) {
			attributes = new ArrayList<XmlAttribute>();
		}
		attributes.add(attrib);
	}

	public ArrayList<XmlAttribute> getAttributes() {
		return attributes;
	}

	/**
	 * Does not set the predecessor, so calling getRootNode on this child reaches a null
	 * predecessor and throws.
	 */
	public void appendChildren(XmlElement child) {
		if(children == null) {
			children =  new ArrayList<XmlElement>();
		}
		children.add(child);
	}

	/**
	 * Returns all childtags of depth 1 in an Array of Strings ...
	 * @return an Array of Strings
	 */
	public String[] getHeader() {
		// The root reached through getRootNode must have children, or this throws
		// NullPointerException.
		XmlElement root = this.getRootNode();
		int nChilds = root.children.size();
		String [] header = new String[nChilds];
		for(int i=0; i< nChilds; i++) {
			XmlElement child   = root.children.get(i);
			header[i] = child.name;
		}
		return header;
	}

	/**
	 * Returns the root node (depth 1) of this XmlElement by walking up its predecessors.
	 * @return the root node
	 */
	public XmlElement getRootNode() {
		// Walks up until it reaches depth 1; a depth-3 node climbs two levels. For depth below 1
		// the first child is returned as is, because the loop tests this element's own depth
		// rather than the child's.
		int currDepth = this.depth;
		XmlElement root = this;

		if(this.depth<1)
			root = this.children.get(0);

		while(currDepth>1) {
			root = root.getPredecessor();
			currDepth = root.depth;
		}
		return root;
	}

	private boolean showTag(XmlElement nodeChild) {
		// Only an attribute tag="false" hides the name. Nothing sets the flag back, so such an
		// attribute wins wherever it appears.
		boolean showTag = true; // show the tag by default
		//-->Handle Attributes (check for flagged PCData block !!!)
		ArrayList<XmlAttribute> attribs = nodeChild.getAttributes();
		int numAttribs = 0;
		if(attribs!=null)
			numAttribs = attribs.size();

		for(int j=0;j<numAttribs;j++) {
			XmlAttribute xmlAttrib = attribs.get(j);

			if(xmlAttrib.id.equals("tag")) {
				if(xmlAttrib.value.equals("false")) {
					showTag = false;
				}
			}
		}
		return showTag;
	}


	/**
	 * Returns the data of all children except "Icon", prefixed with the child name unless
	 * the child has the attribute tag="false".
	 */
	public ArrayList<String> getList() {
		ArrayList<String> pcDataList = new ArrayList<String>();
		XmlElement child = null;
		boolean showTag = false;

		// children must be non-null; an element without children throws NullPointerException.
		int nChilds = children.size();

		for(int j=0;j<nChilds;j++) {
			child = children.get(j);

			if (child.name.equals("Icon"))
				continue;

			showTag = showTag(child);

			if(!showTag)
				pcDataList.add(child.pcData);
			else {
				pcDataList.add(child.name+": "+child.pcData);
			}
		}
		return pcDataList;
	}

	public XmlElement getXmlElement(int idx1,int idx2) {
		return children.get(idx2);
	}

	public XmlElement getXmlElement(int index) {
		return children.get(index);
	}

	/**
	 * Returns the value of the 1st found attribute in the specified order in the array
	 * @param ids the attribute ids to look for
	 * @return the value found, or null
	 */
	public String getAttribute(String... ids) {
		String found = null;

		// Ids are tried in the given order, and the first non-null value wins. A call with a
		// single String binds to getAttribute(String), not to this varargs overload.
		for(String id : ids) {
			found = getAttribute(id);
			if(found != null) {
				break;

			}
		}

		return found;
	}

	/**
	 * Returns the value of the attribute with the given id
	 * @param id the attribute id
	 * @return the value found, or null
	 */
	public String getAttribute(String id) {
		String found = null;
		if(!TextUtils.isEmpty(id)
			  && attributes != null && !attributes.isEmpty()) {
			Iterator<XmlAttribute> iterator = attributes.iterator();
			while (iterator.hasNext()) {
				XmlAttribute attribute = iterator.next();
				if(id.equals(attribute.id)) {
					found = attribute.value;
					break;
				}
			}
		}

		return found;
	}

	/**
	 * Returns the 1st found XmlElement based on the parameter list of name (respecting order of parameters)
	 * @param nodes the names to look for
	 * @return the element found, or null
	 */
	public XmlElement getXmlElement(String... nodes) {
		XmlElement found = null;
		for(String node : nodes) {
			found = getXmlElement(node);
			if(found != null) {
				break;

			}
		}

		return found;
	}

	/**
	 * Return the XmlElement matching the name parameter
	 * @param node the name to look for
	 * @return the first matching child, or null
	 */
	public XmlElement getXmlElement(String node) {
		XmlElement found = null;
		if(!TextUtils.isEmpty(node)
			  && children != null && !children.isEmpty()) {

			Iterator<XmlElement> iterator = children.iterator();
			while (iterator.hasNext()) {
				XmlElement element = iterator.next();
				if(node.equals(element.name)) {
					found = element;
					break;
				}
			}
		}

		return found;
	}

	/**
	 * Return all XmlElements matching the name parameter
	 * @param node the name to look for
	 * @return the matching children, possibly empty
	 */
	public List<XmlElement> getXmlElements(String node) {
		List<XmlElement> found = new ArrayList<XmlElement>();
		// Returns an empty list, never null, when nothing matches or there are no children.
		if(!TextUtils.isEmpty(node)
			  && children != null && !children.isEmpty()) {
			for (XmlElement element : children) {
				if(node.equals(element.name)) {
					found.add(element);
				}
			}
		}

		return found;
	}

}
