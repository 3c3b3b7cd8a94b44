/*
 * Before the base menu preparation runs, adds a menu item whose action view is a new SearchView
 * built from the action bar's themed context.
 */
package com.zalvovo.app.fragments;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

public class PlacemarkListMapFragment extends MapListViewPagerFragment {

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        ActionBar actionBar = activity.getSupportActionBar();
        SearchView searchView = new SearchView(actionBar.getThemedContext());

        MenuItem menuItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "SearchView");

        MenuItemCompat.setActionView(menuItem, searchView);

        super.onPrepareOptionsMenu(menu);
    }
}
