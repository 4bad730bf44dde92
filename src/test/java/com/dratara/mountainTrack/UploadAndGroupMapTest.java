/*
 * Runs the upload and the group map against the tracker server that TestSupport starts in its own
 * JVM, once for the whole class. The upload test fires the alarm scheduled by starting tracking,
 * runs PollingService with the intent it started, and waits with await until the server's answers,
 * handled on the main looper, have deleted records. The server is then queried with post, the same
 * way the group map queries it. The group map test seeds two phones through the upload URL and
 * checks the markers the map draws from the answer.
 */
package com.dratara.mountainTrack;

import static com.dratara.mountainTrack.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The upload and the group map, against the stand-in tracker server from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class UploadAndGroupMapTest {
	/**
	 * Shared by all tests of the class, so data posted in one test stays on the server for the
	 * others; distinct event ids keep them apart.
	 */
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = startTrackerServer();
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void install() {
		installedDaysAgo(10);
	}

	// What the server answers for an event, asked as the group map asks.
	private static String post(String url, String form) throws Exception {
		// A plain POST with a form body; setDoOutput makes the connection send it.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String group(String eventID) throws Exception {
		// The group endpoint takes only the event id and answers with the latest position of each
		// phone.
		return post("http://tracker.example/track_group_json.php", "eventID=" + eventID);
	}

	private static File[] children() {
		return new File(app().getFilesDir(), "data/child").listFiles();
	}

	@Test
	public void alarmUploadsRecordedFixesBacksThemUpAndDeletesThem() throws Exception {
		prefs().edit().putString("eventID", "upload-test").commit();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		trackTwoFixes(System.currentTimeMillis());
		Files.write(new File(app().getFilesDir(), "data/child/refused.1").toPath(),
				"north::8.25::Anna::s::0.0::0.0::d::gps::5.0::1::hiking::upload-test::0.0".getBytes());
		// Firing the alarm starts the service intent, and the test builds the service from that
		// intent so it runs as the alarm would start it.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Intent started = shadowOf(app()).getNextStartedService();
		ServiceController<PollingService> service = Robolectric.buildService(PollingService.class, started).create();
		service.startCommand(0, 1);
		Thread.sleep(1000);
		System.gc(); // the answers wait on the main looper, and so must their handlers
		// each record is deleted once the server has taken it; the one it refuses stays
		assertTrue(await(() -> children().length == 1));
		assertEquals("refused.1", children()[0].getName());
		String user = prefs().getString("androidUser", null);
		assertTrue(await(() -> {
			try {
				// The server keeps the latest fix per phone, so the second fix at 46.51 is
				// expected, with the stored user as the phone.
				return group("upload-test").contains("\"lat\":\"46.51\",\"lng\":\"8.25\",\"phone\":\"" + user + "\"");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}));
		Notification notification = shadowOf((NotificationManager) app().getSystemService(
				Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		// Starting tracking posted the started notification first.
		assertEquals("Tracking started", notification.extras.getString(Notification.EXTRA_TITLE));
		String backup = new String(Files.readAllBytes(
				new File(Environment.getExternalStorageDirectory(), "mountain.txt").toPath()));
		// Each uploaded record is also appended to mountain.txt on external storage, one per line.
		assertTrue(backup.contains("\n46.51::8.25::" + user + "::"));

		// the live upload keeps the distance that it is handed
		service.get().run(new Intent().putExtra("distance", "3218"));
		// The extra arrives as the string 3218 and is expected to be parsed into the int field
		// distance, which the test reads by reflection.
		assertEquals(3218, (int) ReflectionHelpers.getField(service.get(), "distance"));
	}

	@Test
	public void withoutNetworkTheUploadWaitsAndSaysSo() {
		trackTwoFixes(System.currentTimeMillis());
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		Robolectric.buildService(PollingService.class).create().startCommand(0, 1);
		assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
		assertEquals(2, children().length);
	}

	@Test
	public void groupMapShowsTheLatestPositionOfEachPhoneOfTheEvent() throws Exception {
		prefs().edit().putString("eventID", "summit").commit();
		String date = URLEncoder.encode("2026-12-16 10:00:00", "UTF-8");
		// Two phones are seeded for event summit through the same URL the upload uses.
		post(LocationUtils.defaultUploadWebsite, "eventID=summit&phonenumber=Anna&latitude=46.5&longitude=8.2"
				+ "&extrainfo=1500&date=" + URLEncoder.encode(date, "UTF-8"));
		post(LocationUtils.defaultUploadWebsite, "eventID=summit&phonenumber=Ben&latitude=46.7&longitude=8.4"
				+ "&extrainfo=2100&date=" + URLEncoder.encode(date, "UTF-8"));

		GpsTrackerActivity tracker = Robolectric.setupActivity(GpsTrackerActivity.class);
		idle();
		tracker.findViewById(R.id.btn_showgroup).performClick();
		ShowGroupMapsActivity activity = Robolectric.buildActivity(ShowGroupMapsActivity.class,
				shadowOf(tracker).getNextStartedActivity()).setup().get();
		Thread.sleep(1000);
		System.gc(); // as for the upload: the answer's handler must still be there
		GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();
		// Markers appear only once the answer has been handled, hence the wait.
		assertTrue(await(() -> map.getMarkers().size() == 2));

		Marker anna = map.getMarkers().get(0);
		assertEquals("Anna(2026-12-16 10:00:00)", anna.getTitle());
		// The title is the phone and time, and the snippet is altitude and position; the camera
		// latitude 46.6 is the mean of 46.5 and 46.7.
		assertEquals("Altitude:1500M(46.5,8.2)", anna.getSnippet());
		assertEquals("Ben(2026-12-16 10:00:00)", map.getMarkers().get(1).getTitle());
		assertEquals(46.6, map.getCameraPosition().target.latitude, 1e-9);

		button(activity, "Terrain").performClick();
		assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());
		// A tap on the map adds a third marker.
		map.getOnMapClickListener().onMapClick(new LatLng(46.6, 8.3));
		assertEquals(3, map.getMarkers().size());
		button(activity, "Screenshot").performClick();
		idle();
		assertEquals(1, new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "Screenshots").list().length);
		button(activity, "Reload").performClick();
		// Reload restarts the screen: it finishes and starts a new ShowGroupMapsActivity.
		assertTrue(activity.isFinishing());
		assertEquals(ShowGroupMapsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void groupAnswerThatIsNoArrayLeavesTheDefaultView() {
		ShowGroupMapsActivity activity = Robolectric.setupActivity(ShowGroupMapsActivity.class);
		GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();
		// A JSON object and an empty array both draw nothing and leave the default camera target.
		activity.showResult("{\"lat\":46.5}");
		activity.showResult("[]");
		assertTrue(map.getMarkers().isEmpty());
		assertEquals(24.9802034, map.getCameraPosition().target.latitude, 0);
	}
}
