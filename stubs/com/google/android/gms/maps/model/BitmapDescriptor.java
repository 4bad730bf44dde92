/*
 * Stand-in for Google Maps (a renderer, and not served at a version that has this API): it keeps
 * what the app draws and sets, so that it can be read back.
 */
package com.google.android.gms.maps.model;

// A marker icon: a drawable resource, or the default marker in a hue.
public final class BitmapDescriptor {
	private final int resourceId;
	private final float hue;

	BitmapDescriptor(int resourceId, float hue) {
		this.resourceId = resourceId;
		this.hue = hue;
	}

	public int getResourceId() {
		return resourceId;
	}

	public float getHue() {
		return hue;
	}
}
