/*
 * Stand-in for Google Play services (not served at a version that has this API, and it needs the
 * Play services app): the stand-in services are always there.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
