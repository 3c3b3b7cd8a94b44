/*
 * Stand-in for Google Maps (com.google.android.gms.maps): the real renderer needs Google Play
 * services on a device, so this stand-in keeps the map's state and draws plain markers.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one map: type, camera, markers and listeners. It is created by its MapView, which
 * draws it.
 */
public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	/**
	 * Called once the map has been drawn for the first time.
	 */
	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	private int mapType = MAP_TYPE_NORMAL;
	/**
	 * Null until the camera is moved somewhere: the stand-in has no position of its own.
	 */
	private CameraPosition cameraPosition;
	final List<LatLng> markerPositions = new ArrayList<LatLng>();
	final List<String> markerTitles = new ArrayList<String>();
	OnMapLongClickListener onMapLongClickListener;
	OnMapLoadedCallback onMapLoadedCallback;

	GoogleMap(MapView view) {
		this.view = view;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
		view.invalidate();
	}

	public int getMapType() {
		return mapType;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * The stand-in draws no location dot.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	/**
	 * @return the camera, or null while it has not been moved anywhere
	 */
	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void moveCamera(CameraPosition cameraPosition) {
		this.cameraPosition = cameraPosition;
		view.invalidate();
	}

	/**
	 * Adds a marker drawn as a dot with its title.
	 */
	public void addMarker(LatLng position, String title) {
		markerPositions.add(position);
		markerTitles.add(title);
		view.invalidate();
	}

	/**
	 * Removes all markers.
	 */
	public void clear() {
		markerPositions.clear();
		markerTitles.clear();
		view.invalidate();
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		this.onMapLongClickListener = listener;
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		this.onMapLoadedCallback = callback;
	}
}
