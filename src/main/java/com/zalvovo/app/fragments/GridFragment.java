package com.zalvovo.app.fragments;

import android.widget.AbsListView;
import android.widget.GridView;

import com.zalvovo.app.App;

/**
 * Shows the children of its frame in a grid, as many columns as fit.
 */
public class GridFragment extends ListFragment {

	@Override
	protected AbsListView createListView() {
		GridView gridView = new GridView(getActivity());
		gridView.setNumColumns(GridView.AUTO_FIT);
		gridView.setColumnWidth(App.densitised(150));
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		return gridView;
	}
}
