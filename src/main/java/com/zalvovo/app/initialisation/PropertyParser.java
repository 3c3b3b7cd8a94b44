package com.zalvovo.app.initialisation;

import android.util.Xml;

import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.utils.filelog.CustomLog;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses XML (app configuration, SAM files, KML) into an XmlElement tree.
 */
public class PropertyParser {

	private static final String TAG = PropertyParser.class.getSimpleName();

	/**
	 * Returns the root element (depth 1), or null when the stream is null or can't be parsed.
	 * Children are attached with addXMLElement, so getRootNode works on every node. Text that is
	 * only whitespace is ignored; otherwise the last text block of an element wins (addText). The
	 * stream is closed.
	 */
	public static XmlElement readStream(InputStream inputStream) {
		if (inputStream == null) {
			return null;
		}
		XmlElement root = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream, null);

			XmlElement current = null;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					XmlElement element = new XmlElement(parser.getDepth(), parser.getName());
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						element.appendAttribute(new XmlAttribute(parser.getAttributeName(i), parser.getAttributeValue(i)));
					}
					if (current == null) {
						root = element;
					} else {
						current.addXMLElement(element);
					}
					current = element;
				} else if (event == XmlPullParser.TEXT) {
					// isWhitespace is not used: KXmlParser reports CDATA text as whitespace.
					String text = parser.getText();
					if (current != null && text != null && !text.trim().isEmpty()) {
						current.addText(text);
					}
				} else if (event == XmlPullParser.END_TAG) {
					if (current != null) {
						current = current.getPredecessor();
					}
				}
				event = parser.next();
			}
		} catch (Exception e) {
			CustomLog.e(TAG, e);
			root = null;
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				CustomLog.e(TAG, e);
			}
		}
		return root;
	}
}
