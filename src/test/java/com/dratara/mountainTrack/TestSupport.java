package com.dratara.mountainTrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** What the tests share: an install as the package manager would record it, fixes, waits, the stub server. */
class TestSupport {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	// A first install this many days ago, as a fresh install records it; external storage mounted.
	static void installedDaysAgo(int days) {
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
				.firstInstallTime = System.currentTimeMillis() - days * 86400000L;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences(LocationUtils.SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	static Location fix(double latitude, double longitude, float accuracy, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setAltitude(1523.7);
		location.setTime(time);
		return location;
	}

	// Opens the main screen, starts tracking and records two fixes, the first at this time.
	static GpsTrackerActivity trackTwoFixes(long time) {
		GpsTrackerActivity tracker = Robolectric.setupActivity(GpsTrackerActivity.class);
		idle();
		tracker.findViewById(R.id.startTrackingButton).performClick();
		tracker.onLocationChanged(fix(46.5, 8.25, 5, time));
		tracker.onLocationChanged(fix(46.51, 8.25, 5, time + 60000));
		return tracker;
	}

	// The button that shows this label, as a person finds it on the screen.
	static View button(Activity activity, String label) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Runs the main looper until the condition holds, for at most 20 seconds.
	static boolean await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	// Starts the stand-in tracker server (stubs/) in a JVM of its own; it stops when its input closes.
	static Process startTrackerServer() throws Exception {
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				"target/classes", "tracker.TrackerServer", "target/stub-server")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		if (!"ready".equals(line)) {
			server.destroy();
			throw new IllegalStateException("tracker server did not start");
		}
		return server;
	}
}
