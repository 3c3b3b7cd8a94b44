/*
 * Decides, for a fragment that handles its own touches, whether the pager may take a gesture. The
 * choice is made on the down event from its x position and kept in intercept until up or cancel.
 * Rectangles of visible map controls are collected on the first call and reused afterwards.
 */
package com.zalvovo.app.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.zalvovo.app.App;
import com.zalvovo.app.fragments.MapFragment;
import com.zalvovo.app.fragments.interfaces.TouchableFragment;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.util.ArrayList;

public abstract class ViewPagerHelper extends ViewPager {

	private ArrayList<Rect> rects;
	/**
	 * Null between gestures; it holds the down decision so every later event of the gesture gets
	 * the same answer, including false for gestures not judged on a down.
	 */
	private Boolean intercept = null;
	private int layoutDrawerSpace = 20;
	private int displayWidth = App.getDisplayMetrics().widthPixels;
	private int statusBarHeight = App.getStatusBarHeight();
	private int actionBarHeight = App.getActionBarHeight();
	private static final String TAG = ViewPagerHelper.class.getSimpleName();
	
	public ViewPagerHelper(Context context) {
		super(context);
	}

	public boolean onIntercept(MotionEvent event, TouchableFragment fragment) {
		if (rects == null) {
			rects = new ArrayList<>();
			if(fragment.isMapFragment()){
				// Map controls use consecutive ids starting at 1
				int i = 1;
				View control;
				// The loop stops at the first missing id; hidden controls are skipped but still
				// advance the id.
				while((control = fragment.getView().findViewById(i)) != null){
					i++;
					if(control.getVisibility() == View.VISIBLE){
						Rect outRect = new Rect();
						control.getGlobalVisibleRect(outRect);
						rects.add(outRect);
					}
				}
			}
		}

		final int action = event.getAction() & MotionEventCompat.ACTION_MASK;

		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			if (fragment.isMapFragment())
				((MapFragment)fragment).getMap().getUiSettings().setAllGesturesEnabled(true);
			intercept = null;
			return false;
		} else if(intercept != null){
			return intercept;
		} else if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			float x = event.getX();
			// The bar heights are added so the view-relative y lines up with the controls' global
			// rectangles.
			float y = event.getY()+statusBarHeight+actionBarHeight;
			// Only the outer strips count. E.g. width 1080 and divider 4 give 270 and 810, so x
			// 100 or 900 qualifies and x 500 does not.
			float firstScreen = displayWidth / fragment.getWidthDivider();
			float lastScreen = displayWidth - firstScreen;
			if (x < firstScreen || lastScreen < x) {
				CustomLog.i(TAG, "x: " + x);
				if((fragment.sideActionsEnabled() || fragment.getParentFragment() != null) && (x < layoutDrawerSpace || x > displayWidth - layoutDrawerSpace)){
					return intercept = true;
				}
				for (Rect rect : rects) {
					if (rect.contains((int)x, (int)y)) {
						return intercept = false;
					}
				}
				// The map's own gestures stay off while the pager owns the swipe and are restored
				// on up or cancel.
				if (fragment.isMapFragment())
					((MapFragment)fragment).getMap().getUiSettings().setAllGesturesEnabled(false);
				return intercept = true;
			}
		}
		return intercept = false;
	}
}
