/*
 * Holds how a list or grid item looks and what it does, read once from an XML element: minimum
 * height and icon width are scaled by App.densitised, and the element also gives icon mode,
 * alignment, a custom layout name, separator, normal and selected backgrounds, arrow, title and
 * subtitle fonts, and a list of actions. applyBackground turns the background settings into one
 * Drawable and hands it to App.applyBackground. The getters fall back to fixed defaults (black,
 * sizes 20 and 15, normal style, dark gray separator) when a font or separator was not given.
 */
package com.zalvovo.app.initialisation;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.zalvovo.app.App;
import com.zalvovo.app.ColorUtils;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.actions.AbstractAction;
import com.zalvovo.app.persistance.model.actions.ActionFactory;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

import java.util.ArrayList;

/**
 * Initial parsing of item information.
 */
public class Item {
    /**
     * Filled only by the XML constructor; the copy constructor leaves it empty, so a copy starts
     * with no actions.
     */
    public ArrayList<AbstractAction> actions = new ArrayList<>();

    public Font subtitleFont;
    public Background background;
    public Background selectedBackground;
    public Arrow arrow;
    public Background separator;
    public String customLayout;
    public IconMode iconMode;
    public Font titleFont;
    public Align align;
    public Integer iconWidth;
    /**
     * -1 means no height was given, and getHeight passes that -1 on unchanged.
     */
    private int minheight = -1;

    public Item() {
    }

    /**
     * Copies references only, so the Background, Font and Arrow objects are shared with other;
     * actions are not carried over.
     */
    public Item(Item other) {
        minheight = other.minheight;
        iconWidth = other.iconWidth;
        iconMode = other.iconMode;
        align = other.align;
        customLayout = other.customLayout;
        separator = other.separator;
        background = other.background;
        selectedBackground = other.selectedBackground;
        arrow = other.arrow;
        titleFont = other.titleFont;
        subtitleFont = other.subtitleFont;
    }

    /**
     * A null element leaves every field at its default. Each setting can be given under any of
     * several spellings. A non-numeric height or icon width makes Integer.valueOf throw
     * NumberFormatException.
     */
    public Item(XmlElement xmlElement, AbstractFrame parent) {
        if (xmlElement != null) {
            // height, minHeight and min-height all set the same minimum height.
            String temp = xmlElement.getAttribute("height", "minHeight", "min-height");
            if (temp != null) {
                minheight = App.densitised(Integer.valueOf(temp));
            }
            temp = xmlElement.getAttribute("iconWidth", "icon-width");
            if (temp != null) {
                iconWidth = App.densitised(Integer.valueOf(temp));
            }
            temp = xmlElement.getAttribute("iconMode", "icon-mode");
            if (temp != null) {
                iconMode = IconMode.getIconMode(temp);
            }
            temp = xmlElement.getAttribute("align");
            if (temp != null) {
                align = Align.getAlignment(temp);
            }
            temp = xmlElement.getAttribute("layout");
            if (temp != null) {
                customLayout = temp;
            }
            XmlElement element = xmlElement.getXmlElement("separator");
            if (element != null) {
                separator = new Background(element);
            }
            element = xmlElement.getXmlElement("background");
            if (element != null) {
                background = new Background(element);
            }
            element = xmlElement.getXmlElement("selectedBackground", "selected-background");
            if (element != null) {
                selectedBackground = new Background(element);
            }
            element = xmlElement.getXmlElement("arrow");
            if (element != null) {
                arrow = new Arrow(element);
            }
            element = xmlElement.getXmlElement("titleFont", "title-font");
            if (element != null) {
                titleFont = new Font(element);
            }
            element = xmlElement.getXmlElement("subtitleFont", "subtitle-font");
            if (element != null) {
                subtitleFont = new Font(element);
            }
            element = xmlElement.getXmlElement("actions");
            if (element != null) {
                // The owning frame is passed on to the action factory along with the actions
                // element.
                actions.addAll(ActionFactory.createActions(element, parent));
            }
        }
    }

    /**
     * Nothing happens when background is null, so the view keeps whatever background it had. An
     * image path that resolves to a drawable wins over any colors.
     */
    public void applyBackground(View view) {
        if (background != null) {
            Drawable result = null;
            if (background.backgroundImagePath != null) {
                result = App.getDrawableResource(background.backgroundImagePath);
            }
            if (result == null) {
                // Builds a top-to-bottom gradient from color to scndColor; without scndColor both
                // ends are the same color, giving a flat fill.
                if (background.color != null) {
                    int firstColor = ColorUtils.colorFrom(background.color, background.getAlpha());
                    int secondColor = firstColor;
                    if (background.scndColor != null) {
                        secondColor = ColorUtils.colorFrom(background.scndColor, background.getAlpha());
                    }
                    GradientDrawable colorNormal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{firstColor, secondColor});
                    // The alpha is used twice: inside each color and again on the whole drawable,
                    // converted by ColorUtils.alphaToInt for GradientDrawable.setAlpha.
                    colorNormal.setAlpha(ColorUtils.alphaToInt(background.getAlpha()));
                    // Without a selected color the same drawable serves both states. The selected
                    // gradient gets no setAlpha call, so only the alpha built into its colors
                    // applies.
                    GradientDrawable colorSelected = colorNormal;
                    if (selectedBackground != null && selectedBackground.color != null) {
                        firstColor = ColorUtils.colorFrom(selectedBackground.color, selectedBackground.getAlpha());
                        secondColor = firstColor;
                        if (selectedBackground.scndColor != null) {
                            secondColor = ColorUtils.colorFrom(selectedBackground.scndColor, selectedBackground.getAlpha());
                        }
                        colorSelected = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{firstColor, secondColor});
                    }
                    // StateListDrawable uses the first entry that matches, so a selected view
                    // shows colorSelected. Every other view is not selected, so it matches at
                    // least the last entry and shows colorNormal.
                    StateListDrawable states = new StateListDrawable();
                    states.addState(new int[]{android.R.attr.state_selected}, colorSelected);
                    states.addState(new int[]{-android.R.attr.state_focused}, colorNormal);
                    states.addState(new int[]{-android.R.attr.state_selected}, colorNormal);
                    result = states;
                } else {
                    if (background.color != null && background.scndColor != null) {
                        GradientDrawable colorNormal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ColorUtils.colorFrom(background.color, background.getAlpha()), ColorUtils.colorFrom(background.scndColor, background.getAlpha())});
                        GradientDrawable colorSelected = colorNormal;
                        if (selectedBackground != null && selectedBackground.color != null && selectedBackground.scndColor != null) {
                            StateListDrawable states = new StateListDrawable();
                            colorSelected = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ColorUtils.colorFrom(background.color, background.getAlpha()), ColorUtils.colorFrom(background.scndColor, background.getAlpha())});
                            states.addState(new int[]{-android.R.attr.state_pressed, -android.R.attr.state_focused}, colorNormal);
                            states.addState(new int[]{android.R.attr.state_pressed}, colorSelected);
                            states.addState(new int[]{android.R.attr.state_focused}, colorSelected);
                            result = states;
                        } else {
                            result = colorNormal;
                        }
                    } else {
                        if (background.color != null) {
                            result = new ColorDrawable(ColorUtils.colorFrom(background.color, background.getAlpha()));
                        }
                    }
                }
            }
            // result can still be null here when there was no resolvable image and no color.
            App.applyBackground(view, result);
        }
    }

    /**
     * The default colour, size and style getters are used when no title or subtitle font element
     * was parsed.
     */
    public int getTitleFontColor() {
        return titleFont != null ? titleFont.getColor() : Color.BLACK;
    }

    public int getSubtitleFontColor() {
        return subtitleFont != null ? subtitleFont.getColor() : Color.BLACK;
    }

    public Float getTitleFontSize() {
        return titleFont != null ? titleFont.getSize() : 20f;
    }

    public Float getSubtitleFontSize() {
        return subtitleFont != null ? subtitleFont.getSize() : 15f;
    }

    public int getTitleFontStyle() {
        return titleFont != null ? titleFont.getStyle() : Typeface.NORMAL;
    }

    public int getSubtitleFontStyle() {
        return subtitleFont != null ? subtitleFont.getStyle() : Typeface.NORMAL;
    }

    /**
     * Uses the separator's background with its alpha. Dark gray is returned when no separator was
     * parsed or that call yields null, so callers always get a Drawable.
     */
    public Drawable getSeparator() {
        Drawable result = null;
        if (separator != null) {
            result = separator.getBackgroundWithAlpha();
        }
        if (result == null) {
            result = new ColorDrawable(Color.DKGRAY);
        }
        return result;
    }

    /**
     * Takes only the separator's first color and ignores any image. Once a separator exists the
     * result is never null, so dark gray appears only when no separator was parsed.
     */
    public Drawable getSeparatorColor() {
        Drawable result = null;
        if (separator != null) {
            result = new ColorDrawable(separator.getFirstColor());
        }
        if (result == null) {
            result = new ColorDrawable(Color.DKGRAY);
        }
        return result;
    }

    /**
     * Already in pixels after densitised, or -1 when not set.
     */
    public int getHeight() {
        return this.minheight;
    }
}
