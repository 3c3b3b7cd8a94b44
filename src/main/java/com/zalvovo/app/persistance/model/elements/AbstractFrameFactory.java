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

			// Null when the name is unknown or null.
			FrameType frameType = FrameType.getType(xmlElement.name);
			if (frameType != null) {

				switch (frameType) {

				case CANVAS:
					frame = CanvasFactory.createCanvas(xmlElement);
					break;
				case SAM:
				// Both SAM and CONTENT build a SamContent, which needs a Metadata parent.
				// Otherwise nothing is created.
				case CONTENT:
					// A content is accepted only when there is a Metadata as
					// the parent
					if (parent instanceof Metadata) {
						// Reflexive part
						frame = (SamContent) Reflection.newInstance(
								null,
								SamContent.class,
								new Class[] { XmlElement.class, Metadata.class },
								new Object[] { xmlElement, (Metadata) parent }
						);
					} else {
						CustomLog.e(TAG, "Can't create content without metadata.");
					}
					break;
				case FRAME:
					frame = new com.zalvovo.app.persistance.model.elements.Frame(xmlElement, parent);
					break;
				case MEDIA:
					frame = new com.zalvovo.app.persistance.model.elements.Media(xmlElement, parent);
					break;
				case MAP:
					frame = new com.zalvovo.app.persistance.model.elements.Map(xmlElement, parent);
					break;
				case VIDEO:
					frame = new com.zalvovo.app.persistance.model.elements.Video(xmlElement, parent);
					break;
				case HTTP:
					frame = new com.zalvovo.app.persistance.model.elements.Http(xmlElement, parent);
					break;
				case HTML:
					frame = new com.zalvovo.app.persistance.model.elements.Html(xmlElement, parent);
					break;
				case SYNC:
					// Sync is built without a parent.
					frame = new com.zalvovo.app.persistance.model.elements.Sync(xmlElement);
					break;
				case SMS:
					frame = new com.zalvovo.app.persistance.model.elements.Sms(xmlElement, parent);
					break;
				case PHONE:
					frame = new com.zalvovo.app.persistance.model.elements.Phone(xmlElement, parent);
					break;
				default:
					break;
				}
			}
		}

		// Null for a null element, an unknown name, or content without a Metadata parent.
		return frame;
	}

	public enum FrameType {

		CANVAS, CONTENT, FRAME, HTML, HTTP, MAP, MEDIA, PHONE, SAM, SMS, SYNC, VIDEO;

		@SuppressLint("DefaultLocale")
		public static FrameType getType(String value) {

			for (FrameType item : FrameType.values()) {

				// Matching is case-sensitive against the lowercased enum names, so "Frame" does
				// not match FRAME.
				if (item.name().toLowerCase(Locale.US).equals(value)) {
					return item;
				}
			}
			return null;
		}
	}
}
