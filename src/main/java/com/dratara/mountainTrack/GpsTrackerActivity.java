/*
 * Records GPS fixes from the Play services location client into files under the app's private data
 * directory, and lets the user start, stop or resume a tracking session. onCreate connects the
 * client, and onConnected reloads user, session and the tracking flag from shared preferences and
 * resumes tracking if the flag was set. startTracking starts the polling service and requests
 * high-accuracy updates, and each fix reaches cached_data. cached_data filters fixes by accuracy
 * and time, adds to the distance total and writes one file per fix plus a line in a per-session
 * route file. stopTracking removes the updates and stops the polling service, and the flag is
 * persisted so a restarted activity can pick up where it left off.
 */
package com.dratara.mountainTrack;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The same instance serves as location listener and as both connection callbacks, which is why it
 * is passed three times when the client is built.
 */
public class GpsTrackerActivity extends ActionBarActivity implements LocationListener,
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	private static final String TAG = "GpsTrackerActivity";
	/**
	 * These static fields are written by the activity and read by the nested static fragment,
	 * which cannot reach instance state.
	 */
	private static String versionName;
	private static Integer versionCode;
	private static TextView versionTextView;
	private static TextView validTextView;
	/**
	 * Days left before expiry, set by check_expiration as 180 minus whole days since install; it
	 * goes negative after expiry, for example 200 days gives -20.
	 */
	private static long APP_valid_days = 0;

	// Parameters for the location updates
	public LocationRequest locationRequest;

	// Stores the current instantiation of the location client in this object
	public LocationClient locationClient;

	boolean mUpdatesRequested = false;
	/**
	 * One editor is kept for the activity's whole life; every write goes through it and takes
	 * effect only when some later commit runs.
	 */
	SharedPreferences mPrefs;
	SharedPreferences.Editor mEditor;

	private Button showmap_button;
	private Button showgroup_button;

	private Intent mServiceIntent;

	private Button renew_button;
	private Button start_button;
	private EditText username;
	private TextView username_description;
	private String androidUser;
	private String eventID_String;
	private String sessionID;
	private String shortSessionID;
	private Date date_previous;
	private Location previousLocation;
	/**
	 * Reset by startTracking, grown by cached_data, and written into every stored record.
	 */
	private float totalDistanceInMeters = 0;
	/**
	 * True means the next accepted fix has no earlier fix to measure distance from; stopTracking
	 * sets it back to true.
	 */
	private boolean firstTimeGettingPosition = true;
	/**
	 * Mirrored into the "currentlyTracking" preference so that onConnected can resume after the
	 * activity is recreated.
	 */
	private boolean currentlyTracking = false;
	private int IntervalInSeconds = 10;
	/**
	 * Accuracy threshold; only fixes whose reported accuracy is strictly below it are stored.
	 */
	private int accuracy;
	private String directory;

	/**
	 * Suffix for the per-fix file names; it starts at 0 in each new activity instance and is not
	 * persisted.
	 */
	private int counter_write = 0;
	/**
	 * stopTracking and onDestroy call stopService only when this is true.
	 */
	private boolean mServiceIntentIsRunning = false;

	private boolean debug_mode = false;

	private int Displacement;

	/**
	 * Timestamp format for stored records; onStart resets its time zone to the device default.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gpstracker);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A recreated activity gets its fragment back from the fragment manager, so adding here
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}

		// If Play services is unavailable the client stays null; later calls check for null, and
		// onResume tries again.
		int response = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (response == ConnectionResult.SUCCESS) {
			locationClient = new LocationClient(this, this, this);
			locationClient.connect();
		} else {
			Log.e(TAG, "google play service error: " + response);
		}

		// connect() returns at once and onConnected comes later, so the preferences are ready by
		// the time it reads them.
		mPrefs = getSharedPreferences(LocationUtils.SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		mEditor = mPrefs.edit();

		// check_expiration also sets APP_valid_days, which the fragment displays.
		if (!check_expiration(this)) {
			// The fragment's view is made when the activity starts, so the notice waits until it is shown.
			getWindow().getDecorView().post(() -> {
				TextView expiration = (TextView) findViewById(R.id.validTextView);
				validTextView.setText((String) getString(R.string.system_msg_expire));

				expiration.setText((String) getString(R.string.system_msg_expire));
			});
		}
		// Sets date_previous, the lower bound that every fix time must pass in cached_data.
		initialized_date();

		// The folders must exist before cached_data writes its first fix into them.
		create_folder();
		// Version name and code are only shown by the fragment; a lookup failure leaves them null.
		try {
			versionName = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		try {
			versionCode = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds files/data and then files/data/child in internal storage; mkdir makes only one level,
	 * so the parent has to be created first.
	 */
	protected void create_folder() {

		File appPath = getFilesDir();
		String path = appPath.toString();
		directory = path + "/data";
		File folder = new File(directory);
		if (!folder.exists()) {
			folder.mkdir();
			if (debug_mode) {

				System.out.println("create_folder - Directory is created:"
						+ directory);
				Toast.makeText(this, "Directory is created: " + directory,
						Toast.LENGTH_LONG).show();
			}
		}

		File folder_child = new File(directory + "/child");
		if (!folder_child.exists()) {
			folder_child.mkdir();

			if (debug_mode) {
				System.out.println("create_folder - Directory is created:" + directory);
				Toast.makeText(this, "Directory is created: " + directory,
						Toast.LENGTH_LONG).show();
			}
		}

	}

	// only locations newer than this date are stored
	protected void initialized_date() {

		String valid_until = "1/1/2014";
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		try {
			date_previous = sdf.parse(valid_until);
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Passes the user and session under the extras "phonenumber" and "sessionID"; both are null if
	 * no session was started or restored.
	 */
	public void ShowMap(View v) {
		showmap_button = (Button) findViewById(R.id.btn_showmap);

		System.out.println("onCreate... 2");
		// start ShowMap
		Intent intent = new Intent(getBaseContext(), ShowMapsActivity.class);
		intent.putExtra("phonenumber", androidUser);
		intent.putExtra("sessionID", sessionID);
		startActivity(intent);
	}

	/**
	 * The event id comes from the last preference read in Get_Stored_Variables or cached_data.
	 */
	public void ShowGroupMap(View v) {
		System.out.println("onCreate... 2");
		// start ShowGroupMap
		Intent intent = new Intent(getBaseContext(), ShowGroupMapsActivity.class);
		intent.putExtra("eventID", eventID_String);
		startActivity(intent);
	}

	/**
	 * These visibility helpers look the views up again on every call instead of caching them.
	 */
	protected void ShowMapButton_Off() {
		showmap_button = (Button) findViewById(R.id.btn_showmap);
		showmap_button.setVisibility(View.GONE);

		showgroup_button = (Button) findViewById(R.id.btn_showgroup);
		showgroup_button.setVisibility(View.GONE);
	}

	protected void ShowMapButton_On() {
		showmap_button = (Button) findViewById(R.id.btn_showmap);
		showmap_button.setVisibility(View.VISIBLE);

		showgroup_button = (Button) findViewById(R.id.btn_showgroup);
		showgroup_button.setVisibility(View.VISIBLE);
	}

	protected void renew_button_On() {

		renew_button = (Button) findViewById(R.id.renewTrackingButton);
		renew_button.setVisibility(View.VISIBLE);
	}

	protected void renew_button_Off() {

		renew_button = (Button) findViewById(R.id.renewTrackingButton);
		renew_button.setVisibility(View.GONE);
	}

	protected void start_button_On() {

		start_button = (Button) findViewById(R.id.startTrackingButton);
		start_button.setVisibility(View.VISIBLE);
	}

	protected void start_button_Off() {

		start_button = (Button) findViewById(R.id.startTrackingButton);
		start_button.setVisibility(View.GONE);
	}

	protected void ShowInput_On() {
		username_description = (TextView) findViewById(R.id.username_description);
		username_description.setVisibility(View.VISIBLE);

		username = (EditText) findViewById(R.id.username);
		username.setVisibility(View.VISIBLE);
	}

	protected void ShowInput_Off() {
		username_description = (TextView) findViewById(R.id.username_description);
		username_description.setVisibility(View.GONE);

		username = (EditText) findViewById(R.id.username);
		username.setVisibility(View.GONE);
	}

	/**
	 * commit writes synchronously; together with the sessionID this lets renewTracking and
	 * onConnected restore the session.
	 */
	protected void Store_Variables_androidUser(String username) {

		mEditor.putString("androidUser", username);
		mEditor.commit();
	}

	/**
	 * A missing eventID falls back to a string resource, and the numeric settings fall back to
	 * LocationUtils constants.
	 */
	protected void Get_Stored_Variables() {
		androidUser = mPrefs.getString("androidUser", null);
		sessionID = mPrefs.getString("sessionID", null);
		currentlyTracking = mPrefs.getBoolean("currentlyTracking", false);
		eventID_String = mPrefs.getString("eventID", getString(R.string.main_msg_eventID));
		IntervalInSeconds = mPrefs.getInt("IntervalInSeconds", LocationUtils.intervalInSeconds);
		Displacement = mPrefs.getInt("Displacement", LocationUtils.displacement);
		accuracy = mPrefs.getInt("accuracy", LocationUtils.accepted_accuracy);
		debug_mode = mPrefs.getBoolean("debug", false);
	}

	protected void Store_Variables_eventID(String input) {
		mEditor.putString("eventID", input);
		mEditor.commit();
	}

	protected void Store_Variables_sessionID(String input) {

		mEditor.putString("sessionID", input);
		mEditor.commit();
	}

	protected void SetIntervalOption() {

	}

	/**
	 * Sends the link only when an email, a session and a user are all known and the email is
	 * longer than 5 characters; otherwise it does nothing.
	 */
	public void sendmail() {
		String email = mPrefs.getString("email", null);
		String URL = "http://tracker.example";

		if ((email == null) || (sessionID == null) || (androidUser == null) || email.length() <= 5) {
		} else {

			Toast.makeText(this, getString(R.string.connection_msg_sendmail_alert),
					Toast.LENGTH_LONG).show();

			// The link carries the session id and user name as query parameters, so the recipient
			// can open this session's track.
			URL += "/track.php?sessionID=" + sessionID + "&phoneNumber=" + androidUser;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setData(Uri.parse("mailto:"));
			String[] to = { email, email };
			intent.putExtra(Intent.EXTRA_EMAIL, to);
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_msg_subject));
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_msg_body1)
					+ ": \n" + URL + "\n\n" + "Or\n http://tracker.example\n"
					+ "in case something goes wrong");
			intent.setType("message/rfc822");
			Intent chooser = Intent.createChooser(intent,
					getString(R.string.connection_msg_sendmail));
			startActivity(chooser);
		}
	}

	/**
	 * Toggles tracking: a tap while tracking stops it, and a tap while idle starts a brand-new
	 * session.
	 */
	public void trackLocation(View v) {

		ShowMapButton_On();
		System.out.println("trackLocation...");

		ShowInput_Off();

		if (currentlyTracking) {
			// user cancels tracking, currentlyTracking = false
			ShowInput_On();

			((Button) v).setText(getString(R.string.main_msg_start_tracking));
			// renew button On
			renew_button_On();

			stopTracking();
			currentlyTracking = false;
		} else {

			// A fresh UUID every time, so renewTracking is the only way to continue an earlier
			// session; the short id is its first 5 characters, for example "3f2a9".
			sessionID = UUID.randomUUID().toString();
			shortSessionID = sessionID.substring(0, 5);

			EditText username_view = (EditText) findViewById(R.id.username);
			String username = username_view.getText().toString();
			// A blank or whitespace-only name, such as "  ", trims to empty and gets a generated
			// name like "user_3f2a9".
			if ((username == null) || username.equals("")
					|| username.trim().length() < 1) {
				System.out.println("\n\ntrackLocation username is missing\n\n");
				androidUser = "user_" + shortSessionID;
				username_view.setText(androidUser);
			} else {
				System.out.println("\n\ntrackLocation username is NOT missing\n\n");
				androidUser = username;
			}

			// User and session are stored before tracking starts, so a restart or a renew finds
			// them.
			Store_Variables_androidUser(androidUser);
			Store_Variables_sessionID(sessionID);
			sendmail();

			// Change the text of the button to be "Stop Tracking"
			((Button) v).setText(getString(R.string.main_msg_stop_tracking));
			renew_button_Off();

			// below is to start tracking
			startTracking();
			currentlyTracking = true;
		}
		// The persisted flag lets onConnected resume tracking after the activity is recreated.
		mEditor.putBoolean("currentlyTracking", currentlyTracking);
		mEditor.commit();

	}

	// continues tracking with the stored user and session
	public void renewTracking(View v) {
		System.out.println("renewTracking ...");
		ShowMapButton_On();
		ShowInput_Off();

		if (currentlyTracking) {
			// Change the text of the button to be "renew Tracking"
			((Button) v).setText(getString(R.string.main_msg_renew_tracking));
			stopTracking();
			currentlyTracking = false;
		} else {

			// The fallbacks apply only if nothing was stored: the user becomes "user_" and a
			// random session id is used.
			androidUser = mPrefs.getString("androidUser", "user_");
			sessionID = mPrefs.getString("sessionID", UUID.randomUUID().toString());
			shortSessionID = sessionID.substring(0, 5);
			// Change the text of the button to be "Stop Tracking"
			start_button = (Button) findViewById(R.id.startTrackingButton);
			start_button.setText(getString(R.string.main_msg_stop_tracking));
			// renew button off
			renew_button_Off();

			// below is to start tracking
			startTracking();
			currentlyTracking = true;
		}
		mEditor.putBoolean("currentlyTracking", currentlyTracking);
		mEditor.commit();
	}

	protected void startTracking() {
		// Not committed here; it is saved by the next commit on mEditor, such as the one at the
		// end of trackLocation or renewTracking.
		mEditor.putBoolean("FirstUploadSuccess", false);

		// below is to start service
		int RealtimeLag = mPrefs.getInt("RealtimeLag", 60);
		PollingUtils.startPollingService(this, RealtimeLag, PollingService.class,
				"com.dratara.service.PollingService");
		// reset totalDistanceInMeters
		totalDistanceInMeters = 0;

		// connect() is asynchronous, so right after it the client is not yet connected and the
		// request below is skipped.
		if (locationClient != null && !locationClient.isConnected()) {
			locationClient.connect();
		}

		IntervalInSeconds = mPrefs.getInt("IntervalInSeconds", LocationUtils.intervalInSeconds);
		Displacement = mPrefs.getInt("Displacement", LocationUtils.displacement);

		locationRequest = LocationRequest.create();

		// Seconds become milliseconds: 10 gives 10000. The fastest interval divides in integers
		// first, so 10 gives 5000, 15 gives 7000 and 1 gives 0.
		locationRequest.setInterval(IntervalInSeconds * 1000);
		locationRequest.setFastestInterval(IntervalInSeconds / 2 * 1000);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setSmallestDisplacement(Displacement);
		// Before the client has connected, onConnected starts tracking again from the stored state.
		if (locationClient != null && locationClient.isConnected())
			locationClient.requestLocationUpdates(locationRequest, this);
	}

	/**
	 * Uses notification id 0, so each call replaces the previous notification; auto-cancel removes
	 * it when tapped.
	 */
	public void showNotification(String Title, String Text, String Ticker) {
		System.out.println("\nGpsTrackerActivity showNotification 0");

		Intent intent = new Intent(this, NotificationReceiver.class);

		// FLAG_UPDATE_CURRENT reuses any existing pending intent for request code 0 and replaces
		// its extras.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// below is to build notification
		Notification myNotification = new NotificationCompat.Builder(this).setContentTitle(Title)
				.setContentText(Text).setTicker(Ticker)
				.setWhen(System.currentTimeMillis()).setContentIntent(pIntent)
				.setDefaults(Notification.DEFAULT_SOUND).setAutoCancel(true).setSmallIcon(R.drawable.ic_launcher)
				.build();

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(0, myNotification);
	}

	/**
	 * The tracking preference is left unchanged, so if it was on, the next onConnected resumes
	 * tracking.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("on Destroy - Stop polling service...");
		// Stop service

		if (mServiceIntentIsRunning) {
			stopService(mServiceIntent);
		}
		PollingUtils.stopPollingService(this, PollingService.class,
				"com.dratara.service.PollingService");
		if (locationClient != null && locationClient.isConnected()) {
			locationClient.removeLocationUpdates(this);
			locationClient.disconnect();
		}
	}

	/**
	 * super is not called, so Back does not close this activity.
	 */
	@Override
	public void onBackPressed() {
		System.out.println("onBackPressed ...");
	}

	protected void stopTracking() {
		System.out.println("StopTracking ...");
		// Without this reset, the next session's first fix would add the distance from the last
		// fix of this session.
		firstTimeGettingPosition = true;
		mEditor.putString("androidUser", androidUser);
		mEditor.commit();

		// Stop service
		if (mServiceIntentIsRunning) {
			stopService(mServiceIntent);
		}

		PollingUtils.stopPollingService(this, PollingService.class,
                "com.dratara.service.PollingService");

		if (locationClient != null && locationClient.isConnected()) {
			System.out.println("StopTracking removeLocationUpdates/disconnect ...");

			System.out.println("StopTracking 3 ...");

			// Only the updates are removed; the client stays connected so that startTracking can
			// request again at once.
			locationClient.removeLocationUpdates(this);

			showNotification(getString(R.string.notification_title_stop),
					getString(R.string.notification_content),
					getString(R.string.notification_title_stop));

			if (debug_mode) {
				Toast.makeText(this, "locationClient.removeLocationUpdates(this) is called",
						Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	public void onLocationChanged(Location l) {
		Log.e(TAG, "onLocationChanged");

		// Each non-null fix goes through displayLocationData and then cached_data, which filters
		// it and stores it.
		if (l != null) {
			try {
				displayLocationData(l);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			cached_data(l);
			System.out.println("\nlocation: " + l.toString() + "\n");
		}

	}

	// the app expires 180 days after installation
	protected boolean check_expiration(Context context) {

		boolean result = true;

		PackageManager packageManager = getApplicationContext().getPackageManager();
		PackageInfo info = null;
		try {
			info = packageManager.getPackageInfo("com.dratara.mountainTrack", 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		long installTime = info.firstInstallTime;
		long today = new Date().getTime();
		// 1000*60*60*24 is 86,400,000 ms per day, which fits in an int.
		long diffDays = (today - installTime) / (1000 * 60 * 60 * 24);
		APP_valid_days = 180 - diffDays;
		if (diffDays > 180) {
			result = false;

		} else {
			System.out.println("check_expiration: version is OK");
			result = true;
		}

		return result;
	}

	/**
	 * Stores a fix only if it is accurate enough and newer than the last stored fix. The fix is
	 * then written twice, as a full record in its own child file and as a short line in the
	 * session route file.
	 */
	protected void cached_data(Location l) {

		System.out.println("\nGpsTrackerActivity cached_data 1 directory: " + directory);
		// Needs a non-null sessionID, which trackLocation, renewTracking or onConnected set before
		// updates start.
		shortSessionID = sessionID.substring(0, 5);

		if (l != null) {
			float accuracy_check = l.getAccuracy();
			if (debug_mode) {
				Toast.makeText(this, "accuracy:" + accuracy_check, Toast.LENGTH_LONG).show();
			}
			// The threshold is re-read for every fix, so a change made in settings applies from
			// the next fix on.
			accuracy = mPrefs.getInt("accuracy", LocationUtils.accepted_accuracy);
			Date date = new Date(l.getTime());
			// Both tests are strict: with a threshold of 20, an accuracy of 19.9 passes and 20.0
			// fails; a fix with the same time as the last stored one is dropped.
			if (accuracy_check < accuracy && date.after(date_previous)) {
				try {
					String dateString = dateFormat.format(date);

					// if it is first time getting position
					if (firstTimeGettingPosition) {
						firstTimeGettingPosition = false;
					} else { // if it is not the first time getting position, then we should calculate the
								// distance traveled
						float distance = l.distanceTo(previousLocation);
						totalDistanceInMeters += distance;
					}

					previousLocation = l;

					String latitude = Double.toString(l.getLatitude());
					String longitude = Double.toString(l.getLongitude());
					String speed = Double.toString(l.getSpeed());
					String accuracy = Float.toString(l.getAccuracy());
					String locationmethod = l.getProvider();
					String direction = Float.toString(l.getBearing());
					String altitude = Double.toString(l.getAltitude());
					// Keeps the integer part of the altitude text: "1234.56" gives "1234" and
					// "-12.5" gives "-12".
					String extrainfo = altitude.split("\\.")[0];
					String eventtype = "hiking";

					eventID_String = mPrefs.getString("eventID", getString(R.string.main_msg_eventID));

					// Thirteen fields are joined by "::" with no trailing newline, in this order:
					// latitude, longitude, user, session, bearing, distance, time, provider,
					// accuracy, altitude, event type, event id, speed.
					String textToSaveString = latitude + "::" + longitude + "::" + androidUser + "::"
							+ sessionID + "::" + direction + "::" + totalDistanceInMeters + "::"
							+ dateString + "::" + locationmethod + "::" + accuracy + "::"
							+ extrainfo + "::" + eventtype + "::" + eventID_String + "::" + speed;

					// STORE FOR CHILD FILE
					counter_write++;
					// One file per fix, for example data/child/3f2a9.7 for the seventh stored fix
					// of this instance.
					String filename = directory + "/child/" + shortSessionID + "." + counter_write;
					File file = new File(filename);
					FileOutputStream fos = new FileOutputStream(file, true);
					fos.write(textToSaveString.getBytes());
					fos.close();

					// append to the route file of this session

					textToSaveString = latitude + "::" + longitude + "::" + dateString + "::"
							+ extrainfo + "\n";
					// The route file sits in data itself, not in child, and grows by one line per
					// stored fix across the session.
					filename = shortSessionID + "_route.txt";
					FileOutputStream routeFos = new FileOutputStream(
							new File(directory, filename), true);
					routeFos.write(textToSaveString.getBytes());
					routeFos.close();

					// Advanced only after both writes succeed; if a write throws, the bound stays
					// where it was.
					date_previous = date;

				} catch (IOException e) {
					Log.e("Exception", "File write failed: " + e.toString());
				}
			}

		}

	}

	/**
	 * Writes to a private file named "cached.txt." plus 5 random UUID characters; MODE_PRIVATE
	 * replaces any file with the same name.
	 */
	private void writeToFile(String data) {

		String extention = UUID.randomUUID().toString().substring(0, 5);
		String FILENAME = "cached.txt." + extention;
		try {
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(FILENAME,
					Context.MODE_PRIVATE));

			outputStreamWriter.write(data);

			outputStreamWriter.close();
		} catch (IOException e) {
			Log.e(TAG, "File write failed: " + e.toString());
		}
	}

	protected void displayLocationData(Location l) throws PackageManager.NameNotFoundException {

		DateFormat timeFormat = new SimpleDateFormat("hh:mm:ss");
		timeFormat.setTimeZone(TimeZone.getDefault());

		Date currentTime = new Date(l.getTime());

	}

	@Override
	protected void onStart() {
		Log.e(TAG, "onStart");
		super.onStart();

		// The formatter keeps the time zone it was given, so resetting it on each start makes
		// record times follow a zone change made while the app was away.
		dateFormat.setTimeZone(TimeZone.getDefault());

		if (locationClient != null && !locationClient.isConnected()) {
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("GpsTrackerActivity onPause");

	}

	@Override
	protected void onStop() {
		Log.e(TAG, "onStop");

		if (currentlyTracking) {
		}

		if (locationClient != null && locationClient.isConnected()) {
		}

		super.onStop();
	}

	/**
	 * Restores the saved state, shows the stored user name, and then either resumes tracking or
	 * hides the map buttons.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		Log.e(TAG, "onConnected");

		Get_Stored_Variables();
		if (androidUser != null) {
			TextView username_view = (TextView) findViewById(R.id.username);
			username_view.setText(androidUser);
			Log.e(TAG, "username: " + androidUser);
		}

		if (currentlyTracking) {

			// get shortSessionID
			shortSessionID = sessionID.substring(0, 5);

			// Change the text of the button to be "Stop Tracking"
			start_button = (Button) findViewById(R.id.startTrackingButton);
			start_button.setText(getString(R.string.main_msg_stop_tracking));
			// renew button off
			renew_button_Off();
			// The client is connected by now, so startTracking actually requests updates this
			// time.
			startTracking();
		} else {
			ShowMapButton_Off();
		}

	}

	@Override
	public void onDisconnected() {
		Log.e(TAG, "onDisconnected");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.e(TAG, "onConnectionFailed");
	}

	@Override
	public void onResume() {
		Log.e(TAG, "GpsTrackerActivity onResume");

		int response = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		// Covers only the case where onCreate could not build a client.
		if (response == ConnectionResult.SUCCESS && locationClient == null) {
			locationClient = new LocationClient(this, this, this);
			locationClient.connect();
		}

		// While tracking, rebuilds the request from current preferences, so interval, displacement
		// and debug changes made in settings apply when this activity returns to the front.
		if (locationClient != null && locationClient.isConnected() && currentlyTracking) {
			IntervalInSeconds = mPrefs.getInt("IntervalInSeconds", LocationUtils.intervalInSeconds);
			Displacement = mPrefs.getInt("Displacement", LocationUtils.displacement);
			debug_mode = mPrefs.getBoolean("debug", false);

			locationRequest = LocationRequest.create();
			locationRequest.setInterval(IntervalInSeconds * 1000);
			locationRequest.setFastestInterval(IntervalInSeconds / 2 * 1000);
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			locationRequest.setSmallestDisplacement(Displacement);
			// A new request on the same listener replaces the earlier one rather than adding a
			// second.
			locationClient.requestLocationUpdates(locationRequest, this);
		}

		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.gps_tracker, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		System.out.println("GpsTrackerActivity onOptionsItemSelected");

		boolean result;

		// Settings is handled here; every other item, including the home button, goes to the
		// superclass.
		switch (item.getItemId()) {
		case R.id.action_settings:
			openSettings();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	public void openSettings() {

		// start SettingActivity
		Intent intent = new Intent(getBaseContext(), SettingActivity.class);
		// Settings receives the same user and session extras as the map screen.
		intent.putExtra("phonenumber", androidUser);
		intent.putExtra("sessionID", sessionID);
		startActivity(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		System.out.println("\n\nonConfigurationChanged... \n\n");
		super.onConfigurationChanged(newConfig);
		// Only a toast naming the new orientation is shown; no layout is rebuilt here.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		/**
		 * The framework needs a public no-argument constructor to recreate the fragment.
		 */
		public PlaceholderFragment() {
		}

		/**
		 * Saves the two text views in static fields so the activity can update the expiry text
		 * later. The version is shown as name and code joined by "-", for example "1.2-5", with
		 * the days left beside it.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_gpstracker,
					container, false);
			versionTextView = (TextView) rootView.findViewById(R.id.versionTextView);
			validTextView = (TextView) rootView.findViewById(R.id.validTextView);

			System.out.println("versionName: " + versionName + "-"
					+ versionCode);

			validTextView.setText(getString(R.string.main_msg_version_valid) + APP_valid_days
					+ getString(R.string.main_msg_version_valid_days));

			versionTextView.setText(getString(R.string.main_msg_version) + versionName + "-"
					+ versionCode);

			return rootView;
		}
	}

}
