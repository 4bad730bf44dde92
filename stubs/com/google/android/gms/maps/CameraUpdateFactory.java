/*
 * Stand-in for Google Maps (a renderer, and not served at a version that has this API): it keeps
 * what the app draws and sets, so that it can be read back.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	public static CameraUpdate zoomIn() {
		return new CameraUpdate(c -> new CameraPosition(c.target, c.zoom + 1, c.tilt, c.bearing));
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(c -> new CameraPosition(c.target, zoom, c.tilt, c.bearing));
	}

	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(c -> new CameraPosition(latLng, c.zoom, c.tilt, c.bearing));
	}

	public static CameraUpdate newCameraPosition(CameraPosition position) {
		return new CameraUpdate(c -> position);
	}

	// The stand-in fits bounds by centring on them; it keeps the zoom.
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return newLatLng(bounds.getCenter());
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
		return newLatLng(bounds.getCenter());
	}
}
