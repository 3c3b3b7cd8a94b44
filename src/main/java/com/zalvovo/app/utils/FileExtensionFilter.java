package com.zalvovo.app.utils;

import java.io.File;

/**
 * File name extension helpers.
 */
public class FileExtensionFilter {

	/**
	 * @return the extension of the last path segment without the dot ("a/b.pdf" gives "pdf"), or
	 *         "" when there is none
	 */
	public static String getExtensionFromFile(String name) {
		if (name == null) {
			return "";
		}
		String fileName = new File(name).getName();
		int dot = fileName.lastIndexOf('.');
		return dot >= 0 ? fileName.substring(dot + 1) : "";
	}

	/**
	 * @return the file name without its extension ("x.pdf" gives "x"); a name without a dot is
	 *         returned as it is
	 */
	public static String getFilenameWithoutExtension(String filename) {
		if (filename == null) {
			return null;
		}
		int dot = filename.lastIndexOf('.');
		return dot > 0 ? filename.substring(0, dot) : filename;
	}
}
