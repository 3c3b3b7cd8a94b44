/*
 * Stand-in for Google Maps (com.google.android.gms.maps): the real renderer needs Google Play
 * services on a device, so this stand-in keeps the map's state and draws plain markers.
 */
package com.google.android.gms.maps.model;

/**
 * A geographic position in degrees.
 */
public class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
