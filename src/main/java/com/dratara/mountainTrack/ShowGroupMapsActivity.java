/*
 * Shows the latest positions of a hiking group on a Google Map, plus markers the user drops by
 * tapping. onCreate reads the event ID from shared preferences and posts it to the server. The
 * JSON reply flows through showResult, which adds a marker for each member and fits the camera
 * around them. Shared preferences also store the chosen map type, read in onStart and flipped by
 * changeMap, and a running number that keeps screenshot file names distinct.
 */
package com.dratara.mountainTrack;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowGroupMapsActivity extends FragmentActivity implements
        GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener {

	private GoogleMap googleMap;
	/**
	 * Opened in onCreate; onStart and the button handlers read it, so they depend on onCreate
	 * having run first.
	 */
	SharedPreferences mPrefs;
	SharedPreferences.Editor mEditor;

	/**
	 * Static, so the current map type is shared by every instance of this activity.
	 */
	private static String MapType;
	private Button changemap_button;
	/**
	 * Sent as the only request parameter, so it selects which group's positions the server
	 * returns.
	 */
	private String eventID;
	// loopj holds a response handler weakly, so the group download's is kept here
	private AsyncHttpResponseHandler groupHandler;

	private static final LatLng DEFAULT_START = new LatLng(25.0018692,
			121.5206649);
	private static final LatLng DEFAULT_END = new LatLng(24.9802034,
			121.5205361);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The map is fetched before the request is sent, because the handler's onStart moves the
		// camera at once.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_group_maps);
		setUpMapIfNeeded();

		Toast.makeText(this,
				getString(R.string.connection_msg_love_call_msg),
				Toast.LENGTH_LONG).show();

		mPrefs = getSharedPreferences(
				LocationUtils.SHARED_PREFERENCES, MODE_PRIVATE);
		mEditor = mPrefs.edit();

		// Falls back to a string resource when no event ID was ever stored.
		eventID = mPrefs.getString("eventID",
				getString(R.string.main_msg_eventID));

		Download_Data();

	}

	/**
	 * Toggles between the two types and saves the choice. From normal it goes to terrain, and the
	 * button then offers "normal". Any other value, terrain included, goes back to normal. MapType
	 * is set in onStart, so this must not run before it.
	 */
	public void changeMap(View v) {
		// change map type
		if (MapType.equals("MAP_TYPE_NORMAL")) {
			googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			changemap_button
					.setText(getString(R.string.changemap_button_normal));
			MapType = "MAP_TYPE_TERRAIN";
		} else {
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			changemap_button
					.setText(getString(R.string.changemap_button_terrain));
			MapType = "MAP_TYPE_NORMAL";
		}
		mEditor.putString("MapType", MapType);
		mEditor.commit();

	}

	/**
	 * Restarts the activity with its original intent, so onCreate runs again and the group
	 * positions are downloaded afresh.
	 */
	public void ReLoad(View v) {
		System.out.print("ReLoad");
		finish();
		startActivity(getIntent());
	}

	/**
	 * Long presses and plain taps do the same thing here: they add a draggable marker titled with
	 * the point's coordinates and open its info window.
	 */
	@Override
	public void onMapLongClick(LatLng point) {

		BitmapDescriptor icon = BitmapDescriptorFactory
				.fromResource(R.drawable.marker);

		googleMap.addMarker(
				new MarkerOptions().position(point).icon(icon)
						.title(point.toString()).draggable(true))
				.showInfoWindow();

	}

	@Override
	public void onMapClick(LatLng point) {
		BitmapDescriptor icon = BitmapDescriptorFactory
				.fromResource(R.drawable.marker);

		googleMap.addMarker(
				new MarkerOptions().position(point).icon(icon)
						.title(point.toString()).draggable(true))
				.showInfoWindow();
	}

	/**
	 * The handler's onStart puts the camera in a default position before any data arrives.
	 * onSuccess then replaces that view with the group's markers, and onFailure runs the default
	 * position again.
	 */
	protected void Download_Data() {

		// post eventID to server
		RequestParams requestParams = new RequestParams();
		requestParams.put("eventID", eventID);
		System.out.println("eventID:" + eventID + " requestParams: "
				+ requestParams);
		System.out.println("requestParams: " + requestParams.toString());

		AsyncHttpClient client = new AsyncHttpClient();
		// A 20 second timeout, in milliseconds.
		client.setTimeout(20000);
		client.post(
				"https://hiking-server.example/track_group_json.php",
				requestParams,
				groupHandler = new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
						// called before request is started
						InitiateFirstMarker();
					}

					@Override
					public void onSuccess(String response) {
						showResult(response);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						InitiateFirstMarker();
					}

					@Override
					public void onRetry() {
						// called when request is retried
					}

					@Override
					public void onProgress(int bytesWritten, int totalSize) {
						System.out
								.println("ShowGroupMapsActivity AsyncHttpResponseHandler onProgress: ");
					}

					@Override
					public void onFinish() {
						System.out
								.println("ShowGroupMapsActivity AsyncHttpResponseHandler onFinish: ");
					}

				});

	}

	/**
	 * The activity finishes whenever it stops, so coming back to it needs a new launch, which
	 * downloads the data again.
	 */
	protected void onStop() {
		System.out.println("ShowGroupMapsActivity onStop");
		super.onStop();

		finish();
	}

	protected void send_alert(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Expects a JSON array of objects, each with lat, lng, phone, time and altitude. A missing or
	 * non-numeric field throws at that entry. Markers already added stay, but the camera is not
	 * fitted to them.
	 */
	protected void showResult(String response) {

		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		try {

			JSONArray jsonArr = new JSONArray(response);

			// Create a marker for each position entry in JSON data
			for (int i = 0; i < jsonArr.length(); i++) {

				JSONObject Positions = jsonArr.getJSONObject(i);
				Double latitude = Positions.getDouble("lat");
				Double longitude = Positions.getDouble("lng");
				String username = Positions.getString("phone");
				String time = Positions.getString("time");
				String altitude = Positions.getString("altitude");

				LatLng position = new LatLng(latitude, longitude);

				// The camera jumps to the first member at once. The animated fit to all members
				// follows after the loop.
				if (i == 0) {
					CameraUpdate updatePosition = CameraUpdateFactory
							.newLatLng(position);
					googleMap.moveCamera(updatePosition);
				}

				builder.include(position);
				// The title reads as phone(time), and the snippet reads as
				// label:altitudeM(lat,lng), so an altitude of 1200 gives ":1200M(...)" after the
				// label.
				googleMap.addMarker(
						new MarkerOptions()
								.position(position)
								.title(username + "(" + time + ")")
								.snippet(
										getString(R.string.showmap_msg_altitude)
												+ ":" + altitude + "M" + "("
												+ latitude + "," + longitude
												+ ")")).showInfoWindow();
			}

			// bounds cannot be built without any included position
			if (jsonArr.length() > 0) {
				// With two members the bounds span both points, and the animation frames them with
				// 40 px to spare on each side.
				LatLngBounds bounds = builder.build();
				// Padding of 40 pixels around the fitted bounds.
				int padding = 40;
				CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds,
						padding);
				googleMap.animateCamera(cu);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("showResult", "JSONArray error");
		}
	}

	/**
	 * Each capture goes to Pictures/<Screenshot_Directory>/<Screenshot_Filename>_yyyyMMdd_N.png. N
	 * is a counter kept in preferences: if 4 is stored, this call stores 5 and names the file with
	 * 5.
	 */
	public void takeScreenShot(View v) {

		// get date time filename
		final java.text.DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		dateFormat.setTimeZone(TimeZone.getDefault());
		Date date = new Date(System.currentTimeMillis());

		String date_string = "_" + dateFormat.format(date) + "_";

		LocationUtils.Screenshot_Filename_No = mPrefs.getInt(
				"Screenshot_Filename_No", 0);
		LocationUtils.Screenshot_Filename_No += 1;
		mEditor.putInt("Screenshot_Filename_No",
				LocationUtils.Screenshot_Filename_No);
		mEditor.commit();

		final File mSavedPath = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES
						+ File.separator + LocationUtils.Screenshot_Directory);

		String filename = LocationUtils.Screenshot_Filename + date_string
				+ LocationUtils.Screenshot_Filename_No + ".png";

		// The directories are created before the snapshot callback opens the file.
		final File file = new File(mSavedPath, filename);
		if (!mSavedPath.exists()) {
			mSavedPath.mkdirs();
		}

		System.out.println("takeScreenShot mSavedPath: " + mSavedPath);
		mEditor.putInt("Screenshot_Filename_No",
				LocationUtils.Screenshot_Filename_No);
		mEditor.commit();

		// The map delivers the bitmap later and asynchronously, so the file is written only inside
		// this callback. Any write error is shown as a toast.
		GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
			@Override
			public void onSnapshotReady(Bitmap snapshot) {
				try {
					FileOutputStream out = new FileOutputStream(file);
					snapshot.compress(Bitmap.CompressFormat.PNG, 90, out);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
					send_alert(e.toString());
				}
			}
		};

		// The same relative path, built again for the message, because the toast appears before
		// the image is actually saved.
		String mSavedPath_short = Environment.DIRECTORY_PICTURES + File.separator
				+ LocationUtils.Screenshot_Directory + File.separator
				+ LocationUtils.Screenshot_Filename + date_string
				+ LocationUtils.Screenshot_Filename_No + ".png";

		// show saved path message
		Toast.makeText(this,
				getString(R.string.showmap_msg_screencapture) + mSavedPath_short,
				Toast.LENGTH_LONG).show();

		// capture screeshot
		googleMap.snapshot(callback);
	}

	@Override
	protected void onStart() {
		System.out.println("ShowMapsActivity onStart");

		// Relies on onCreate having set mPrefs. Any stored value other than "MAP_TYPE_NORMAL"
		// selects terrain, on the map when there is one already.
		MapType = mPrefs.getString("MapType", "MAP_TYPE_NORMAL");

		changemap_button = (Button) findViewById(R.id.changemap_button);
		// The button label always names the other type, the one a press would switch to.
		if (MapType.equals("MAP_TYPE_NORMAL")) {
			// getMap may have returned null in onCreate, so the map type is only applied when a
			// map exists.
			if (googleMap != null)
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			changemap_button
					.setText(getString(R.string.changemap_button_terrain));
		} else {
			if (googleMap != null)
				googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			changemap_button
					.setText(getString(R.string.changemap_button_normal));
		}

		super.onStart();
	}

	protected void onResume() {
		super.onResume();
		// Tries to get the map again in case it was not ready when onCreate ran.
		setUpMapIfNeeded();
	}

	/**
	 * Set up the map if it's not already instantiated.
	 **/
	private void setUpMapIfNeeded() {
		if (googleMap == null) {
			// Each listener is registered once, when the map is first obtained, because setUpMap
			// runs only while googleMap is still null.
			googleMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			if (googleMap != null) {
				setUpMap();
			}
		}
	}

	// The listeners need googleMap, so they are set once it is obtained.
	private void setUpMap() {
		googleMap.setOnMapClickListener(this);
		googleMap.setOnMapLongClickListener(this);
	}

	protected void InitiateFirstMarker() {
		System.out.println("InitiateFirstMarker");

		// Three animations are started one after another. Each new animateCamera call overrides
		// the one before, so the view ends at DEFAULT_END with zoom 8, north bearing and a 30
		// degree tilt.
		googleMap.animateCamera(CameraUpdateFactory.zoomIn());
		googleMap.animateCamera(CameraUpdateFactory.zoomTo(8), 4000, null);

		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(DEFAULT_END).zoom(8) // Sets the zoom
				.bearing(0) // Sets the orientation of the camera to north
				.tilt(30) // Sets the tilt of the camera to 30 degrees
				.build(); // Creates a CameraPosition from the builder
		googleMap.animateCamera(CameraUpdateFactory
				.newCameraPosition(cameraPosition));
	}
}
