package com.zalvovo.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.zalvovo.app.fragments.interfaces.TouchableFragment;
import com.zalvovo.app.initialisation.kml.Placemark;
import com.zalvovo.app.listener.OnDrawInitialState;
import com.zalvovo.app.map.CustomLocation;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Map;

import java.util.ArrayList;

/**
 * Shows a map with a marker for every placemark. On the map page of a
 * {@link MapListViewPagerFragment}, a long press searches around the pressed point.
 */
public class MapFragment extends FullscreenFragment implements TouchableFragment {

	private static final float ZOOM = 13f;

	private MapView mapView;
	private ArrayList<Placemark> placemarks = new ArrayList<Placemark>();
	private boolean initialState = true;
	private OnDrawInitialState onDrawInitialState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AbstractFrame frame = getAbstractFrame();
		if (frame instanceof Map) {
			setFullscreenEnabled(((Map) frame).fullscreenEnabled);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new MapView(getActivity());
		GoogleMap map = mapView.getMap();
		map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng point) {
				Fragment parent = getParentFragment();
				if (parent instanceof MapListViewPagerFragment) {
					((MapListViewPagerFragment) parent).onMapLongClick(point);
				}
			}
		});
		// The map is in its initial state once it has been drawn for the first time.
		map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				if (onDrawInitialState != null) {
					onDrawInitialState.onDrawInitialState();
				}
			}
		});
		// The camera starts at the last known location, if there is one.
		CustomLocation location = getCurrentLocation();
		if (location != null) {
			map.moveCamera(new CameraPosition(new LatLng(location.getLatitude(), location.getLongitude()), ZOOM));
		}
		drawPlacemarks(placemarks);
		return mapView;
	}

	@Override
	public void onDestroyView() {
		mapView = null;
		super.onDestroyView();
	}

	@Override
	public GoogleMap getMap() {
		return mapView != null ? mapView.getMap() : null;
	}

	/**
	 * Draws a marker for every placemark with a position, in place of the earlier ones, and
	 * centres the camera on them. An empty list clears the map. Without a view the placemarks are
	 * drawn when the view is created.
	 */
	public void drawPlacemarks(ArrayList<Placemark> placemarks) {
		this.placemarks = placemarks;
		GoogleMap map = getMap();
		if (map == null) {
			return;
		}
		map.clear();
		double latitude = 0;
		double longitude = 0;
		int count = 0;
		for (Placemark placemark : placemarks) {
			if (placemark.position != null) {
				map.addMarker(placemark.position, placemark.getTitle());
				latitude += placemark.position.latitude;
				longitude += placemark.position.longitude;
				count++;
			}
		}
		if (count > 0) {
			CameraPosition camera = map.getCameraPosition();
			map.moveCamera(new CameraPosition(new LatLng(latitude / count, longitude / count), camera != null ? camera.zoom : ZOOM));
		}
	}

	/**
	 * @param initialState
	 *            whether the placemarks shown are those of the initial search (no query)
	 */
	public void setInitialState(boolean initialState) {
		this.initialState = initialState;
	}

	public boolean getInitialState() {
		return initialState;
	}

	public boolean isOnDrawInitialStateSet() {
		return onDrawInitialState != null;
	}

	public void setOnDrawInitialState(OnDrawInitialState onDrawInitialState) {
		this.onDrawInitialState = onDrawInitialState;
	}

	@Override
	public boolean isMapFragment() {
		return true;
	}

	/**
	 * The pager may take drags that start in the outer quarters of the display.
	 */
	@Override
	public int getWidthDivider() {
		return 4;
	}
}
