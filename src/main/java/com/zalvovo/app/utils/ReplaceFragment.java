package com.zalvovo.app.utils;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;

import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.activities.MasterFragmentActivity;
import com.zalvovo.app.fragments.MasterFragment;

/**
 * Back and home navigation over the fragments an activity stacked with back stack entries.
 */
public class ReplaceFragment {

	/**
	 * Goes back one fragment, or finishes the activity when its root fragment is shown. The back
	 * stack is popped at once, so getCurrentFragment() gives the new current fragment right
	 * after.
	 */
	public static void back(MasterFragmentActivity activity) {
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		if (fragmentManager.getBackStackEntryCount() > 0) {
			MasterFragment previous = activity.getCurrentFragment();
			fragmentManager.popBackStackImmediate();
			activate(activity, previous);
		} else {
			activity.finish();
		}
	}

	/**
	 * Returns to the home screen: the main activity shows its root fragment again, any other
	 * activity brings the main activity back and closes every activity above it. It may be called
	 * from a background thread (a sync's listener): the work is then posted to the UI thread.
	 */
	public static void returnToHome(final MasterFragmentActivity activity) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					returnToHome(activity);
				}
			});
			return;
		}
		if (activity instanceof MainFragmentActivity) {
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			if (fragmentManager.getBackStackEntryCount() > 0) {
				MasterFragment previous = activity.getCurrentFragment();
				fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				activate(activity, previous);
			}
		} else {
			Intent intent = new Intent(activity, MainFragmentActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(intent);
			activity.finish();
		}
	}

	/**
	 * The fragment that was left becomes inactive, the one now shown active (title and menu).
	 */
	private static void activate(MasterFragmentActivity activity, MasterFragment previous) {
		MasterFragment current = activity.getCurrentFragment();
		if (previous != null && previous != current)
			previous.onFragmentInactive();
		if (current != null)
			current.onFragmentActive();
	}
}
