package com.zalvovo.app.utils;

import android.support.v4.app.FragmentManager;

/**
 * Fragment manager helpers.
 */
public class FragmentManagerUtils {

	/**
	 * @return True if the manager holds a fragment with that tag. A null manager (fragment not
	 *         attached) holds none.
	 */
	public static boolean containsFragment(FragmentManager fragmentManager, String tag) {
		return fragmentManager != null && fragmentManager.findFragmentByTag(tag) != null;
	}
}
