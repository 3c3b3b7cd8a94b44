package com.zalvovo.app.initialisation;

import com.zalvovo.app.persistance.model.XmlElement;

/**
 * The app configuration (app.xml): root element app with the children login, titlebar and the
 * root canvas.
 */
public class AppProperties {

	/** null when the configuration has no titlebar */
	public static Titlebar titlebar;

	/** null when the configuration has no login */
	public Login login;
	/** the root canvas; null without a canvas element */
	public Canvas canvas;

	/**
	 * Replaces the static titlebar. Parsing login stores the credentials it names (see Login).
	 */
	public AppProperties(XmlElement appRoot) {
		titlebar = null;
		if (appRoot != null) {
			XmlElement element = appRoot.getXmlElement("login");
			if (element != null) {
				login = new Login(element);
			}
			element = appRoot.getXmlElement("titlebar");
			if (element != null) {
				titlebar = new Titlebar(element);
			}
			element = appRoot.getXmlElement("canvas");
			if (element != null) {
				canvas = CanvasFactory.createCanvas(element);
			}
		}
	}
}
