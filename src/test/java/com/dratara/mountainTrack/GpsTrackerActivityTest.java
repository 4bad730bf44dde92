/*
 * Drives the main tracking screen under Robolectric and checks what it leaves behind: shared
 * preferences, the repeating upload alarm, location listeners on the shadow LocationManager,
 * started activities, notifications, and the record and route files in the app's files directory.
 * Each test first backdates the first-install time. It then launches through launch(), which
 * drains the main looper so posted work has run before any assertion. Clicks go through click(),
 * which drains the looper again, and several tests call onLocationChanged directly to feed fixes
 * without going through the location manager.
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
import android.content.res.Configuration;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.LocationClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class GpsTrackerActivityTest {
	/**
	 * Thirty-six characters, shaped like a generated session id; its first five characters, abcde,
	 * name the per-session files that the renew and reconnect tests look for.
	 */
	private static final String SESSION = "abcdef01-2345-6789-abcd-ef0123456789";

	/**
	 * Kept so tests can drive later lifecycle steps such as pause, destroy or a configuration
	 * change on the same activity.
	 */
	private ActivityController<GpsTrackerActivity> controller;
	private GpsTrackerActivity activity;

	@Before
	public void install() {
		// Ten days since install, so the main screen counts as still valid unless a test backdates
		// further.
		installedDaysAgo(10);
	}

	private void launch() {
		controller = Robolectric.buildActivity(GpsTrackerActivity.class).setup();
		activity = controller.get();
		idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	private int locationListeners() {
		return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.getLocationUpdateListeners().size();
	}

	private File data(String name) {
		// Record and route files live under data/ in the app's private files directory; child/
		// holds one file per stored fix.
		return new File(activity.getFilesDir(), "data/" + name);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void mainScreenShowsVersionAndValidDaysAndOpensSettings() {
		launch();
		assertEquals("Version: 1.0-1", text(R.id.versionTextView));
		// With the install ten days old the screen expects 170 days left, which fits a 180-day
		// period counted from the first install time; the map button stays hidden until tracking
		// starts.
		assertEquals("valid 170 days", text(R.id.validTextView));
		assertEquals(View.GONE, activity.findViewById(R.id.btn_showmap).getVisibility());

		shadowOf(activity).clickMenuItem(R.id.action_settings);
		assertEquals(SettingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void expiredInstallShowsExpiryNotice() {
		// Two hundred days is past that period, so the validity line shows the expiry string
		// resource instead of a count.
		installedDaysAgo(200);
		launch();
		assertEquals(activity.getString(R.string.system_msg_expire), text(R.id.validTextView));
	}

	@Test
	public void startTrackingStoresSessionMailsLinkSchedulesUploadAndRequestsFixes() {
		// RealtimeLag is in seconds, and the alarm interval checked below is this value times
		// 1000: 90 gives 90000 ms.
		prefs().edit().putString("email", "hiker@example.org").putInt("RealtimeLag", 90).commit();
		launch();
		((EditText) activity.findViewById(R.id.username)).setText("Anna");
		click(R.id.startTrackingButton);

		String session = prefs().getString("sessionID", null);
		// A session id of 36 characters, the length of a hyphenated UUID string.
		assertEquals(36, session.length());
		assertEquals("Anna", prefs().getString("androidUser", null));
		assertTrue(prefs().getBoolean("currentlyTracking", false));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The stored address is expected twice in the recipient list of the mail wrapped in the
		// chooser.
		assertArrayEquals(new String[] { "hiker@example.org", "hiker@example.org" },
				mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The mailed text carries the tracking link with the session id and the typed name as its
		// query values.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)
				.contains("/track.php?sessionID=" + session + "&phoneNumber=Anna"));

		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(90000, alarm.interval);
		// The alarm's PendingIntent must start PollingService with its ACTION, the same intent
		// that stopPollingService rebuilds to cancel the alarm.
		Intent polling = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(PollingService.ACTION, polling.getAction());
		assertEquals(PollingService.class.getName(), polling.getComponent().getClassName());
		// One listener means the activity asked the location manager for fixes exactly once.
		assertEquals(1, locationListeners());
		assertEquals("Stop Tracking", text(R.id.startTrackingButton));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_showmap).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.renewTrackingButton).getVisibility());
	}

	@Test
	public void blankNameFallsBackToSessionNameAndShortEmailGetsNoMail() {
		// An address this short is expected to produce no mail at all.
		prefs().edit().putString("email", "a@b.c").commit();
		launch();
		((EditText) activity.findViewById(R.id.username)).setText("   ");
		click(R.id.startTrackingButton);

		// A blank name is replaced by user_ plus the first five characters of the session id,
		// which is stored and also written back into the name field.
		String user = "user_" + prefs().getString("sessionID", null).substring(0, 5);
		assertEquals(user, prefs().getString("androidUser", null));
		assertEquals(user, text(R.id.username));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void fixFromTheDeviceIsStoredAsRecordAndRouteLine() throws Exception {
		launch();
		click(R.id.startTrackingButton);
		long time = System.currentTimeMillis();
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(fix(46.5, 8.25, 5, time));
		idle();

		String session = prefs().getString("sessionID", null);
		String user = prefs().getString("androidUser", null);
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
		// One record per fix, with fields joined by ::, in this order: latitude, longitude, user,
		// session, two 0.0 fields, local time, provider, accuracy, altitude, activity, event id
		// and a final 0.0. The altitude 1523.7 is stored as 1523, its integer part, and mountain
		// is the default event id.
		assertEquals("46.5::8.25::" + user + "::" + session + "::0.0::0.0::" + date
				+ "::gps::5.0::1523::hiking::mountain::0.0",
				read(data("child/" + session.substring(0, 5) + ".1")));
		assertEquals("46.5::8.25::" + date + "::1523\n",
				read(data(session.substring(0, 5) + "_route.txt")));
	}

	@Test
	public void onlyAccurateNewerFixesAreStoredAndDistanceAddsUpBetweenThem() throws Exception {
		launch();
		click(R.id.startTrackingButton);
		long time = System.currentTimeMillis();
		activity.onLocationChanged(fix(46.5, 8.25, 5, time));
		activity.onLocationChanged(fix(46.6, 8.25, 10, time + 60000)); // not better than 10 m
		activity.onLocationChanged(fix(46.7, 8.25, 5, time)); // not newer
		// Only the first, fourth and fifth fixes pass, so three record files and three route lines
		// are expected, and the distance counts only the legs between stored fixes.
		activity.onLocationChanged(fix(46.51, 8.25, 5, time + 60000));
		activity.onLocationChanged(fix(46.52, 8.25, 5, time + 120000));

		String shortSession = prefs().getString("sessionID", null).substring(0, 5);
		assertEquals(3, data("child").list().length);
		assertEquals(3, read(data(shortSession + "_route.txt")).split("\n").length);
		float expected = fix(46.5, 8.25, 5, 0).distanceTo(fix(46.51, 8.25, 5, 0))
				+ fix(46.51, 8.25, 5, 0).distanceTo(fix(46.52, 8.25, 5, 0));
		// Field 5 of the third record is the running distance, compared as the string form of the
		// float sum of both legs.
		assertEquals(String.valueOf(expected), read(data("child/" + shortSession + ".3")).split("::")[5]);
	}

	@Test
	public void stopTrackingCancelsUploadAndFixesAndShowsRenewAndNameInput() {
		launch();
		click(R.id.startTrackingButton);
		click(R.id.startTrackingButton);

		// Stopping must cancel the very alarm that starting scheduled, remove the location
		// listener and clear the tracking flag.
		assertNull(alarms().getNextScheduledAlarm());
		assertEquals(0, locationListeners());
		assertFalse(prefs().getBoolean("currentlyTracking", true));
		assertEquals("Start Tracking", text(R.id.startTrackingButton));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.renewTrackingButton).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.username).getVisibility());
	}

	@Test
	public void fixesAreRequestedOnlyWhileTrackingAndReleasedAtDestroy() {
		launch();
		// This fresh client has not connected, and the test shows fixes are still requested from
		// the location manager when tracking starts.
		activity.locationClient = new LocationClient(activity, activity, activity); // not connected yet
		click(R.id.startTrackingButton);
		assertEquals(1, locationListeners());
		click(R.id.startTrackingButton);
		// Resuming after a stop must not request fixes again, since tracking is off.
		controller.pause().resume();
		assertEquals(0, locationListeners());

		click(R.id.startTrackingButton);
		// Destroying the activity while tracking must release the listener.
		controller.pause().stop().destroy();
		assertEquals(0, locationListeners());
	}

	@Test
	public void renewResumesStoredSessionAndStopsWhenPressedAgain() throws Exception {
		// A stored user and session with no tracking flag: the screen fills in the name and offers
		// renew.
		prefs().edit().putString("androidUser", "Anna").putString("sessionID", SESSION).commit();
		launch();
		assertEquals("Anna", text(R.id.username));
		click(R.id.renewTrackingButton);
		assertNotNull(alarms().peekNextScheduledAlarm());
		assertEquals("Stop Tracking", text(R.id.startTrackingButton));
		activity.onLocationChanged(fix(46.5, 8.25, 5, System.currentTimeMillis()));
		// The fix recorded after renew carries the stored user and session rather than new ones,
		// in a file named by abcde, the session's first five characters.
		assertTrue(read(data("child/abcde.1")).contains("::Anna::" + SESSION + "::"));

		View renew = activity.findViewById(R.id.renewTrackingButton);
		// A second press on the same button stops tracking and relabels it in place rather than
		// replacing the view; destroy runs last so nothing outlives the test.
		renew.performClick();
		assertNull(alarms().getNextScheduledAlarm());
		assertEquals(0, locationListeners());
		assertEquals("Renew Tracking", ((TextView) renew).getText().toString());
		assertSame(renew, activity.findViewById(R.id.renewTrackingButton));
		controller.pause().stop().destroy();
	}

	@Test
	public void connectingWithTrackingStoredResumesTracking() throws Exception {
		// With the tracking flag also stored, launching is expected to resume on its own: the
		// button reads Stop Tracking, the alarm is scheduled, and a fix reaches the route file
		// without any click.
		prefs().edit().putString("androidUser", "Anna").putString("sessionID", SESSION)
				.putBoolean("currentlyTracking", true).commit();
		launch();
		assertEquals("Stop Tracking", text(R.id.startTrackingButton));
		assertNotNull(alarms().peekNextScheduledAlarm());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(fix(46.5, 8.25, 5, System.currentTimeMillis()));
		idle();
		assertTrue(data("abcde_route.txt").exists());
	}

	@Test
	public void notificationOpensReceiverAndMessageScreenClearsThem() {
		launch();
		click(R.id.startTrackingButton);
		click(R.id.startTrackingButton);
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Starting then stopping posts notifications, and the first one listed carries the stopped
		// title.
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Tracking stopped", notification.extras.getString(Notification.EXTRA_TITLE));

		// Tapping the notification opens NotificationReceiver, and opening MessageActivity
		// afterwards must leave no notification.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(NotificationReceiver.class.getName(), tap.getComponent().getClassName());
		assertNotNull(Robolectric.buildActivity(NotificationReceiver.class, tap).setup().get());
		Robolectric.setupActivity(MessageActivity.class);
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void rotationShowsOrientationToastAndBackDoesNothing() {
		launch();
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The controller is expected to keep the same activity across the change, so the activity
		// handles orientation itself and shows the new orientation as a toast.
		controller.configurationChange(config);
		idle();
		assertEquals("landscape", ShadowToast.getTextOfLatestToast());
		assertSame(activity, controller.get());
		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(config);
		idle();
		assertEquals("portrait", ShadowToast.getTextOfLatestToast());

		// Back is swallowed: the activity must not start finishing.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
	}
}
