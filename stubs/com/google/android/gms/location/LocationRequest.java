/*
 * Stand-in for Google Play services' location API (not served at a version that has it): the
 * values LocationClient hands on to the platform's LocationManager.
 */
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private long interval;
	private float smallestDisplacement;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	// The platform's GPS request has no fastest interval or priority, so these are not kept.
	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}

	public long getInterval() {
		return interval;
	}

	public float getSmallestDisplacement() {
		return smallestDisplacement;
	}
}
