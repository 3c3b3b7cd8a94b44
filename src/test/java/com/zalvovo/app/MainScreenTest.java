/*
 * Checks the launch path and the main pager. The splash screen must start MainFragmentActivity and
 * finish, and the main screen's root must be a ViewPagerFragment whose tab labels match the
 * configured app. With nobody logged in, that screen must then start LoginActivity. Tab labels are
 * read by reflection from each CustomTabButton's private label field. A second test turns swiping
 * off and checks that the pager intercepts neither the down nor the move event of a leftward drag.
 */
package com.zalvovo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zalvovo.app.activities.LoginActivity;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.activities.SplashScreen;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.views.CustomViewPager;
import com.zalvovo.app.views.navigation.CustomTabButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void launcherReachesMainScreenWithConfiguredTabsAndLoginOnTop() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Intent main = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainFragmentActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class, main).setup().get();
		Launcher.settle();
		MasterFragment root = activity.getRootFragment();
		assertTrue(root instanceof ViewPagerFragment);
		List<String> tabs = new ArrayList<String>();
		// tabbar is private in ViewPagerFragment, so it is reached through reflection with
		// setAccessible.
		Field tabbar = ViewPagerFragment.class.getDeclaredField("tabbar");
		tabbar.setAccessible(true);
		collectTabs((View) tabbar.get(root), tabs);
		assertEquals("[Start, Documents, Welcome, Offices, More]", tabs.toString());

		// <login> is configured and nobody has logged in yet
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
	}

	@Test
	public void aPagerWithSwipeTurnedOffLeavesTheDragToThePage() throws Exception {
		MainFragmentActivity activity = BrowseTest.launch();
		CustomViewPager pager = ((ViewPagerFragment) activity.getRootFragment()).getViewPager();
		// The drag goes from x 300 to 200 within 10 ms at the same y, a move a swiping pager would
		// claim; both events must be declined.
		pager.enableSwipe(false);
		long t = SystemClock.uptimeMillis();
		assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0)));
		assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 100, 0)));
	}

	/**
	 * Collects labels depth-first in child order; a tab button ends the descent, so its own
	 * children are not searched.
	 */
	private static void collectTabs(View view, List<String> tabs) throws Exception {
		if (view instanceof CustomTabButton) {
			Field label = CustomTabButton.class.getDeclaredField("label");
			label.setAccessible(true);
			tabs.add((String) label.get(view));
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collectTabs(((android.view.ViewGroup) view).getChildAt(i), tabs);
			}
		}
	}
}
