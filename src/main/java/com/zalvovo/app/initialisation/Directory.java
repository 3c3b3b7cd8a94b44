package com.zalvovo.app.initialisation;

/**
 * A local directory shown as a list row; the title is its filesystem path, the row shows its last
 * segment.
 */
public class Directory {

	private String title;

	public Directory(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
