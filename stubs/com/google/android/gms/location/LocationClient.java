/*
 * Stand-in for Google Play services' location client (not served at a version that has it, and it
 * needs the Play services app). It hands requests on to the platform's LocationManager (GPS
 * provider), so fixes set on the device reach the listener.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {

	private final LocationManager locationManager;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final Map<LocationListener, android.location.LocationListener> requests = new HashMap<>();
	private boolean connecting;
	private boolean connected;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	// Like the service, the connection is reported later on the main thread.
	public void connect() {
		if (connecting || connected) {
			return;
		}
		connecting = true;
		new Handler(Looper.getMainLooper()).post(() -> {
			connecting = false;
			connected = true;
			callbacks.onConnected(null);
		});
	}

	public boolean isConnected() {
		return connected;
	}

	public void disconnect() {
		connected = false;
	}

	// A new request for the same listener replaces the earlier one. Like the service, it needs a connection.
	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
		if (!connected) {
			throw new IllegalStateException("the client is not connected yet");
		}
		removeLocationUpdates(listener);
		android.location.LocationListener platformListener = listener::onLocationChanged;
		requests.put(listener, platformListener);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
				request.getSmallestDisplacement(), platformListener, Looper.getMainLooper());
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener platformListener = requests.remove(listener);
		if (platformListener != null) {
			locationManager.removeUpdates(platformListener);
		}
	}
}
