/*
 * Builds a canvas for SAM content from global defaults and its own XML element, starting with the
 * empty layout. With a path attribute it records Metadata for that location and at once asks the
 * static metadata database for content, taking that content's layout when found. Without a path,
 * child elements naming a known frame type become child frames. A layout attribute applies only
 * while the layout is still empty, so a layout from found content wins. item and badges children
 * are read in both cases.
 */
package com.zalvovo.app.initialisation;

import android.text.TextUtils;

import com.zalvovo.app.App;
import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.AbstractFrameFactory;
import com.zalvovo.app.persistance.model.elements.SamContent;
import com.zalvovo.app.utils.Reflection;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Initial parsing of SAM information.
 */
public class Sam extends Canvas {

    /**
     * Null unless a path attribute was given; getIcon, getIconSelected and getSamContent all
     * branch on it.
     */
    public Metadata metadata;
    public String source;
    public AbstractFrame frameChild;
    public Background badges;

    public String filePath;

    /**
     * super(global) parses the default frame properties from the global element before this
     * element's own settings.
     */
    public Sam(XmlElement global, XmlElement xmlElement) {

        // Parse the default frame properties
        super(global);
        setLayout(Layout.LAYOUT_EMPTY);

        if (xmlElement != null) {

            if (xmlElement.attributes != null) {
                // Using the path attribute means that the child frames are ignored since the SAM DB is used
                String path = xmlElement.getAttribute("path");
                if (path != null) {
                    filePath = path;
                    // A leading slash lets the path be appended straight to the root, e.g.
                    // "docs/a.pdf" becomes "/docs/a.pdf".
                    if (!filePath.startsWith("/")) {
                        filePath = "/" + filePath;
                    }

                    File file = new File(filePath);
                    metadata = Reflection.newInstance(null, Metadata.class);
                    // An existing file is split into parent directory and filename. A directory or
                    // missing path is kept whole, with no filename. The file lies under the app's
                    // data folder.
                    if (new File(SystemInfo.getRootUrl() + filePath).isFile()) {
                        // The split uses filePath without the root, e.g. "/docs/a.pdf" gives path
                        // "/docs" and filename "a.pdf".
                        metadata.path = file.getParent();
                        metadata.filename = file.getName();
                    } else {
                        metadata.path = filePath;
                    }

                    // Verify whether SAM content can be loaded immediately
                    setSamLayout();
                }
                else if (xmlElement.children != null) {
                    // Parse the children frames
                    for (XmlElement child : xmlElement.children) {
                        // Children that are not a known frame type, such as item and badges, are
                        // skipped here and handled below; a null frame from the factory is
                        // dropped.
                        if (AbstractFrameFactory.FrameType.getType(child.name) != null) {
                            AbstractFrame frame = AbstractFrameFactory.createAbstractFrame(child,this);
                            if (frame != null) {
                                children.add(frame);
                            }
                        }
                    }
                }

                String source = xmlElement.getAttribute("source");
                if (source != null) {
                    this.source = source;
                }

                // Only an empty layout is replaced, so a layout set from SAM content keeps
                // priority over the attribute.
                if (layout == Layout.LAYOUT_EMPTY) {
                    String layout = xmlElement.getAttribute("layout");
                    if (layout != null) {
                        setLayout(Layout.getLayout(layout));
                    }
                }
            }

            if (xmlElement.children != null) {
                for (XmlElement child : xmlElement.children) {
                    // With several item children, the last one wins.
                    if ("item".equals(child.name)) {
                        this.item = new Item(child, this);
                    }
                    else if ("badges".equals(child.name)) {
                        this.badges = new Background(child);
                    }
                }
            }
        }
    }

    /**
     * When no content is found, frameChild and the layout stay unchanged, so a later call can try
     * again.
     */
    public void setSamLayout() {
        SamContent samContent = getSamContent();
        if (samContent != null) {
            this.frameChild = samContent;
            this.setLayout(samContent.getLayout());
        }
    }

    /**
     * Queries the database on every call. Empty path or filename values are left out of the query,
     * and only the first match is turned into content. Null is returned without metadata or a
     * match.
     */
    public SamContent getSamContent() {
        SamContent result = null;

        if (metadata != null) {

            Map<String, String> query = new HashMap<>();
            if (!TextUtils.isEmpty(metadata.path)) {
                query.put("path", metadata.path);
            }
            if (!TextUtils.isEmpty(metadata.filename)) {
                query.put("name", metadata.filename);
            }

            ArrayList<Metadata> elements = StaticMetadataDB.select(App.getInstance(), query, false);
            if (!elements.isEmpty()) {
                result = ContentProvider.getContentImmediately(elements.get(0));
            }
        }

        return result;
    }

    /**
     * Returns metadata only while its content can currently be loaded, which repeats the database
     * query.
     */
    public Metadata getMetadata() {
        SamContent samContent = getSamContent();
        return samContent != null ? metadata : null;
    }

    @Override
    public String getIcon() {
        // With metadata, both icon getters return the SAM icon, so the normal and selected icons
        // are the same.
        return metadata == null ? super.getIcon() : getIconSelected();
    }

    @Override
    public String getIconSelected() {
        return metadata == null ? super.getIconSelected() : metadata.getSamIcon();
    }
}
