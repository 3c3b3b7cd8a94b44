package com.zalvovo.app.views.navigation;

import android.content.Context;
import android.view.View;
import android.widget.RadioGroup;

/**
 * Tab bar: a horizontal radio group of tab buttons that remembers the tab selected before the
 * current change.
 */
public class CustomRadioGroup extends RadioGroup {

	private int previousPosition = 0;
	private OnCheckedChangeListener onCheckedChangeListener;

	public CustomRadioGroup(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		// The own listener runs on every change and calls the registered one first, so the old
		// position is still there while that one runs.
		super.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (onCheckedChangeListener != null) {
					onCheckedChangeListener.onCheckedChanged(group, checkedId);
				}
				int position = getTabNumberById(checkedId);
				if (position >= 0) {
					previousPosition = position;
				}
			}
		});
	}

	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.onCheckedChangeListener = listener;
	}

	/**
	 * @return the index of the tab with the given id, -1 if there is none
	 */
	public int getTabNumberById(int checkedId) {
		View view = findViewById(checkedId);
		return view != null ? indexOfChild(view) : -1;
	}

	/**
	 * @return the tab that was selected before the current change
	 */
	public int getPreviousPosition() {
		return previousPosition;
	}
}
