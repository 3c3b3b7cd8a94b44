package com.zalvovo.app;

import java.io.File;

/** Test helper: the app's data folder (SystemInfo.getRootUrl) outlives a test, so tests start it empty. */
public final class AppData {

	public static void wipe() {
		delete(new File(SystemInfo.getRootUrl()));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
