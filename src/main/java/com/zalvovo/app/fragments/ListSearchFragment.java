/*
 * Filters a list page by a search field above it: every edit stores the typed text in query and
 * refills the list, and getItems keeps only children whose resolved title contains that text,
 * ignoring case. Because the field is filled from query, the search carries over when the view is
 * built again.
 */
package com.zalvovo.app.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalvovo.app.App;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A list with a search field above it: only rows whose title contains the typed text are shown.
 */
public class ListSearchFragment extends ListFragment {

	private String query = "";

	@Override
	protected View createView(AbsListView listView) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);

		EditText searchField = new EditText(getActivity());
		searchField.setSingleLine(true);
		searchField.setHint(App.getStringResource("lbl_search"));
		// The text is set before the watcher is added, so restoring it does not trigger a refill.
		searchField.setText(query);
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				query = s.toString();
				// fill does nothing once the adapter is gone, for example after the view was
				// destroyed.
				fill();
			}
		});

		layout.addView(searchField, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// A height of 0 with weight 1 gives the list all the space below the field.
		layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		return layout;
	}

	/**
	 * The children whose shown title contains the text, ignoring case; all of them for an empty
	 * text.
	 */
	@Override
	protected List<AbstractFrame> getItems() {
		List<AbstractFrame> items = super.getItems();
		if (query.trim().isEmpty()) {
			return items;
		}
		// For example, " Map " becomes "map" and matches the title "Site Map"; text of only spaces
		// shows every row.
		String text = query.trim().toLowerCase(Locale.getDefault());
		List<AbstractFrame> result = new ArrayList<AbstractFrame>();
		for (AbstractFrame item : items) {
			String title = App.getStringResource(item.getTitle());
			// A title that resolves to null never matches.
			if (title != null && title.toLowerCase(Locale.getDefault()).contains(text)) {
				result.add(item);
			}
		}
		return result;
	}
}
