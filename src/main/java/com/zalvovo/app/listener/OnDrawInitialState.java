package com.zalvovo.app.listener;

/**
 * Called by a MapFragment when it draws its initial state.
 */
public interface OnDrawInitialState {

	void onDrawInitialState();
}
