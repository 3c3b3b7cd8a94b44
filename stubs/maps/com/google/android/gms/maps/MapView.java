/*
 * Stand-in for Google Maps (com.google.android.gms.maps): the real renderer needs Google Play
 * services on a device, so this stand-in keeps the map's state and draws plain markers.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A plain view that draws its GoogleMap: a background in the colour of the map type and a dot
 * with a title for every marker, placed around the camera target (equirectangular, 256 px per
 * 360 degrees at zoom 0). Dragging moves the camera; a long press reports the pressed position.
 */
public class MapView extends View {

	private final GoogleMap map;
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector gestureDetector;
	private final float density;
	private boolean loaded = false;

	public MapView(Context context) {
		super(context);
		map = new GoogleMap(this);
		density = context.getResources().getDisplayMetrics().density;
		markerPaint.setColor(Color.rgb(0xC0, 0x39, 0x2B));
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(12 * density);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				CameraPosition camera = map.getCameraPosition();
				if (camera == null || !map.getUiSettings().isScrollGesturesEnabled()) {
					return false;
				}
				LatLng target = camera.target;
				float scale = scale(camera.zoom);
				double latitude = target.latitude - distanceY / scale * Math.cos(Math.toRadians(target.latitude));
				double longitude = target.longitude + distanceX / scale;
				map.moveCamera(new CameraPosition(new LatLng(latitude, longitude), camera.zoom));
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				LatLng point = fromScreen(e.getX(), e.getY());
				if (point != null && map.onMapLongClickListener != null) {
					map.onMapLongClickListener.onMapLongClick(point);
				}
			}
		});
	}

	/**
	 * The deprecated synchronous getter of the real API: the map is there as soon as the view is.
	 */
	public GoogleMap getMap() {
		return map;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(backgroundColor(map.getMapType()));
		CameraPosition camera = map.getCameraPosition();
		if (camera != null) {
			float radius = 6 * density;
			for (int i = 0; i < map.markerPositions.size(); i++) {
				LatLng position = map.markerPositions.get(i);
				float x = getWidth() / 2f + (float) (position.longitude - camera.target.longitude) * scale(camera.zoom);
				float y = getHeight() / 2f - (float) ((position.latitude - camera.target.latitude) / Math.cos(Math.toRadians(camera.target.latitude))) * scale(camera.zoom);
				canvas.drawCircle(x, y, radius, markerPaint);
				String title = map.markerTitles.get(i);
				if (title != null) {
					canvas.drawText(title, x + radius * 1.5f, y + radius / 2, textPaint);
				}
			}
		}
		if (!loaded) {
			loaded = true;
			// Posted, so the callback does not run inside the drawing pass.
			post(new Runnable() {
				@Override
				public void run() {
					if (map.onMapLoadedCallback != null) {
						map.onMapLoadedCallback.onMapLoaded();
					}
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * @return the position under the given view coordinates, or null without a camera
	 */
	private LatLng fromScreen(float x, float y) {
		CameraPosition camera = map.getCameraPosition();
		if (camera == null) {
			return null;
		}
		float scale = scale(camera.zoom);
		double longitude = camera.target.longitude + (x - getWidth() / 2f) / scale;
		double latitude = camera.target.latitude - (y - getHeight() / 2f) / scale * Math.cos(Math.toRadians(camera.target.latitude));
		return new LatLng(latitude, longitude);
	}

	/**
	 * Pixels per degree of longitude at the given zoom.
	 */
	private float scale(float zoom) {
		return 256f * (float) Math.pow(2, zoom) / 360f * density;
	}

	private static int backgroundColor(int mapType) {
		switch (mapType) {
		case GoogleMap.MAP_TYPE_SATELLITE:
			return Color.rgb(0x3B, 0x4A, 0x3A);
		case GoogleMap.MAP_TYPE_TERRAIN:
			return Color.rgb(0xD8, 0xE3, 0xC6);
		case GoogleMap.MAP_TYPE_HYBRID:
			return Color.rgb(0x5A, 0x6A, 0x58);
		default:
			return Color.rgb(0xF2, 0xEF, 0xE9);
		}
	}
}
