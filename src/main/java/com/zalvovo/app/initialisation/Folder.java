package com.zalvovo.app.initialisation;

import com.zalvovo.app.App;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

import java.util.ArrayList;
import java.util.List;

/**
 * A canvas whose children are the SAMs (Metadata) stored under one or more paths. Attributes:
 * path (comma-separated for several, e.g. "/docs/a,/docs/b") and showSingleSam.
 */
public class Folder extends Canvas {

	/** app-relative directories, in the form of Metadata.path */
	public List<String> paths = new ArrayList<String>();
	/** a folder with a single SAM shows that SAM's content instead */
	public boolean showSingleSam = false;

	public Folder(XmlElement xmlElement) {
		super(xmlElement);

		if (xmlElement != null) {
			String temp = xmlElement.getAttribute("path");
			if (temp != null) {
				for (String path : temp.split(",")) {
					path = path.trim();
					if (!path.isEmpty()) {
						paths.add(path);
					}
				}
			}
			temp = xmlElement.getAttribute("showSingleSam", "show-single-sam");
			if (temp != null) {
				showSingleSam = Boolean.parseBoolean(temp);
			}
		}
		loadChildren();
	}

	/**
	 * Re-reads the children from the metadata DB: the Metadata of every path, in path order. The
	 * list instance stays the same. Call it before showing the folder again (refresh).
	 */
	public void loadChildren() {
		ArrayList<AbstractFrame> list = getChildren();
		list.clear();
		for (String path : paths) {
			for (Metadata metadata : ContentProvider.getMetadataList(App.getInstance(), path)) {
				list.add(metadata);
			}
		}
	}
}
