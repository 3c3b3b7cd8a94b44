package com.zalvovo.app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zalvovo.app.App;
import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.adapter.DataAdapter;
import com.zalvovo.app.adapter.PagerAdapterInterface;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.initialisation.AppProperties;
import com.zalvovo.app.initialisation.Canvas;
import com.zalvovo.app.persistance.model.actions.ActionInterface;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

import java.util.List;

/**
 * The main screen. It shows the root canvas of the app configuration and stacks the fragments
 * opened from it; a side panel lists the side actions of the current frame. When the
 * configuration has a login that was not done yet, the LoginActivity is started on top.
 */
public class MainFragmentActivity extends MasterFragmentActivity {

	private static volatile MainFragmentActivity instance;

	private final int containerId = App.generateViewId();

	private FrameLayout container;
	private DrawerLayout drawerLayout;
	private ListView sideActionList;
	private DataAdapter sideActionAdapter;

	/**
	 * @return The live main activity, or null.
	 */
	public static MainFragmentActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		instance = this;
		super.onCreate(savedInstanceState);

		drawerLayout = new DrawerLayout(this);
		container = new FrameLayout(this);
		container.setId(containerId);
		drawerLayout.addView(container, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		sideActionList = new ListView(this);
		sideActionList.setBackgroundColor(Color.WHITE);
		sideActionAdapter = new DataAdapter(this, 0) {
			@Override
			public int getItemViewType(int position) {
				// Every side entry is an action row, also a web frame used as an action.
				return 15;
			}
		};
		sideActionList.setAdapter(sideActionAdapter);
		sideActionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A side action runs on the frame of the fragment shown, like an options menu item.
				MasterFragment fragment = getCurrentFragment();
				if (fragment != null)
					((ActionInterface) sideActionAdapter.getItem(position)).execute(fragment, fragment.getAbstractFrame());
				closeSideActions();
			}
		});
		drawerLayout.addView(sideActionList, new DrawerLayout.LayoutParams(App.densitised(240),
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
		// The panel opens only once there are side actions.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		setContentView(drawerLayout);

		// Fragments restored by the fragment manager lost their frames, so the root is built anew.
		showRootCanvas();

		if (savedInstanceState == null && isLoginRequired()) {
			startActivity(new Intent(this, LoginActivity.class));
		}
	}

	@Override
	protected void onDestroy() {
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	/**
	 * @return True if the configuration has a login and the saved login flag is not set.
	 */
	private boolean isLoginRequired() {
		AppProperties appProperties = App.getInstance().getAppProperties();
		if (appProperties == null || appProperties.login == null)
			return false;
		SharedPreferences preferences = getSharedPreferences(SystemInfo.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return !preferences.getBoolean(LoginActivity.getStaticTag(), false);
	}

	/**
	 * Removes every fragment and shows the root canvas in a new root fragment.
	 */
	private void showRootCanvas() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		List<Fragment> fragments = fragmentManager.getFragments();
		if (fragments != null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			for (Fragment fragment : fragments) {
				if (fragment != null)
					transaction.remove(fragment);
			}
			transaction.commitAllowingStateLoss();
			fragmentManager.executePendingTransactions();
		}
		sideActionAdapter.clear();
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		MasterFragment root = MasterFragment.instantiate(this, getRootCanvas());
		if (root != null) {
			root.setRootFragment(true);
			root.setActive(true);
			fragmentManager.beginTransaction().add(containerId, root, root.getFragmentTag()).commitAllowingStateLoss();
			fragmentManager.executePendingTransactions();
			root.onFragmentActive();
		}
	}

	@Override
	public View getContainerView() {
		return container;
	}

	/**
	 * @return The root canvas of the app configuration, or null.
	 */
	public Canvas getRootCanvas() {
		AppProperties appProperties = App.getInstance().getAppProperties();
		return appProperties != null ? appProperties.canvas : null;
	}

	/**
	 * @return The fragment of the main fragment manager whose tag is the frame's, or null.
	 */
	public static MasterFragment findFragmentByTag(AbstractFrame frame) {
		MainFragmentActivity activity = instance;
		return activity != null ? findFragmentByTag(frame, activity.getSupportFragmentManager()) : null;
	}

	/**
	 * @return The fragment of the given manager whose tag is the frame's, or null.
	 */
	public static MasterFragment findFragmentByTag(AbstractFrame frame, FragmentManager fragmentManager) {
		Fragment fragment = fragmentManager.findFragmentByTag(frame.toString());
		return fragment instanceof MasterFragment ? (MasterFragment) fragment : null;
	}

	/**
	 * Shows the replacement over the current fragment; back returns to it.
	 */
	public void replaceFragment(MasterFragment current, MasterFragment replacement) {
		replaceFragment(current, replacement, null);
	}

	/**
	 * Shows the replacement in place of the current fragment. Normally it is stacked over the
	 * fragment shown, which back returns to. With NO_ANIMATION_REMOVE_FRAGMENT_AND_STACK the
	 * current fragment is removed and leaves no back stack entry: a stacked one is popped first, a
	 * root one is exchanged for the replacement as the new root.
	 */
	public void replaceFragment(MasterFragment current, MasterFragment replacement, PagerAdapterInterface.AnimationType animationType) {
		if (replacement == null)
			return;
		FragmentManager fragmentManager = getSupportFragmentManager();
		MasterFragment shown = getCurrentFragment();

		if (replacement.getParentFragment() instanceof ViewPagerFragment) {
			// A page of a pager is shown by bringing its pager to the front and selecting it there.
			ViewPagerFragment pager = (ViewPagerFragment) replacement.getParentFragment();
			replaceFragment(current, pager, animationType);
			pager.setCurrentFragment(pager.getFragments().indexOf(replacement), false);
			return;
		}
		if (replacement.isAdded()) {
			// An existing fragment (MasterFragment.instantiate reuses them) is shown by going back
			// to it.
			if (replacement != shown) {
				if (replacement.isRootFragment())
					fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				else
					fragmentManager.popBackStackImmediate(replacement.getTag(), 0);
				activate(shown);
			}
			return;
		}

		if (animationType == PagerAdapterInterface.AnimationType.NO_ANIMATION_REMOVE_FRAGMENT_AND_STACK) {
			MasterFragment old = getTopLevelFragment(current);
			if (old != null && old.isRootFragment()) {
				old.setRootFragment(false);
				replacement.setRootFragment(true);
				replacement.setActive(true);
				fragmentManager.beginTransaction().remove(old).add(containerId, replacement, replacement.getFragmentTag())
						.commitAllowingStateLoss();
				fragmentManager.executePendingTransactions();
				replacement.onFragmentActive();
				return;
			}
			if (old != null && old == shown && fragmentManager.getBackStackEntryCount() > 0) {
				fragmentManager.popBackStackImmediate();
				shown = getCurrentFragment();
			}
		}

		String tag = replacement.getFragmentTag();
		replacement.setActive(true);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (shown != null)
			transaction.hide(shown);
		transaction.add(containerId, replacement, tag).addToBackStack(tag).commitAllowingStateLoss();
		fragmentManager.executePendingTransactions();
		if (shown != null)
			shown.onFragmentInactive();
		replacement.onFragmentActive();
	}

	/**
	 * @return The fragment of the main fragment manager that holds the fragment (itself when it
	 *         is one of them).
	 */
	private MasterFragment getTopLevelFragment(MasterFragment fragment) {
		Fragment topLevel = fragment;
		while (topLevel != null && topLevel.getParentFragment() != null)
			topLevel = topLevel.getParentFragment();
		return topLevel instanceof MasterFragment ? (MasterFragment) topLevel : null;
	}

	/**
	 * The previously shown fragment becomes inactive, the one now shown active.
	 */
	private void activate(MasterFragment previous) {
		MasterFragment current = getCurrentFragment();
		if (previous != null && previous != current)
			previous.onFragmentInactive();
		if (current != null)
			current.onFragmentActive();
	}

	/**
	 * Sets the frame's custom title as the action bar title.
	 * 
	 * @return True if the frame has a custom title, false leaves the title to the caller.
	 */
	public boolean setCustomTitle(AbstractFrame frame) {
		if (frame == null || frame.getCustomTitle() == null)
			return false;
		setActionBarTitle(frame.getCustomTitle());
		return true;
	}

	/**
	 * Adds an action to the side panel, once.
	 */
	public void addSideAction(ActionInterface action) {
		if (sideActionAdapter.getPosition(action) < 0)
			sideActionAdapter.add(action);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	/**
	 * Takes an action out of the side panel, which closes for good once it is empty.
	 */
	public void removeSideAction(ActionInterface action) {
		sideActionAdapter.remove(action);
		if (sideActionAdapter.isEmpty())
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	public void closeSideActions() {
		drawerLayout.closeDrawers();
	}

	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(sideActionList))
			closeSideActions();
		else
			super.onBackPressed();
	}

	/**
	 * Updates the badge of the fragment shown.
	 */
	public static void refreshBadge() {
		final MainFragmentActivity activity = instance;
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MasterFragment fragment = activity.getCurrentFragment();
				if (fragment != null)
					fragment.refreshBadge();
			}
		});
	}

	/**
	 * Shows the root fragment of the main activity again.
	 */
	public static void returnToHomeScreenStatic() {
		final MainFragmentActivity activity = instance;
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.returnToHomeScreen();
			}
		});
	}

	/**
	 * Reloads the configuration (a new app.xml or language strings.xml was synced) and shows its
	 * root canvas. Without a main activity only the configuration is reloaded.
	 */
	public static void resetInitialFragment() {
		final MainFragmentActivity activity = instance;
		if (activity == null) {
			App.getInstance().loadAppProperties();
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				App.getInstance().loadAppProperties();
				activity.showRootCanvas();
			}
		});
	}

	/**
	 * Refreshes the fragment shown after a sync when refreshCurrentFragment is true.
	 */
	public static void refresh(final boolean refreshCurrentFragment) {
		final MainFragmentActivity activity = instance;
		if (activity == null || !refreshCurrentFragment)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MasterFragment fragment = activity.getCurrentFragment();
				if (fragment != null)
					fragment.refresh();
			}
		});
	}
}
