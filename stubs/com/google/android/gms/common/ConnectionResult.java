/*
 * Stand-in for Google Play services (not served at a version that has this API, and it needs the
 * Play services app): only what MountainTrack uses.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
