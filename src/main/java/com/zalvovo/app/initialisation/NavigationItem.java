/*
 * Reads a navigation entry's normal and selected icon names, title key and optional icon colors
 * from an XML element; a null element leaves every field null.
 */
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
    /**
     * Integer rather than int, so null means no color was given.
     */
    public Integer iconColor;
    public Integer iconSelectedColor;

    public NavigationItem(XmlElement xmlElement) {
        if (xmlElement != null) {
            String value = xmlElement.getAttribute("icon");
            if (value != null) {
                this.icon = value;
            }
            value = xmlElement.getAttribute("iconSelected", "selected-icon");
            if (value != null) {
                this.iconSelected = value;
            }
            value = xmlElement.getAttribute("titleKey", "title-key");
            if (value != null) {
                this.titleKey = value;
            }
            value = xmlElement.getAttribute("iconColor");
            if (value != null) {
                // Colors are built at full opacity, 1.0f.
                this.iconColor = ColorUtils.colorFrom(value, 1.0f);
            }
            // Only this one spelling is accepted for the selected color.
            value = xmlElement.getAttribute("iconColorSelected");
            if (value != null) {
                this.iconSelectedColor = ColorUtils.colorFrom(value, 1.0f);
            }
        }
    }
}
