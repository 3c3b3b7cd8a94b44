/*
 * Stand-in for Google Maps (com.google.android.gms.maps): the real renderer needs Google Play
 * services on a device, so this stand-in keeps the map's state and draws plain markers.
 */
package com.google.android.gms.maps.model;

/**
 * Where the camera looks: the position in the middle of the map and the zoom level.
 */
public class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
