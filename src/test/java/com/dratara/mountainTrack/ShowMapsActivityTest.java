/*
 * Checks the single-route map. It is opened with the intent the main screen starts, reads the
 * route file of the session named in that intent, and draws a red polyline, GPS markers and a
 * camera centred on the route. The map is taken from the SupportMapFragment and inspected through
 * its markers, polylines and camera.
 */
package com.dratara.mountainTrack;

import static com.dratara.mountainTrack.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShowMapsActivityTest {
	private ShowMapsActivity activity;
	private GoogleMap map;

	@Before
	public void install() {
		installedDaysAgo(10);
	}

	private void open(Intent intent) {
		activity = Robolectric.buildActivity(ShowMapsActivity.class, intent).setup().get();
		map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private int markersWithIcon(int resource) {
		int count = 0;
		for (Marker marker : map.getMarkers()) {
			count += marker.getIcon().getResourceId() == resource ? 1 : 0;
		}
		return count;
	}

	@Test
	public void myRouteDrawsTheRecordedFixesAndItsButtonsWork() throws Exception {
		long time = System.currentTimeMillis();
		// Three fixes a minute apart; the polyline is expected to hold four points because the
		// middle fix appears twice.
		GpsTrackerActivity tracker = trackTwoFixes(time);
		tracker.onLocationChanged(fix(46.52, 8.27, 5, time + 120000));
		tracker.findViewById(R.id.btn_showmap).performClick();
		open(shadowOf(tracker).getNextStartedActivity());

		List<LatLng> points = map.getPolylines().get(0).getPoints();
		assertEquals(4, points.size());
		assertEquals(46.51, points.get(1).latitude, 0);
		assertEquals(46.51, points.get(2).latitude, 0);
		assertEquals(8.27, points.get(3).longitude, 0);
		assertEquals(Color.RED, map.getPolylines().get(0).getColor());
		List<Marker> markers = map.getMarkers();
		assertEquals(3, markers.size());
		String firstTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
		assertEquals("(46.5,8.25)", markers.get(0).getTitle());
		// The snippet shows the altitude stored as 1523 written as a float with M, followed by the
		// first fix's time.
		assertEquals("Altitude:1523.0M(" + firstTime + ")", markers.get(0).getSnippet());
		assertEquals(BitmapDescriptorFactory.HUE_BLUE, markers.get(0).getIcon().getHue(), 0);
		assertTrue(markers.get(0).isInfoWindowShown());
		assertEquals(46.52, markers.get(2).getPosition().latitude, 0);
		// The camera target is the middle of the route's extremes: latitude (46.5 + 46.52) / 2 =
		// 46.51 and longitude (8.25 + 8.27) / 2 = 8.26.
		assertEquals(46.51, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(8.26, map.getCameraPosition().target.longitude, 1e-9);

		button(activity, "Terrain").performClick();
		assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());
		// The chosen map type is remembered under MapType by its constant name.
		assertEquals("MAP_TYPE_TERRAIN", prefs().getString("MapType", null));
		map.getOnMapLongClickListener().onMapLongClick(new LatLng(46.6, 8.3));
		assertEquals(1, markersWithIcon(R.drawable.marker));

		button(activity, "Reload more").performClick();
		// Nos is the number of lines to load: Reload more takes it from 10 to 110, Reload all to
		// 99999, and Reload back to 10. Each load adds a polyline, which gives four after the
		// first load and three reloads.
		assertEquals(110, prefs().getInt("Nos", 0));
		button(activity, "Reload all").performClick();
		assertEquals(99999, prefs().getInt("Nos", 0));
		button(activity, "Reload").performClick();
		assertEquals(10, prefs().getInt("Nos", 0));
		assertEquals(4, map.getPolylines().size());

		button(activity, "Screenshot").performClick();
		idle();
		// The screenshot lands in Pictures/Screenshots, named by today's date and a counter
		// starting at 1.
		String name = "screenshot_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_1.png";
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Screenshots/" + name).length() > 0);
	}

	@Test
	public void markerIntervalFollowsStoredValueAndIsChosenForTheNextLoad() throws Exception {
		prefs().edit().putInt("Line_No_For_Marker", 5).commit();
		File route = new File(app().getFilesDir(), "data/abcde_route.txt");
		route.getParentFile().mkdirs();
		writeRoute(route, 101);
		open(new Intent().putExtra("sessionID", "abcdef01"));
		// With interval 5, 101 lines give 20 GPS markers, 101 / 5 rounded down. The next interval
		// stored is 10, and 1001 lines later give 100, which fits the line count divided by ten.
		assertEquals(20, markersWithIcon(R.drawable.icon_gps_small));
		assertEquals(10, prefs().getInt("Line_No_For_Marker", 0));

		writeRoute(route, 1001);
		button(activity, "Reload").performClick();
		assertEquals(100, prefs().getInt("Line_No_For_Marker", 0));
	}

	@Test
	public void withNoRouteYetOrAnEmptyOneTheDefaultViewStays() throws Exception {
		// The map is opened before the route file exists and then reloaded over an empty file: no
		// markers appear, and the camera keeps its default target and 30 degree tilt.
		open(new Intent().putExtra("sessionID", "fedcba98"));
		File route = new File(app().getFilesDir(), "data/fedcb_route.txt");
		route.getParentFile().mkdirs();
		route.createNewFile();
		button(activity, "Reload").performClick();
		assertTrue(map.getMarkers().isEmpty());
		assertEquals(24.9802034, map.getCameraPosition().target.latitude, 0);
		assertEquals(30, map.getCameraPosition().tilt, 0);
	}

	private static void writeRoute(File route, int lines) throws Exception {
		try (FileWriter writer = new FileWriter(route)) {
			for (int i = 0; i < lines; i++) {
				// Each line moves latitude by 0.0001 from 46, with fixed longitude, time and
				// altitude.
				writer.write((46 + i / 10000.0) + "::8.25::2026-12-16 10:00:00::1500\n");
			}
		}
	}
}
