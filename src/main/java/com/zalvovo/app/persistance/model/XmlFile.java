package com.zalvovo.app.persistance.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Descriptor of a synced file that is not a SAM (e.g. app.xml or strings.xml), taken from the
 * server's metadata reply.
 */
public class XmlFile {

	/** file name; null when the reply has none (SyncTask derives it from path) */
	public String name;
	/** full path of the file, including the file name, e.g. "/layout/app.xml" */
	public String path;

	public XmlFile(JSONObject json) throws JSONException {
		if (json.has("path")) {
			path = json.getString("path");
		}
		if (json.has("cm:name")) {
			name = json.getString("cm:name");
		} else if (json.has("name")) {
			name = json.getString("name");
		}
	}
}
