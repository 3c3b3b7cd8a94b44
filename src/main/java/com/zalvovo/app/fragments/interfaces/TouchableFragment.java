package com.zalvovo.app.fragments.interfaces;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * A page that takes touches itself: a pager may only take a drag that starts in the outer strips
 * (display width / {@link #getWidthDivider()}) of it.
 */
public interface TouchableFragment {

	boolean isMapFragment();

	View getView();

	/**
	 * For example 4: the outer quarters of the display width on each side.
	 */
	int getWidthDivider();

	boolean sideActionsEnabled();

	Fragment getParentFragment();
}
