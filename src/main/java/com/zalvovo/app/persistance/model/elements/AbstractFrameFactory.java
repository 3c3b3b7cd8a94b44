/*
 * Turns one XML element into the matching frame subtype. FrameType.getType maps the element name
 * to a constant, and createAbstractFrame switches on it to call that subtype's constructor,
 * passing the parent to every type except canvas and sync. A null element, an unknown name, or a
 * content element whose parent is not a Metadata all yield null, so callers must check the result.
 */
package com.zalvovo.app.persistance.model.elements;

import android.annotation.SuppressLint;

import com.zalvovo.app.initialisation.CanvasFactory;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.utils.Reflection;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.util.Locale;

/**
 * Builder for AbstractFrames from xml elements
 * 
 */
public class AbstractFrameFactory {

	private static final String TAG = AbstractFrameFactory.class.getSimpleName();

	public static AbstractFrame createAbstractFrame(XmlElement xmlElement, AbstractFrame parent) {

		AbstractFrame frame = null;
		if (xmlElement != null) {

			FrameType frameType = FrameType.getType(xmlElement.name);
			if (frameType != null) {

				switch (frameType) {

				case CANVAS:
					frame = CanvasFactory.createCanvas(xmlElement);
					break;
				// Both "sam" and "content" build a SamContent by reflection through its
				// (XmlElement, Metadata) constructor, and the instanceof check makes sure the
				// parent fits the Metadata parameter.
				case SAM:
				case CONTENT:
					// A content is accepted only when there is a Metadata as
					// the parent
					if (parent instanceof Metadata) {
						// Reflexive part
						frame = Reflection.newInstance(
								null,
								SamContent.class,
								new Class[] { XmlElement.class, Metadata.class },
								new Object[] { xmlElement, parent }
						);
					} else {
						CustomLog.e(TAG, "Can't create content without metadata.");
					}
					break;
				case FRAME:
					frame = new Frame(xmlElement, parent);
					break;
				case MEDIA:
					frame = new Media(xmlElement, parent);
					break;
				case MAP:
					frame = new Map(xmlElement, parent);
					break;
				case VIDEO:
					frame = new Video(xmlElement, parent);
					break;
				case HTTP:
					frame = new Http(xmlElement, parent);
					break;
				case HTML:
					frame = new Html(xmlElement, parent);
					break;
				case SYNC:
					frame = new Sync(xmlElement);
					break;
				case SMS:
					frame = new Sms(xmlElement, parent);
					break;
				case PHONE:
					frame = new Phone(xmlElement, parent);
					break;
				default:
					break;
				}
			}
		}

		return frame;
	}

	public enum FrameType {

		CANVAS, CONTENT, FRAME, HTML, HTTP, MAP, MEDIA, PHONE, SAM, SMS, SYNC, VIDEO;

		@SuppressLint("DefaultLocale")
		public static FrameType getType(String value) {

			for (FrameType item : FrameType.values()) {

				// The match is exact and case-sensitive against the lowercase constant name, so
				// "frame" gives FRAME but "Frame" or null gives null. Locale.US keeps the
				// lowercasing the same whatever the device locale is.
				if (item.name().toLowerCase(Locale.US).equals(value)) {
					return item;
				}
			}
			return null;
		}
	}
}
