package com.zalvovo.app.fragments;

import android.support.v7.app.ActionBar;
import android.view.WindowManager;

import com.zalvovo.app.activities.MasterFragmentActivity;

/**
 * A fragment that can be shown full screen: while it is active and full screen is enabled, the
 * action bar and the status bar are hidden.
 */
public class FullscreenFragment extends MasterFragment {

	private boolean fullscreenEnabled = false;

	public boolean isFullscreenEnabled() {
		return fullscreenEnabled;
	}

	public void setFullscreenEnabled(boolean fullscreenEnabled) {
		this.fullscreenEnabled = fullscreenEnabled;
	}

	@Override
	public void onFragmentActive() {
		super.onFragmentActive();
		if (fullscreenEnabled) {
			setFullscreen(true);
		}
	}

	/**
	 * Leaves full screen only while the flag is on. A pager turns the flag off around this call
	 * when the next page is full screen too, so full screen carries over.
	 */
	@Override
	public void onFragmentInactive() {
		super.onFragmentInactive();
		if (fullscreenEnabled) {
			setFullscreen(false);
		}
	}

	private void setFullscreen(boolean fullscreen) {
		MasterFragmentActivity activity = getMasterFragmentActivity();
		if (activity == null) {
			return;
		}
		ActionBar actionBar = activity.getSupportActionBar();
		if (fullscreen) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (actionBar != null) actionBar.hide();
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (actionBar != null) actionBar.show();
		}
	}
}
