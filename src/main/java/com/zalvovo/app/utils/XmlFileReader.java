package com.zalvovo.app.utils;

import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.initialisation.PropertyParser;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.AbstractFrameFactory;
import com.zalvovo.app.persistance.model.elements.SamContent;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.io.File;
import java.io.FileInputStream;

/**
 * Reads the SAM file of a metadata entry. No caching; ContentProvider does that.
 */
public class XmlFileReader {

	private static final String TAG = XmlFileReader.class.getSimpleName();

	/**
	 * Parses <root><path>/<filename>. The root element (sam, whose first child is the content
	 * element) becomes a SamContent with the metadata as parent.
	 *
	 * @return the content, or null when the file is missing or can't be parsed
	 */
	public static SamContent read(Metadata metadata) {
		if (metadata == null) {
			return null;
		}
		File file = new File(SystemInfo.getRootUrl() + metadata.path + File.separator + metadata.filename);
		if (!file.isFile()) {
			CustomLog.w(TAG, "SAM file not found: " + file.getPath());
			return null;
		}
		try {
			XmlElement root = PropertyParser.readStream(new FileInputStream(file));
			AbstractFrame frame = AbstractFrameFactory.createAbstractFrame(root, metadata);
			if (frame instanceof SamContent) {
				return (SamContent) frame;
			}
			CustomLog.e(TAG, "Not a SAM: " + file.getPath());
		} catch (Exception e) {
			CustomLog.e(TAG, e);
		}
		return null;
	}
}
