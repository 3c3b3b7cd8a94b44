package com.zalvovo.app.initialisation;

import com.zalvovo.app.ColorUtils;
import com.zalvovo.app.persistance.model.XmlElement;

/**
 * Initial parsing of icon information.
 */
public class NavigationItem {
    public String icon;
    public String iconSelected;
    public String titleKey;
    public Integer iconColor;
    public Integer iconSelectedColor;

    /**
     * A null element leaves every field null.
     */
    public NavigationItem(XmlElement xmlElement) {
        if (xmlElement != null) {
            String key = xmlElement.getAttribute("icon");
            if (key != null) {
                this.icon = key;
            }
            key = xmlElement.getAttribute("iconSelected", "selected-icon");
            if (key != null) {
                this.iconSelected = key;
            }
            key = xmlElement.getAttribute("titleKey", "title-key");
            if (key != null) {
                this.titleKey = key;
            }
            // Colors are parsed at full alpha. An absent attribute keeps null, so callers can tell
            // it apart from a color.
            key = xmlElement.getAttribute("iconColor");
            if (key != null) {
                this.iconColor = ColorUtils.colorFrom(key, 1.0f);
            }
            key = xmlElement.getAttribute("iconColorSelected");
            if (key != null) {
                this.iconSelectedColor = ColorUtils.colorFrom(key, 1.0f);
            }
        }
    }
}
