package com.zalvovo.app.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.zalvovo.app.map.CustomLocation;

/**
 * Map helpers.
 */
public class MapUtils {

	private static final String PROVIDER = "latLng";

	/** How long a location made from a map position stays valid, in ms. */
	private static final long VALID_SPAN = 2 * 60 * 1000;

	/**
	 * Converts a map position into a location with that latitude and longitude, taken now. Note that
	 * a CustomLocation becomes MasterFragment's current location when it is made.
	 * 
	 * @return the location, or null for null
	 */
	public static CustomLocation getLocation(LatLng latLng) {
		if (latLng == null) {
			return null;
		}
		Location location = new Location(PROVIDER);
		location.setLatitude(latLng.latitude);
		location.setLongitude(latLng.longitude);
		location.setTime(System.currentTimeMillis());
		return new CustomLocation(location, VALID_SPAN);
	}
}
