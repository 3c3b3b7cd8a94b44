/*
 * Stand-in for Google Maps (com.google.android.gms.maps): the real renderer needs Google Play
 * services on a device, so this stand-in keeps the map's state and draws plain markers.
 */
package com.google.android.gms.maps;

/**
 * The map's gesture switches. The stand-in has one gesture: dragging moves the map.
 */
public class UiSettings {

	private boolean scrollGesturesEnabled = true;

	public void setAllGesturesEnabled(boolean enabled) {
		this.scrollGesturesEnabled = enabled;
	}

	public boolean isScrollGesturesEnabled() {
		return scrollGesturesEnabled;
	}
}
