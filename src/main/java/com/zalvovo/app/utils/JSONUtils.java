package com.zalvovo.app.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cheap JSON shape tests and extraction.
 */
public class JSONUtils {

	/**
	 * @return true when the text looks like a JSON array (false positives are possible)
	 */
	public static boolean mayBeJSONArray(String value) {
		if (value == null) {
			return false;
		}
		String s = value.trim();
		return s.startsWith("[") && s.endsWith("]");
	}

	/**
	 * @return true when the text looks like a JSON object or array
	 */
	public static boolean mayBeJSON(String value) {
		if (value == null) {
			return false;
		}
		String s = value.trim();
		return (s.startsWith("{") && s.endsWith("}")) || mayBeJSONArray(s);
	}

	/**
	 * Returns the JSON object embedded in a (decoded) query such as "json={...}&goBack=true": the
	 * text from the first "{" to the last "}".
	 * 
	 * @throws JSONException
	 *             when there is no object or it does not parse
	 */
	public static JSONObject extractJson(String query) throws JSONException {
		int start = query != null ? query.indexOf('{') : -1;
		int end = query != null ? query.lastIndexOf('}') : -1;
		if (start < 0 || end < start) {
			throw new JSONException("No JSON object in: " + query);
		}
		return new JSONObject(query.substring(start, end + 1));
	}
}
