package com.zalvovo.app.adapter;

/**
 * Implemented by the adapter of a pager of fragments.
 */
public interface PagerAdapterInterface {

	/**
	 * How a fragment replaces another one.
	 */
	enum AnimationType {
		/** no animation; the old fragment and its back stack are removed */
		NO_ANIMATION_REMOVE_FRAGMENT_AND_STACK
	}

	/**
	 * @return the position of the selected page
	 */
	int getCurrentPosition();
}
