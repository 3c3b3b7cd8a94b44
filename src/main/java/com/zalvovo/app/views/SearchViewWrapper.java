/*
 * Hands out one shared SearchView for the action bar, built per themed context with a search hint
 * and the title bar's font colour on its text field.
 */
package com.zalvovo.app.views;

import android.graphics.Color;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.widget.AutoCompleteTextView;

import com.zalvovo.app.App;
import com.zalvovo.app.initialisation.AppProperties;
import com.zalvovo.app.initialisation.Titlebar;
import com.zalvovo.app.zalvovo_app.R;

public class SearchViewWrapper {
	
	private SearchView searchView;
	
	protected SearchViewWrapper() {
		super();
	}
	
	/**
	 * The holder class is initialised on the first call, so the JVM creates the single instance
	 * lazily and once.
	 */
	public static SearchViewWrapper getInstance(){
		return InstanceHolder.instance;
	}
	
	public SearchView getSearchView(ActionBar actionBar) {
		// The view is built with the action bar's themed context and reused while the same action
		// bar asks, so a new activity gets its own view.
		if(searchView == null || searchView.getContext() != actionBar.getThemedContext()){
			searchView = new SearchView(actionBar.getThemedContext());
			searchView.setIconifiedByDefault(false);
			searchView.setQueryHint(App.getStringResource(R.string.lbl_doctorsOfficesSearch));
			AutoCompleteTextView searchText = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
			// Query text takes the configured title bar font colour, or black when none is set;
			// the hint stays dark grey.
			int color = Color.BLACK;
			Titlebar titlebar = AppProperties.titlebar;
			if(titlebar != null){
				color = titlebar.getFontColor();
			}
			searchText.setTextColor(color);
			searchText.setHintTextColor(Color.DKGRAY);
		}
		return searchView;
	}

	private static final class InstanceHolder {
		static final SearchViewWrapper instance = new SearchViewWrapper();
	}
}
