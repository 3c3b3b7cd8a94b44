/*
 * Opens the Offices tab for the place tests and wraps the steps they repeat. The constructor wipes
 * app data, clears the static location and grants both location permissions. It then starts the
 * main screen, clicks the fourth tab button and keeps the map and list pages of the tab's pager.
 * Helpers simulate a GPS fix, pick options-menu items, submit searches and long-press the map.
 * They read back markers, list rows and the offices requests from the server's log file. Each UI
 * action ends with settle, which runs Launcher.settle twice.
 */
package com.zalvovo.app;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.fragments.ListFragment;
import com.zalvovo.app.fragments.MapFragment;
import com.zalvovo.app.fragments.MapListViewPagerFragment;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the app started and its Offices tab (the shipped app.xml's location canvas) opened. */
final class OfficesTab {

	final MainFragmentActivity activity;
	/**
	 * Set once in the constructor; map is page 0 and list is page 1 of places.
	 */
	final MapListViewPagerFragment places;
	final MapFragment map;
	final ListFragment list;

	OfficesTab(ServerStandIn server) throws Exception {
		AppData.wipe();
		// static: a fix from an earlier test would be the device's position
		MasterFragment.setMyCurrentLocation(null);
		server.use();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		Launcher.settle();
		ViewPagerFragment tabs = (ViewPagerFragment) activity.getRootFragment();
		// Child 1 of the pager fragment's root view is taken as the tab bar, and its child 3, the
		// fourth tab, is Offices in the shipped layout.
		ViewGroup tabbar = (ViewGroup) ((ViewGroup) tabs.getView()).getChildAt(1);
		tabbar.getChildAt(3).performClick();
		Launcher.settle();
		places = (MapListViewPagerFragment) tabs.getCurrentFragment();
		map = (MapFragment) places.getFragments().get(0);
		list = (ListFragment) places.getFragments().get(1);
	}

	/** The device reports a position. */
	void fix(double latitude, double longitude) throws Exception {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		settle();
	}

	/** Long enough for a request and the parsing behind it. */
	static void settle() throws Exception {
		Launcher.settle();
		Launcher.settle();
	}

	/**
	 * Matches on the title's string form and throws AssertionError when no item fits, so a missing
	 * item fails the test with its title.
	 */
	MenuItem menuItem(String title) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	void select(String title) throws Exception {
		// Goes through the activity as a tap on the options panel would, then settles once.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(title));
		Launcher.settle();
	}

	SearchView searchField() {
		// The search field is the action view of the menu item titled SearchView.
		return (SearchView) menuItem("SearchView").getActionView();
	}

	/** Types the text into the search field and submits it. */
	void search(String text) throws Exception {
		// Passing true submits the query, and settle gives the request and its parsing time to
		// finish.
		searchField().setQuery(text, true);
		settle();
	}

	/** A long press on the screen, in the middle of the map. */
	void longPressMap() throws Exception {
		View mapView = map.getView();
		int[] at = new int[2];
		mapView.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		// Window position plus half the width and height gives the map's centre in window
		// coordinates; only a down event is sent, and two seconds of main-looper time let the
		// long-press fire.
		activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
				at[0] + mapView.getWidth() / 2f, at[1] + mapView.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		settle();
	}

	List<String> markers() throws Exception {
		// markerTitles is read by reflection from the GoogleMap object and copied into a new list,
		// so later map changes don't alter the returned list.
		Field titles = GoogleMap.class.getDeclaredField("markerTitles");
		titles.setAccessible(true);
		return new ArrayList<String>((List<String>) titles.get(map.getMap()));
	}

	/** The texts of each row of the list page. */
	List<List<String>> rows() {
		// Only the ListView's child views are read, so only rows it has laid out appear.
		ListView listView = (ListView) list.getView();
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int i = 0; i < listView.getChildCount(); i++) {
			rows.add(texts(listView.getChildAt(i), new ArrayList<String>()));
		}
		return rows;
	}

	/**
	 * Adds the texts of non-empty TextViews depth-first to the given list and returns that same
	 * list.
	 */
	static List<String> texts(View view, List<String> texts) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
		return texts;
	}

	/** The offices feed requests the server has answered so far. */
	static List<String> requests(ServerStandIn server) throws Exception {
		List<String> requests = new ArrayList<String>();
		// Each answered request is a line in target/server-<port>.log of the form GET <path> ->
		// ...; substring(4) drops "GET ", so "GET /service/offices?lng=1 -> x" yields
		// "/service/offices?lng=1".
		for (String line : Files.readAllLines(new File("target/server-" + server.port + ".log").toPath())) {
			if (line.startsWith("GET /service/offices?")) {
				requests.add(line.substring(4, line.indexOf(" -> ")));
			}
		}
		return requests;
	}
}
