/*
 * Checks the rules behind the place search: how a query and a position become the offices request,
 * when a repeated search is skipped, and how Kml turns a KML document into placemarks. One
 * ServerStandIn serves the whole class. Each request test builds a fresh OfficesTab on it and
 * reads the server's request log.
 */
package com.zalvovo.app;


import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.zalvovo.app.initialisation.PropertyParser;
import com.zalvovo.app.initialisation.kml.Kml;
import com.zalvovo.app.initialisation.kml.Placemark;
import com.zalvovo.app.utils.StreamUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the place search rests on: request parameters, the repeat-query shortcut, KML parsing. */
@RunWith(RobolectricTestRunner.class)
public class PlaceRulesTest {

	/**
	 * Shared by all tests, so the second test compares request counts against a baseline instead
	 * of absolute numbers.
	 */
	private static ServerStandIn server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ServerStandIn();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void queryIsEncodedPositionAddedAndOwnParametersPassThrough() throws Exception {
		OfficesTab tab = new OfficesTab(server);
		tab.fix(48.137, 11.575);
		// A fix alone sends a search without query, with lng before lat and a maxDistance of 5.
		assertEquals("/service/offices?lng=11.575&lat=48.137&maxDistance=5", last(OfficesTab.requests(server)));

		// The space becomes + and the dot stays, as in Dr.+Huber; the position is matched only by
		// its leading digits.
		tab.search("Dr. Huber");
		assertEquals(Arrays.asList("Praxis Dr. Huber"), tab.markers());
		assertTrue(last(OfficesTab.requests(server)), last(OfficesTab.requests(server)).matches(
				"/service/offices\\?query=Dr\\.\\+Huber&lng=11\\.5\\d*&lat=48\\.1\\d*&maxDistance=5"));

		// a query that carries URL parameters goes out as it is, and its maxDistance wins
		tab.search("See&maxDistance=50");
		assertEquals(Arrays.asList("Praxis am See"), tab.markers());
		// The user's text comes first, so lng and lat follow the user's own parameters and no
		// maxDistance of 5 is added.
		assertTrue(last(OfficesTab.requests(server)).matches("/service/offices\\?query=See&maxDistance=50&lng=[\\d.]+&lat=[\\d.]+"));
	}

	@Test
	public void sameQueryNearTheSameSpotIsNotSentAgain() throws Exception {
		OfficesTab tab = new OfficesTab(server);
		tab.fix(48.137, 11.575);
		// Baseline count, since earlier tests on the shared server already logged requests.
		int before = OfficesTab.requests(server).size();
		tab.search("Huber");
		// The second identical search at the same centre adds no request.
		tab.search("Huber");
		assertEquals(before + 1, OfficesTab.requests(server).size());

		// a long press on the same spot is sent all the same
		tab.longPressMap();
		assertEquals(before + 2, OfficesTab.requests(server).size());

		// 0.2 degrees away it is a new search
		tab.map.getMap().moveCamera(new CameraPosition(new LatLng(48.3374, 11.5755), 13f));
		tab.search("Huber");
		assertEquals(before + 3, OfficesTab.requests(server).size());
	}

	@Test
	public void kmlPlacemarksGiveTitleIconPositionAndDataLines() {
		// One placemark sits in a Folder and one directly in the Document, and both are found.
		// Coordinates are longitude,latitude,altitude with spaces around them, so A gets latitude
		// 48.1 and longitude 11.5, while B's text coordinates leave its position null.
		Kml kml = new Kml(PropertyParser.readStream(StreamUtils.convertStringToStream(
				"<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Folder><Placemark><name>Praxis A</name>"
						+ "<Icon>http://127.0.0.1/a.png</Icon><address tag=\"false\">Weg 1</address><phone>089 1</phone>"
						+ "<Point><coordinates> 11.5,48.1,0 </coordinates></Point></Placemark></Folder>"
						+ "<Placemark><name>Praxis B</name><Point><coordinates>east</coordinates></Point></Placemark></Document></kml>")));
		assertEquals(2, kml.placemarks.size());
		Placemark a = kml.placemarks.get(0);
		assertEquals("Praxis A", a.getTitle());
		assertEquals("http://127.0.0.1/a.png", a.icon);
		// The address, marked tag false, appears as bare text, while the phone comes with the
		// label phone:.
		assertEquals(Arrays.asList("Weg 1", "phone: 089 1"), a.data);
		assertEquals(48.1, a.position.latitude, 1e-9);
		assertEquals(11.5, a.position.longitude, 1e-9);
		assertNull(kml.placemarks.get(1).position);

		// text that is no XML gives no places
		assertTrue(new Kml(PropertyParser.readStream(StreamUtils.convertStringToStream("Service unavailable"))).placemarks.isEmpty());
	}

	/**
	 * Throws on an empty list, so a test fails if no request was logged.
	 */
	private static String last(List<String> requests) {
		return requests.get(requests.size() - 1);
	}
}
