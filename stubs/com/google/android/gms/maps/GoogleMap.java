/*
 * Stand-in for Google Maps (a renderer, and not served at a version that has this API): it keeps
 * what the app draws and sets, so that it can be read back.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_TERRAIN = 3;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	public interface CancelableCallback {
	}

	private final View view;
	private final List<Marker> markers = new ArrayList<>();
	private final List<PolylineOptions> polylines = new ArrayList<>();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private int mapType = MAP_TYPE_NORMAL;
	private OnMapClickListener onMapClickListener;
	private OnMapLongClickListener onMapLongClickListener;

	GoogleMap(View view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void addPolyline(PolylineOptions options) {
		polylines.add(options);
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.move.apply(cameraPosition);
	}

	// The stand-in does not animate: the camera is where the animation would end.
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		onMapLongClickListener = listener;
	}

	// Draws the map view into a bitmap and hands it on later on the main thread.
	public void snapshot(SnapshotReadyCallback callback) {
		view.post(() -> {
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()),
					Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			callback.onSnapshotReady(bitmap);
		});
	}

	// What a tap and a long press on the map reach, and what was drawn.
	public OnMapClickListener getOnMapClickListener() {
		return onMapClickListener;
	}

	public OnMapLongClickListener getOnMapLongClickListener() {
		return onMapLongClickListener;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public List<PolylineOptions> getPolylines() {
		return polylines;
	}
}
