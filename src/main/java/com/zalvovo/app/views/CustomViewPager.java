/*
 * A ViewPager that lives inside a ViewPagerFragment and is driven by a tab radio group.
 * onCheckedChanged turns a checked tab into setCurrentItem, which skips requests for the page the
 * adapter already reports as current. onInterceptTouchEvent lets the visible fragment keep a
 * gesture. It hands a horizontal drag to a nested ViewPagerFragment's pager while that pager can
 * still move. Otherwise it claims the drag once it passes the touch slop and a neighbour page
 * exists. The swipe and smooth-scroll flags are shared by both paths.
 */
package com.zalvovo.app.views;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RadioGroup;

import com.zalvovo.app.App;
import com.zalvovo.app.adapter.PagerAdapterInterface;
import com.zalvovo.app.fragments.DrawingFragment;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.fragments.interfaces.TouchableFragment;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.views.navigation.CustomRadioGroup;

public class CustomViewPager extends ViewPagerHelper implements RadioGroup.OnCheckedChangeListener {

	private static final int INVALID_POINTER = -1;
	private static final String TAG = CustomViewPager.class.getSimpleName();
	private ViewPagerFragment viewPagerFragment;
	private boolean enableSwipe = true;
	private boolean enableSmoothScrolling = true;	
	private boolean allowDisplayingFragmentsInBetween = true;
	private int mTouchSlop;
	/**
	 * X of the tracked pointer's previous event, updated on every move, so dx is the step since
	 * the last event rather than since the down.
	 */
	private float mLastMotionX;
	private int mActivePointerId = INVALID_POINTER;


	public CustomViewPager(Context context, ViewPagerFragment viewPagerFragment) {
		super(context);
		this.viewPagerFragment = viewPagerFragment;
		setId(App.generateViewId());
		init(context);
	}

	private void init(Context context) {
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		CustomLog.i(TAG, "onCheckedChanged(RadioGroup radioGroup, int checkedId) called");
		int currentPosition;
		int newPosition = ((CustomRadioGroup)radioGroup).getTabNumberById(checkedId);
		// When every page is kept alive (an adapter, the flag set, and an offscreen limit at least
		// the page count), jumps across more than one tab snap without animation. E.g. going from
		// tab 0 to tab 3 gives a difference of 3 and setCurrentItem(3, false), while going from 1
		// to 2 may scroll smoothly.
		if(isDisplayingFragmentsInBetweenAllowed()){
			currentPosition = ((CustomRadioGroup)radioGroup).getPreviousPosition();
			if(Math.abs(newPosition - currentPosition) > 1){
				setCurrentItem(newPosition, false);
			} else{
				setCurrentItem(newPosition, enableSmoothScrolling);
			}
		} else{
			setCurrentItem(newPosition, enableSmoothScrolling);
		}
	}

	@Override
	public void setCurrentItem(final int item, final boolean smoothScroll) {
		Log.i(TAG, "setCurrentItem(int item, boolean smoothScroll) called: item=" + item);
		PagerAdapter adapter = getAdapter();
		// A repeated request for the current position is dropped, so reselecting the shown tab
		// does not restart a scroll. Smooth scrolling happens only if both the flag and the caller
		// ask for it.
		if(adapter instanceof PagerAdapterInterface && ((PagerAdapterInterface)adapter).getCurrentPosition() == item){
			Log.i(TAG, "setCurrentItem(int item, boolean smoothScroll) call guarded");
		} else{			
			super.setCurrentItem(item, enableSmoothScrolling && smoothScroll);
		}
	}

	@Override
	public void setCurrentItem(int item) {
		setCurrentItem(item, false);
	}



	public void enableSmoothScrolling(boolean smoothScrolling) {
		enableSmoothScrolling = smoothScrolling;
	}

	public void enableSwipe(boolean enableSwipe) {
		// The flag is AND-ed, so once swipe is disabled, later calls with true leave it disabled.
		this.enableSwipe &= enableSwipe;
	}

	private boolean isDisplayingFragmentsInBetweenAllowed(){
		return this.getAdapter() != null && allowDisplayingFragmentsInBetween && this.getOffscreenPageLimit() >= this.getAdapter().getCount();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		try {
			MasterFragment currentlyVisibleFragment = viewPagerFragment.getCurrentlyVisibleFragment();
			if(!currentlyVisibleFragment.isSwipeable()){
				return false;
			}
			final int action = event.getAction() & MotionEventCompat.ACTION_MASK;

			// For touchable fragments, ViewPagerHelper.onIntercept decides from the down position,
			// and a false answer leaves the whole gesture to the fragment.
			if(currentlyVisibleFragment instanceof TouchableFragment && !onIntercept(event, (TouchableFragment) currentlyVisibleFragment)){
				return false;
			}

			// On up or cancel the superclass still sees the event so it can end its drag. The
			// tracked pointer is cleared, so moves are ignored until a new down.
			if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
				// Release the drag.
				super.onInterceptTouchEvent(event);
				mActivePointerId = INVALID_POINTER;
			}

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				/*
				 * Remember location of down touch. ACTION_DOWN always refers to pointer index 0.
				 */
				mLastMotionX = event.getX();
				mActivePointerId = MotionEventCompat.getPointerId(event, 0);



				break;

			case MotionEvent.ACTION_MOVE:


				if (mActivePointerId != INVALID_POINTER) {
					final int pointerIndex = MotionEventCompat.findPointerIndex(event, mActivePointerId);
					float x = MotionEventCompat.getX(event, pointerIndex);
					float dx = x - mLastMotionX;
					float xDiff = Math.abs(dx);
					mLastMotionX = x;
					// The current fragment also decides the checks after the switch
					currentlyVisibleFragment = viewPagerFragment.getCurrentFragment();
					// A nested pager that can still move in this direction gets the drag, so inner
					// pages are swiped before outer ones.
					if(currentlyVisibleFragment instanceof ViewPagerFragment && ((ViewPagerFragment)currentlyVisibleFragment).getViewPager().canSwipe(dx)){
						return false;
					} else if (enableSwipe && xDiff > mTouchSlop && canSwipe(dx)) {
						// Super is called so the ViewPager enters its own drag state; its answer
						// is only logged, and true is returned regardless.
						boolean handleEventBySelf = super.onInterceptTouchEvent(event);
						CustomLog.i(TAG, "Wants to handle event by itself: " + event.getAction() + " - " + handleEventBySelf);
						return true;
					}
				}
				break;


			default:
				break;
			}

			// Outside a claimed move, touches go to children when swipe is off, over a drawing
			// fragment, or within 20 px of the left edge, except on up.
			if(!enableSwipe){
				return false;
			} else if(currentlyVisibleFragment instanceof DrawingFragment){
				return false;
			} else if(event.getAction() != MotionEvent.ACTION_UP
					&& event.getX() < 20.0f){
				return false;
			}
		} catch (Exception ex) {
			CustomLog.e(TAG, ex.getMessage(), Thread.currentThread().getStackTrace());
		}

		return super.onInterceptTouchEvent(event);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean touchEvent = false;
		if(enableSwipe) {
			try{
			touchEvent = super.onTouchEvent(event);
			} catch(Exception e){
				CustomLog.e(TAG, e);
			}
		}
		return touchEvent;
	}

	private boolean canSwipe(float dx) {
		final int currentItem = this.getCurrentItem();
		boolean canSwipe = false;
		// Positive dx means the finger moves right, revealing the previous page, which is possible
		// only past item 0. Otherwise the next page is wanted; e.g. with 3 pages, item 2 and dx -5
		// give false.
		if(dx > 0){
			canSwipe =  currentItem > 0;
			CustomLog.i(TAG, this.toString() + "Wants to shift left: " + canSwipe);
		} else {
			canSwipe = currentItem < getAdapter().getCount()-1;
			CustomLog.i(TAG, this.getClass().getSimpleName() + "Wants to shift right: " + canSwipe);
		}
		return canSwipe;
	}


	public void destroy() {
		this.setAdapter(null);
		this.setOnPageChangeListener(null);
		this.viewPagerFragment = null;
	}
}
