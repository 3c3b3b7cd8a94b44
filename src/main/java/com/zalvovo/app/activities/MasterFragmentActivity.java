package com.zalvovo.app.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalvovo.app.App;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.utils.ReplaceFragment;

import java.util.List;

/**
 * Base of the app's activities. Its fragments sit in one container; the root fragment is flagged
 * as such, fragments shown over it are on the back stack, named by their tags.
 */
@SuppressWarnings("deprecation")
public abstract class MasterFragmentActivity extends ActionBarActivity {

	/** Set when the progress window feature could be requested. */
	public boolean featureProgressEnabled = false;

	/**
	 * @return The view holding the fragments.
	 */
	public abstract View getContainerView();

	/**
	 * Returns back to the home screen activity and closes all other activities.
	 */
	public void returnToHomeScreen() {
		ReplaceFragment.returnToHome(this);
	}

	/**
	 * The current fragment may handle back itself, else the activity goes back one fragment.
	 */
	@Override
	public void onBackPressed() {
		MasterFragment fragment = getCurrentFragment();
		if (fragment != null && fragment.onBackPressed())
			return;
		ReplaceFragment.back(this);
	}

	/**
	 * Hook to release what the activity holds when it closes.
	 */
	public void cleanUp() {
	}

	/**
	 * @return The fragment flagged as root, or null.
	 */
	public MasterFragment getRootFragment() {
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				if (fragment instanceof MasterFragment && ((MasterFragment) fragment).isRootFragment())
					return (MasterFragment) fragment;
			}
		}
		return null;
	}

	/**
	 * @return The fragment shown: the top of the back stack, or the root fragment.
	 */
	public MasterFragment getCurrentFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		int count = fragmentManager.getBackStackEntryCount();
		if (count > 0) {
			Fragment fragment = fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(count - 1).getName());
			if (fragment instanceof MasterFragment)
				return (MasterFragment) fragment;
		}
		return getRootFragment();
	}

	public void setupActionBar(String title) {
		setActionBarTitle(title);
	}

	/**
	 * Sets the action bar title; a string resource name is replaced by its text.
	 */
	public void setActionBarTitle(String title) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(App.getStringResource(title));
	}

	/**
	 * @return The action bar height of the theme in px.
	 */
	public int getActionBarHeight() {
		TypedValue value = new TypedValue();
		if (getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.actionBarSize, value, true))
			return TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
		return 0;
	}

	public int getStatusBarHeight() {
		return App.getStatusBarHeight();
	}

	/**
	 * @return True if the window is laid out below a visible status bar, so the status bar covers
	 *         its top.
	 */
	public boolean isStatusBarTakingSpace() {
		int flags = getWindow().getAttributes().flags;
		return isStatusBarVisible()
				&& (flags & (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)) != 0;
	}

	public boolean isStatusBarVisible() {
		return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
	}

	/**
	 * @return True if no action bar is drawn over the content.
	 */
	public boolean isActionBarTransparent() {
		ActionBar actionBar = getSupportActionBar();
		return actionBar == null || !actionBar.isShowing();
	}

	/**
	 * Shows a toast on the UI thread. Nothing happens without an activity.
	 */
	public static void makeToast(final int resId, final int length, final MasterFragmentActivity activity) {
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, resId, length).show();
			}
		});
	}

	/**
	 * Shows a toast on the UI thread. Nothing happens without an activity.
	 */
	public static void makeToast(final String text, final int length, final MasterFragmentActivity activity) {
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, text, length).show();
			}
		});
	}
}
