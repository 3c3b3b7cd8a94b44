/*
 * Gives every LocationListener callback an empty body, so a subclass overrides only the callbacks
 * it needs and the others do nothing.
 */
package com.zalvovo.app.map;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * LocationListener with empty bodies; subclasses override what they need.
 */
public class LocationListenerImpl implements LocationListener {

	/**
	 * A location update is ignored here unless a subclass overrides this method.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
