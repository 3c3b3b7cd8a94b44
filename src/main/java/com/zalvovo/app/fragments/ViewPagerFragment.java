package com.zalvovo.app.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.zalvovo.app.App;
import com.zalvovo.app.adapter.PagerAdapterInterface;
import com.zalvovo.app.initialisation.Canvas;
import com.zalvovo.app.listener.OnActiveFragmentListener;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Frame;
import com.zalvovo.app.views.CustomViewPager;
import com.zalvovo.app.views.navigation.CustomRadioGroup;
import com.zalvovo.app.views.navigation.CustomTabButton;

import java.util.ArrayList;

/**
 * Shows the children of its frame as pages of a {@link CustomViewPager}, one child fragment per
 * child frame, with a tab bar of {@link CustomTabButton}s below them. The pages live in the child
 * fragment manager, tagged like every MasterFragment.
 */
public class ViewPagerFragment extends MasterFragment {

	/**
	 * Whether the tab bar is shown. Read when the view is created.
	 */
	public boolean useTabbar = true;

	private final int tabbarHeight = App.densitised(56);

	/** the page fragments, in page order */
	private final ArrayList<MasterFragment> fragments = new ArrayList<MasterFragment>();
	/** the child frame behind each page */
	private final ArrayList<AbstractFrame> pageFrames = new ArrayList<AbstractFrame>();

	private CustomViewPager viewPager;
	/**
	 * The child fragment manager finds the pages' container by its id, so a pager built again
	 * for a new view keeps the id of the first one.
	 */
	private int viewPagerId = View.NO_ID;
	private CustomRadioGroup tabbar;
	private ViewPagerAdapter adapter;
	private OnActiveFragmentListener onActiveFragmentListener;
	private int currentPosition = 0;

	/**
	 * Keeps the position and the checked tab in step with the pager. It is registered before the
	 * OnActiveFragmentListener, so the current page is already known when that one activates it.
	 */
	private final ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			currentPosition = position;
			if (adapter != null) adapter.position = position;
			if (tabbar != null && position < tabbar.getChildCount()) {
				tabbar.check(tabbar.getChildAt(position).getId());
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		if (fragments.isEmpty()) createFragments();

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		viewPager = new CustomViewPager(context, this);
		if (viewPagerId == View.NO_ID) {
			viewPagerId = viewPager.getId();
		} else {
			viewPager.setId(viewPagerId);
		}
		// All pages stay alive, so a tab several pages away is shown without scrolling past the
		// others.
		viewPager.setOffscreenPageLimit(Math.max(1, fragments.size()));
		adapter = new ViewPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(adapter);
		layout.addView(viewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		tabbar = new CustomRadioGroup(context);
		tabbar.setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
		for (AbstractFrame frame : pageFrames) {
			CustomTabButton button = new CustomTabButton(context);
			button.setTitle(App.getStringResource(frame.getTitle()));
			button.setIconAndColor(frame);
			button.setIconSelectedAndColor(frame);
			button.setLabelColor(Color.LTGRAY);
			button.setLabelColorSelected(Color.WHITE);
			button.setBadgeCount(frame.getBadgeCount());
			tabbar.addView(button, new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
		}
		if (currentPosition < tabbar.getChildCount()) {
			tabbar.check(tabbar.getChildAt(currentPosition).getId());
		}
		tabbar.setOnCheckedChangeListener(viewPager);
		tabbar.setVisibility(useTabbar ? View.VISIBLE : View.GONE);
		layout.addView(tabbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tabbarHeight));

		onActiveFragmentListener = new OnActiveFragmentListener(fragments);
		viewPager.addOnPageChangeListener(pageChangeListener);
		viewPager.addOnPageChangeListener(onActiveFragmentListener);
		// A new pager starts at page 0; a remembered page is selected again.
		if (currentPosition > 0 && currentPosition < fragments.size()) {
			viewPager.setCurrentItem(currentPosition, false);
		}
		return layout;
	}

	/**
	 * Creates one page fragment for every child frame that is shown in a fragment (phone, sms and
	 * sync children start their action instead and get no page).
	 */
	private void createFragments() {
		AbstractFrame frame = getAbstractFrame();
		if (frame instanceof Frame) {
			for (AbstractFrame child : ((Frame) frame).getChildren()) {
				// A sam canvas page shows its document's content.
				MasterFragment fragment = MasterFragment.instantiate(this, ListFragment.getShownFrame(child));
				if (fragment != null) {
					fragments.add(fragment);
					pageFrames.add(child);
				}
			}
		}
		// The pager was activated before it had pages, so its selected page is activated now
		// (title and menu).
		MasterFragment current = getCurrentFragment();
		if (isActive() && current != null) current.onFragmentActive();
	}

	@Override
	public void onDestroyView() {
		if (viewPager != null) {
			viewPager.clearOnPageChangeListeners();
			viewPager.destroy();
			viewPager = null;
		}
		if (onActiveFragmentListener != null) {
			onActiveFragmentListener.unregisterListener();
			onActiveFragmentListener = null;
		}
		if (tabbar != null) {
			tabbar.setOnCheckedChangeListener(null);
			for (int i = 0; i < tabbar.getChildCount(); i++) {
				((CustomTabButton) tabbar.getChildAt(i)).destroy();
			}
			tabbar = null;
		}
		adapter = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		fragments.clear();
		pageFrames.clear();
	}

	public ArrayList<MasterFragment> getFragments() {
		return fragments;
	}

	/**
	 * Switches to the page at position. Without a view, the page is selected when the view is
	 * created again.
	 * 
	 * @param smoothScroll
	 *            whether the pager scrolls to the page
	 */
	public void setCurrentFragment(int position, boolean smoothScroll) {
		if (viewPager != null) {
			viewPager.setCurrentItem(position, smoothScroll);
		} else {
			currentPosition = position;
		}
	}

	/**
	 * @return the selected page of this pager, null without pages
	 */
	public MasterFragment getCurrentFragment() {
		return currentPosition >= 0 && currentPosition < fragments.size() ? fragments.get(currentPosition) : null;
	}

	/**
	 * @return the page on screen: the selected page, or, if that is a pager too, the page on
	 *         screen there
	 */
	public MasterFragment getCurrentlyVisibleFragment() {
		MasterFragment current = getCurrentFragment();
		if (current instanceof ViewPagerFragment) {
			MasterFragment visible = ((ViewPagerFragment) current).getCurrentlyVisibleFragment();
			if (visible != null) return visible;
		}
		return current;
	}

	@Override
	public Fragment getVisibleFragment() {
		return getCurrentlyVisibleFragment();
	}

	public CustomViewPager getViewPager() {
		return viewPager;
	}

	public ViewPagerAdapter getViewPagerAdapter() {
		return adapter;
	}

	/**
	 * @return the Canvas behind the page at position, null if that frame is no Canvas
	 */
	public Canvas getCanvas(int position) {
		AbstractFrame frame = position >= 0 && position < pageFrames.size() ? pageFrames.get(position) : null;
		return frame instanceof Canvas ? (Canvas) frame : null;
	}

	/**
	 * Takes over the selected page of the pager this one replaces.
	 */
	public void setFragmentValues(ViewPagerFragment old) {
		this.currentPosition = old.currentPosition;
	}

	@Override
	public void refresh() {
		for (MasterFragment fragment : fragments) {
			fragment.refresh();
		}
		refreshBadge();
	}

	/**
	 * Each tab shows the unread count of its frame.
	 */
	@Override
	public void refreshBadge() {
		for (int i = 0; tabbar != null && i < tabbar.getChildCount() && i < pageFrames.size(); i++) {
			((CustomTabButton) tabbar.getChildAt(i)).setBadgeCount(pageFrames.get(i).getBadgeCount());
		}
	}

	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		MasterFragment current = getCurrentFragment();
		if (current != null) current.setActive(active);
	}

	/**
	 * The pages' listener activates the pager instead of a page, so the pager passes it on to its
	 * selected page.
	 */
	@Override
	public void onFragmentActive() {
		super.onFragmentActive();
		MasterFragment current = getCurrentFragment();
		if (current != null) current.onFragmentActive();
	}

	@Override
	public void onFragmentInactive() {
		super.onFragmentInactive();
		MasterFragment current = getCurrentFragment();
		if (current != null) current.onFragmentInactive();
	}

	public void animateTabbarAlpha(float targetAlpha) {
		if (tabbar != null) {
			tabbar.animate().alpha(targetAlpha);
		}
	}

	@Override
	public int getTabbarHeight() {
		return useTabbar ? tabbarHeight : 0;
	}

	/**
	 * Adds the page fragments to the child fragment manager inside the pager, tagged with their
	 * fragment tag, and detaches them when the pager lets a page go.
	 */
	public class ViewPagerAdapter extends PagerAdapter implements PagerAdapterInterface {

		private final FragmentManager fragmentManager;
		private FragmentTransaction transaction;
		private int position = 0;

		public ViewPagerAdapter(FragmentManager fragmentManager) {
			this.fragmentManager = fragmentManager;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			MasterFragment fragment = fragments.get(position);
			if (transaction == null) transaction = fragmentManager.beginTransaction();
			if (fragment.isDetached()) {
				transaction.attach(fragment);
			} else if (!fragment.isAdded()) {
				transaction.add(container.getId(), fragment, fragment.getFragmentTag());
			}
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (transaction == null) transaction = fragmentManager.beginTransaction();
			transaction.detach((Fragment) object);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			if (transaction != null) {
				transaction.commitNowAllowingStateLoss();
				transaction = null;
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return ((Fragment) object).getView() == view;
		}

		@Override
		public int getCurrentPosition() {
			return position;
		}
	}
}
