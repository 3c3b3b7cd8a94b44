package com.zalvovo.app.initialisation;

import com.zalvovo.app.map.Feed;
import com.zalvovo.app.persistance.model.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A map/list search canvas (MapListViewPagerFragment). It has no frame children. Attributes: data
 * (relative URL of the KML feed), search, table and transparency (true/false); children feed
 * with attribute url as fallback sources.
 */
public class Location extends Canvas {

	private String data;
	private boolean search = false;
	private boolean table = false;
	private boolean transparency = false;
	private List<Feed> feeds = new ArrayList<Feed>();

	public Location(XmlElement xmlElement) {
		super(xmlElement);
		// Only MapListViewPagerFragment can show a Location.
		setLayout(Layout.LAYOUT_MAPLIST);

		if (xmlElement != null) {
			data = xmlElement.getAttribute("data");
			search = Boolean.parseBoolean(xmlElement.getAttribute("search"));
			table = Boolean.parseBoolean(xmlElement.getAttribute("table"));
			transparency = Boolean.parseBoolean(xmlElement.getAttribute("transparency"));
			for (XmlElement child : xmlElement.getXmlElements("feed")) {
				feeds.add(new Feed(child));
			}
		}
	}

	public List<Feed> getFeeds() {
		return feeds;
	}

	public String getData() {
		return data;
	}

	public boolean hasSearch() {
		return search;
	}

	public boolean isTransparencyEnabled() {
		return transparency;
	}

	public boolean hasTable() {
		return table;
	}
}
