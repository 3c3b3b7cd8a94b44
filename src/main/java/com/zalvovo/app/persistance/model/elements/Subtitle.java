package com.zalvovo.app.persistance.model.elements;

/**
 * A subtitle line of a frame. Nothing fills Frame.subtitles.
 */
public class Subtitle {

	/** text or string key */
	public String subtitle;
	/** hex color without '#', e.g. "FF0000"; null for the default color */
	public String color;
}
