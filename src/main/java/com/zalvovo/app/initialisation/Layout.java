/*
 * Maps layout names from configuration to the fragment class that shows them. Each constant stores
 * its short name and the class name that Reflection.getExtendedClass gives for the app instance.
 * That call runs when the enum is first initialised, so App.getInstance() must already be usable
 * then. getLayout accepts either form, and getName returns the class name, not the short name.
 */
package com.zalvovo.app.initialisation;

import com.zalvovo.app.App;
import com.zalvovo.app.fragments.CameraFragment;
import com.zalvovo.app.fragments.DrawingFragment;
import com.zalvovo.app.fragments.EmptyFragment;
import com.zalvovo.app.fragments.GridFragment;
import com.zalvovo.app.fragments.ListFragment;
import com.zalvovo.app.fragments.ListSearchFragment;
import com.zalvovo.app.fragments.MapFragment;
import com.zalvovo.app.fragments.MapListViewPagerFragment;
import com.zalvovo.app.fragments.SyncFragment;
import com.zalvovo.app.fragments.VideoFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.fragments.WebViewFragment;
import com.zalvovo.app.fragments.ZXINGFragment;
import com.zalvovo.app.utils.Reflection;

/**
 * Layout in which items are arranged, with the fragment backing it.
 */
public enum Layout {
    LAYOUT_EMPTY("empty", EmptyFragment.class),
    LAYOUT_TABS("tabs", ViewPagerFragment.class),
    LAYOUT_LIST("list", ListFragment.class),
    LAYOUT_GRID("grid", GridFragment.class),
    LAYOUT_DRAW("draw", DrawingFragment.class),
    LAYOUT_HTML("html", WebViewFragment.class),
    /**
     * html and http are built from the same fragment class, so a lookup by that class name returns
     * LAYOUT_HTML, which comes first in values().
     */
    LAYOUT_HTTP("http", WebViewFragment.class),
    LAYOUT_SYNC("sync", SyncFragment.class),
    LAYOUT_CAMERA("camera", CameraFragment.class),
    LAYOUT_BARCODE_ZXING("barcode", ZXINGFragment.class),
    LAYOUT_MAP("map", MapFragment.class),
    LAYOUT_LIST_SEARCH("listSearch", ListSearchFragment.class),
    LAYOUT_MAPLIST("mapList", MapListViewPagerFragment.class),
    LAYOUT_VIDEO("video", VideoFragment.class);

    private String name;
    private String backingFragment;

    Layout(String name, Class<?> clazz) {
        this.name = name;
        this.backingFragment = Reflection.getExtendedClass(App.getInstance(), clazz).getName();
    }

    /**
     * The match is exact and case-sensitive; a null name throws NullPointerException. Any unknown
     * value falls back to LAYOUT_LIST, e.g. "carousel" gives LAYOUT_LIST.
     */
    public static Layout getLayout(String name) {
        for (Layout layout : Layout.values()) {
            if (name.equals(layout.name) || name.equals(layout.backingFragment)) {
                return layout;
            }
        }
        return LAYOUT_LIST;
    }

    /**
     * Returns the backing fragment's class name, despite the method name.
     */
    public String getName() {
        return backingFragment;
    }
}
