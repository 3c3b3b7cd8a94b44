/*
 * Exercises the Offices tab as a user would. The tests switch between the map and list pages,
 * choose a map type, search by text, clear the search, long-press the map and reset the tab, all
 * against one ServerStandIn shared by the class. Each test gets a new OfficesTab, so app data and
 * the static location are cleared before it. Results are judged by marker titles, list rows,
 * toasts, dialogs and the server's request log. One test writes its own app.xml and wipes it
 * afterwards so later tests keep the shipped layout.
 */
package com.zalvovo.app;

import android.app.Dialog;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.fragments.PlacemarkListMapFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.views.SearchViewWrapper;
import com.zalvovo.app.zalvovo_app.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Places are searched and shown on a map and in a list: the Offices tab of the shipped app.xml. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

	/**
	 * Titles of the four places an empty search near the central fix returns, in the marker order
	 * the tests expect.
	 */
	private static final String HUBER = "Praxis Dr. Huber", SCHMIDT = "Praxis Dr. Schmidt",
			SCHWABING = "Gemeinschaftspraxis Schwabing", WAGNER = "Praxis Dr. Wagner";
	private static ServerStandIn server;
	private OfficesTab tab;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ServerStandIn();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void openOffices() throws Exception {
		tab = new OfficesTab(server);
	}

	@Test
	public void mapAndListPagesSwitchFromTheActionBar() throws Exception {
		assertTrue(tab.places instanceof PlacemarkListMapFragment);
		// The map page is current when the tab opens.
		assertSame(tab.map, tab.places.getCurrentFragment());
		tab.select("List");
		assertSame(tab.list, tab.places.getCurrentFragment());
		tab.select("Map");
		assertSame(tab.map, tab.places.getCurrentFragment());
	}

	@Test
	public void mapViewOffersFourTypesAndAppliesTheChoice() throws Exception {
		tab.select("Map view");
		// The choices appear as an AlertDialog list; in the checked order, item 2 is Satellite.
		ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(Arrays.asList("Hybrid", "Standard", "Satellite", "Terrain"), OfficesTab.texts(types, new ArrayList<String>()));
		shadowOf(types).performItemClick(2);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, tab.map.getMap().getMapType());
	}

	@Test
	public void searchWithoutMapPositionWaitsForTheDeviceLocation() throws Exception {
		// No fix exists yet, so the search waits and shows a progress dialog with the
		// detect-location message.
		tab.search("Schwabing");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(OfficesTab.texts(progress.getWindow().getDecorView(), new ArrayList<String>())
				.contains(tab.activity.getString(R.string.msg_detectLocation)));

		// Once the fix arrives, the pending search goes out: its one match fills the map and the
		// list, its icon loads and the progress dialog closes.
		tab.fix(48.137, 11.575);
		assertEquals(Arrays.asList(SCHWABING), tab.markers());
		assertEquals(Arrays.asList(Arrays.asList(SCHWABING, "Leopoldstraße 40, 80802 München", "phone: 089 3456780")), tab.rows());
		ImageView icon = (ImageView) ((ListView) tab.list.getView()).getChildAt(0).findViewById(R.id.icon);
		assertNotNull(icon.getDrawable());
		assertFalse(progress.isShowing());
		// a place has no page of its own: tapping it leaves the list as it is
		shadowOf((ListView) tab.list.getView()).performItemClick(0);
		OfficesTab.settle();
		// The root fragment is still current, so no other screen was pushed.
		assertSame(tab.activity.getRootFragment(), tab.activity.getCurrentFragment());
	}

	@Test
	public void searchLooksAroundTheMapCentre() throws Exception {
		tab.fix(48.137, 11.575);
		// The centre 48.249, 11.651 lies away from the fix at 48.137, 11.575, and the result is
		// the place near the centre, so the search uses the camera position, not the device's.
		tab.map.getMap().moveCamera(new CameraPosition(new LatLng(48.249, 11.651), 13f));
		tab.search("Praxis");
		assertEquals(Arrays.asList("Praxis Garching"), tab.markers());
	}

	@Test
	public void noPlacesShowsTheMessage() throws Exception {
		tab.fix(48.137, 11.575);
		tab.search("Zahnarzt");
		// A search with zero results shows the no-placemarks toast.
		assertEquals(tab.activity.getString(R.string.msg_noPlacemarksFound), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyQueryListsAllPlacesNearThePosition() throws Exception {
		tab.fix(48.137, 11.575);
		tab.search("Schwabing");
		assertEquals(Arrays.asList(SCHWABING), tab.markers());
		// The close button clears the query, which sends an empty search that lists all four
		// places in map and list.
		tab.searchField().findViewById(R.id.search_close_btn).performClick();
		OfficesTab.settle();
		assertEquals(Arrays.asList(HUBER, SCHMIDT, SCHWABING, WAGNER), tab.markers());
		assertEquals(4, tab.rows().size());
	}

	@Test
	public void aSearchWordHoldingAParameterNameStillSendsThePosition() throws Exception {
		tab.fix(48.137, 11.575);
		tab.search("Platz");
		List<String> requests = OfficesTab.requests(server);
		// Platz contains the letters lat, yet the position must still be appended, so the last
		// request holds &lat=.
		assertTrue(requests.toString(), requests.get(requests.size() - 1).contains("&lat="));
	}

	@Test
	public void afterAResetAnEmptySearchListsThePlacesAgain() throws Exception {
		tab.fix(48.137, 11.575);
		assertEquals(4, tab.markers().size());
		int sent = OfficesTab.requests(server).size();
		// reset clears the markers, and the next empty search must reach the server again, not be
		// skipped as a repeat, and must carry no query= parameter.
		tab.places.reset();
		assertEquals(0, tab.markers().size());
		tab.searchField().findViewById(R.id.search_close_btn).performClick();
		OfficesTab.settle();
		assertEquals(Arrays.asList(HUBER, SCHMIDT, SCHWABING, WAGNER), tab.markers());
		List<String> requests = OfficesTab.requests(server);
		assertEquals(sent + 1, requests.size());
		assertFalse(requests.get(sent), requests.get(sent).contains("query="));
	}

	@Test
	public void aNewMainScreenGetsASearchFieldOfItsOwn() throws Exception {
		// Each activity's search field must be built on its own action bar's themed context; the
		// shared SearchViewWrapper must give the second activity a view on its context.
		assertSame(tab.activity.getSupportActionBar().getThemedContext(), tab.searchField().getContext());
		ActionBar next = Robolectric.buildActivity(MainFragmentActivity.class).setup().get().getSupportActionBar();
		assertSame(next.getThemedContext(), SearchViewWrapper.getInstance().getSearchView(next).getContext());
	}

	@Test
	public void aMapOnlyTabKeepsItsTitle() throws Exception {
		// Writes a layout whose second tab is a map-list canvas, loads it and shows that tab; the
		// action bar must keep the canvas title Near you.
		File file = new File(SystemInfo.getLayoutRootUrl(), "app.xml");
		file.getParentFile().mkdirs();
		SyncTest.write(file, "<app><canvas layout=\"tabs\" title=\"Home\"><canvas layout=\"list\" title=\"Start\"/>"
				+ "<canvas type=\"location\" layout=\"mapList\" title=\"Near you\" data=\"/service/offices\"/></canvas></app>");
		try {
			App.getInstance().loadAppProperties();
			MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
			Launcher.settle();
			((ViewPagerFragment) activity.getRootFragment()).setCurrentFragment(1, false);
			Launcher.settle();
			assertEquals("Near you", activity.getSupportActionBar().getTitle());
		} finally {
			// Wiping in finally removes the written app.xml even when an assertion fails, so later
			// tests get the shipped layout.
			AppData.wipe();
		}
	}

	@Test
	public void longPressOnTheMapSearchesAroundThatPoint() throws Exception {
		tab.fix(48.137, 11.575);
		// the user has dragged the map to Starnberg
		tab.map.getMap().moveCamera(new CameraPosition(new LatLng(47.998, 11.342), 13f));
		// The long press searches around the map's centre at 47.998, 11.342 and finds only the
		// place there, not the ones near the fix.
		tab.longPressMap();
		assertEquals(Arrays.asList("Praxis am See"), tab.markers());
	}
}
