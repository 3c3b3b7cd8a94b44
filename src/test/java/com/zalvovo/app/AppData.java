package com.zalvovo.app;

import java.io.File;

/**
 * Test helper: the app's data folder (SystemInfo.getRootUrl) outlives a test, so tests start it
 * empty, as the app has it on a device.
 */
public final class AppData {

	public static void wipe() {
		File root = new File(SystemInfo.getRootUrl());
		delete(root);
		root.mkdirs();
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
