/*
 * Shows a recorded route on a Google map: onCreate obtains the map, reads preferences and the
 * session ID from the launching intent, then Download_Data_Local parses a locally stored route
 * file into markers, a red polyline and a camera fit. onStart applies the saved map type,
 * changeMap toggles and saves it, taps add draggable markers, and takeScreenShot saves a map
 * snapshot as a numbered PNG. SharedPreferences keep the marker spacing, map type, screenshot
 * counter and point count across launches. Download_Data and showResult form a network path that
 * posts the session to a server and draws a returned JSON point array the same way.
 */
package com.dratara.mountainTrack;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.google.android.gms.maps.model.PolylineOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowMapsActivity extends FragmentActivity implements GoogleMap.OnMapClickListener,
										GoogleMap.OnMapLongClickListener {

    private GoogleMap googleMap ; 

	private static final LatLng DEFAULT_START = new LatLng(25.0018692, 121.5206649);
	private static final LatLng DEFAULT_END = new LatLng(24.9802034, 121.5205361);

	/**
	 * Static, so the first, previous and current points outlive a single load and even the
	 * activity instance; each load overwrites them as it parses.
	 */
	private static LatLng position = null, 
							position_previous = null, 
							position_firstpoint = null;		     

	public volatile boolean parsingComplete = true; 
	PolylineOptions polylineOptions ; 
	/**
	 * Hold the most recently parsed point, which the code after each parsing loop uses to place
	 * the last-point marker.
	 */
	private static Double latitude = 0.0, 
			  			  longitude = 0.0, 
			  			  altitude = 0.0 ; 

	private Button changemap_button ; 
	SharedPreferences mPrefs ;
	private static String MapType ; 
	SharedPreferences.Editor mEditor  ; 
	
	private String phoneNumber ; 
	private String sessionID ;
	private Integer Nos ; 

	/**
	 * Marker spacing along the route: a small icon goes on every point whose index is a multiple
	 * of this value.
	 */
	private Integer Line_No_For_Marker  ;
	
	private ArrayList<LatLng> Positions = null ; 
	private ArrayList<LatLng> arrayPoints = null ;	
	private boolean debug_mode = false ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_maps);
		// Must run before the route is drawn, since Download_Data_Local and InitiateFirstMarker
		// use googleMap directly.
		setUpMapIfNeeded(); 

		String connection_msg = getString(R.string.connection_msg_love_call_msg) ;
		Toast.makeText(ShowMapsActivity.this, connection_msg, Toast.LENGTH_LONG).show();

		mPrefs = this.getSharedPreferences(LocationUtils.SHARED_PREFERENCES, MODE_PRIVATE); 
		mEditor = mPrefs.edit() ; 
		
		String androidUser = mPrefs.getString("androidUser", "user_") ;
		debug_mode = mPrefs.getBoolean("debug", false); 
		// The saved spacing wins over the LocationUtils default, so a value adjusted by an earlier
		// load takes effect at the next launch.
		Line_No_For_Marker = mPrefs.getInt("Line_No_For_Marker", LocationUtils.Line_No_For_Marker) ;  
		
		sessionID = getIntent().getStringExtra("sessionID");
		phoneNumber = androidUser ;	

        // Display pins on map, if setUpMapIfNeeded got one (Reload draws them later)
        if (googleMap != null) {
    	// InitiateFirstMarker starts a camera animation, but the camera calls in
    	// Download_Data_Local come after it and replace it when the route file has points.
    	InitiateFirstMarker() ;     	
		Download_Data_Local() ;
        }
        
	}

	
	//Toggle between normal and terrain map types
	public void changeMap(View v) {
		
		// MapType is set in onStart, which always runs before a button can be pressed, so it is
		// not null here.
		if(MapType.equals("MAP_TYPE_NORMAL") ) {
			googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN) ;
			changemap_button.setText(getString(R.string.changemap_button_normal)) ;
			MapType = "MAP_TYPE_TERRAIN" ; 
		}  else { 
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL) ;
			changemap_button.setText(getString(R.string.changemap_button_terrain)) ;	
			MapType = "MAP_TYPE_NORMAL" ;
		}
		
		// Saving the choice lets onStart restore the same map type at the next launch.
		mEditor.putString("MapType", MapType);		//更新 MapType 儲存在mPrefs  
		mEditor.commit(); 
	}
	
	@Override
	public void onMapLongClick(LatLng point) {
		
		BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.marker);
        // Each long press adds a new marker; markers are never removed, so taps accumulate on the
        // map.
        googleMap.addMarker(new MarkerOptions()
                .position(point)
                .icon(icon)
                .title(point.toString())
                .draggable(true))
                .showInfoWindow();

	}


	@Override
	public void onMapClick(LatLng point) {
        
		BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.marker);
        googleMap.addMarker(new MarkerOptions()
                .position(point)
                .icon(icon)
                .title(point.toString())
                .draggable(true))
                .showInfoWindow();

	}
	
	public void takeScreenShot(View v){

    	DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        dateFormat.setTimeZone(TimeZone.getDefault());
        Date date = new Date(System.currentTimeMillis()); 
    	String date_string = "_"+ dateFormat.format(date) + "_" ; 

        // The counter is read from preferences rather than trusted in the static field, then
        // incremented and committed before the file is written, so a failed snapshot still uses up
        // a number.
        LocationUtils.Screenshot_Filename_No = mPrefs.getInt("Screenshot_Filename_No", 0) ;  
    	LocationUtils.Screenshot_Filename_No ++ ;  
    	mEditor.putInt("Screenshot_Filename_No", LocationUtils.Screenshot_Filename_No);
    	mEditor.commit();

		File mSavedPath = Environment
				.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES + File.separator  + LocationUtils.Screenshot_Directory  );				
		// Names follow Screenshot_Filename + "_yyyyMMdd_" + counter + ".png"; for example, the
		// sixth screenshot gets the counter 6 and the current local date.
		final String filename = LocationUtils.Screenshot_Filename + date_string + LocationUtils.Screenshot_Filename_No + ".png";

        final File file = new File(mSavedPath, filename); 
        if (!mSavedPath.exists())
        	mSavedPath.mkdirs();
        
        System.out.println("takeScreenShot mSavedPath: " + mSavedPath);

    	mEditor.putInt("Screenshot_Filename_No", LocationUtils.Screenshot_Filename_No);
    	mEditor.commit();
        
    	// The snapshot arrives later, asynchronously, so the file is written in this callback
    	// rather than in takeScreenShot itself.
    	GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
    	    @Override
			public void onSnapshotReady(Bitmap snapshot) {
    	        try {
    	            FileOutputStream out = new FileOutputStream(file);
    	            // PNG is lossless, so the 90 quality argument has no effect on the output.
    	            snapshot.compress(Bitmap.CompressFormat.PNG, 90, out);  
    	            out.close();
    	        } catch (Exception e) {
    	            e.printStackTrace();
    	            send_alert(e.toString());
    	        }
    	    }
    	};

	    String mSavedPath_short = Environment.DIRECTORY_PICTURES + File.separator  + LocationUtils.Screenshot_Directory+ File.separator   +filename  ;
    	String save_msg = getString(R.string.showmap_msg_screencapture) + mSavedPath_short;
	    // The toast appears before the snapshot callback runs, so it reports the intended path
	    // even if the write then fails.
	    Toast.makeText(this, save_msg, Toast.LENGTH_LONG).show();		
		googleMap.snapshot(callback);
	}	
	
	
	protected void Download_Data_Local() {       
 
		System.out.println("Download_Data_Local - "); 
		
		String line = "";
		String cvsSplitBy   = "::" ;
		
		File appPath = this.getFilesDir();	  
		String path = appPath.toString() ;
		String folder = path + "/data" ;		
		
		
		// The first five characters of sessionID pick the file, so sessionID must be non-null and
		// at least five characters long.
		String shortSessionID  = sessionID.substring(0, 5) ; 
		String filename_customized = folder +"/" + shortSessionID + "_" + "route.txt" ; 
		
		System.out.println("\nDownload_Data_Local filename: " + filename_customized);

        if(debug_mode) { 
			String show_str = "Read files: " + filename_customized  ; 
			Toast.makeText(ShowMapsActivity.this, "Download_Data_Local- " + show_str, Toast.LENGTH_LONG).show();
		} 
        
		// A fresh PolylineOptions is built on each load, but earlier polylines and markers are
		// never cleared, so reloading draws over what is already shown.
		polylineOptions = new PolylineOptions();
		polylineOptions.color(Color.RED);
		polylineOptions.width(5);
		polylineOptions.geodesic(true);		          	

		BufferedReader br = null;
		String time = null ; 
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		try {
			
			int lineCnt = 0 ; 
			
			br = new BufferedReader(new FileReader( filename_customized ));
			
			while ((line = br.readLine()) != null) {
				
			    // fields: latitude::longitude::time::altitude
			    String[] result = line.split(cvsSplitBy);
			    // Fields are split on "::" by position; a line such as "24.98::121.52::08:15::310"
			    // gives latitude 24.98, longitude 121.52, time "08:15" and altitude 310.
			    latitude  = Double.valueOf(result[0]);
			    longitude = Double.valueOf(result[1]);
			    time    = result[2];
			    altitude = Double.valueOf(result[3]);
						
				position = new LatLng(latitude, longitude) ; 
				// extend the bounds so the whole route fits on the map
				builder.include(position);	 
				
				// The first point gets a half-transparent blue marker and starts no segment, since
				// there is no previous point yet.
				if(lineCnt == 0 ) {					
					
					position_firstpoint = position;
					googleMap.addMarker(new MarkerOptions().position(position)
								   .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))	
								   .alpha(0.5f)
								   .title("(" + latitude + ","+longitude + ")")
								   .snippet(getString(R.string.showmap_msg_altitude) + ":" + altitude + "M" + "(" + time + ")"   ))
					   .showInfoWindow();
					
				}  else {

					System.out.println("Line_No_For_Marker: " + Line_No_For_Marker);
					// With a spacing of 10, points 10, 20, 30 and so on get a small icon, while
					// points 1 to 9 get none.
					Integer result_last_bit = lineCnt % Line_No_For_Marker ; 
					if(result_last_bit==0) {
					
						googleMap.addMarker(new MarkerOptions().position(position)
									   .alpha(0.5f)
									   .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_gps_small))  
									   .title("(" + latitude + "," + longitude + ")" )
									   .snippet(getString(R.string.showmap_msg_altitude) + ":" + altitude + "M" + "(" + time + ")" ))
							.showInfoWindow();							
					}
					
					// Each segment adds both its endpoints, so for points A, B, C the options hold
					// A, B, B, C, which draws the same path as A, B, C.
					polylineOptions.add(position_previous, position);					
				}	

				position_previous = position ;
				lineCnt++;

			}
			br.close();
			
			// The spacing is tuned to the point count for later loads: 250 points set it to 10,
			// 1500 points set it to 100, and 100 points or fewer leave it unchanged. The field
			// changes at once, so a Reload button uses it in the same session.
			if(lineCnt > 1000 ) {
				Line_No_For_Marker =  100 ; 
				mEditor.putInt("Line_No_For_Marker", Line_No_For_Marker);								

			} else 	if(lineCnt > 100 ) {
				Line_No_For_Marker =  10 ; 
				mEditor.putInt("Line_No_For_Marker", Line_No_For_Marker);								
			}
			
			mEditor.commit();
			
			// An empty route file has no point to mark or fit, so the default view stays.
			if (lineCnt == 0)
				return;

			// position_firstpoint is set on the first line, which the lineCnt check above
			// guarantees exists.
			googleMap.addMarker(new MarkerOptions().position(position_firstpoint).title(getString(R.string.showmap_msg_current)));
		    //ensure the new location appears in the center of the height and width of the map
		    CameraUpdate updatePosition = CameraUpdateFactory.newLatLng(position);
		    // The camera jumps to the last point at once, and the bounds animation below then
		    // moves it to fit the whole route.
		    googleMap.moveCamera(updatePosition);
		    
		    LatLngBounds bounds = builder.build();
		    int padding = 40;
			System.out.println("\nDownload_Data_Local bounds: " + bounds.toString());
			// The explicit 400 by 600 pixel size lets this bounds update be built from onCreate,
			// before the map view has been measured. Padding is 40 pixels on each side.
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds,400,600,padding);
			googleMap.animateCamera(cu);			
					
			googleMap.addPolyline(polylineOptions);
	        
	        // add marker on the last point 
	        googleMap.addMarker(new MarkerOptions()
	                .position(new LatLng(latitude, longitude))
	                .title(getString(R.string.showmap_msg_current))
					.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
					.snippet(getString(R.string.showmap_msg_altitude) + ":" + altitude + "M" + "(" + time + ")"  )) 
	        .showInfoWindow();


		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
	}
	protected void showResult_Local(String response) {

				
	}
	
	protected void Download_Data() {

		// Nos is the point count sent to the server; the Reload buttons store it in preferences
		// for this request.
		Nos = mPrefs.getInt("Nos", LocationUtils.Nos) ; // Nos -- default =10 
		
        RequestParams requestParams = new RequestParams();        
        requestParams.put("phoneNumber", phoneNumber); 
        requestParams.put("Nos", Nos.toString()); 
        requestParams.put("sessionID", sessionID);   
        
        System.out.println("Nos:" + Nos +" requestParams: "+requestParams );
        

        AsyncHttpClient client = new AsyncHttpClient(); 
        // The handler callbacks run after the request completes, so showResult draws on the map
        // only once the response arrives.
        client.post(LocationUtils.defaultDownloadWebsite, requestParams, new AsyncHttpResponseHandler() {

        	@Override

           public void onStart() {
	            // called before request is started
	    		System.out.println("ShowMapsActivity AsyncHttpResponseHandler onStart: " );
        	
        	}                       
        	
        	@Override
        	public void onSuccess(String response) {

        	   // Show Response Json
        		InitiateFirstMarker() ; 
        		showResult(response);        		

        	}
        	
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
              
            }
            
            @Override
            public void onRetry() {
              // called when request is retried
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
              // progress notification
            }

            @Override
            public void onFinish() {
              // called when request is finished (successfully or not)
            }

        });		
		
		
	}

	protected void send_alert(String msg) {
		Toast.makeText(ShowMapsActivity.this, msg, Toast.LENGTH_LONG).show();

	}

	
	/**
	 * The stored Nos is read only by Download_Data; Download_Data_Local reads the whole route file
	 * whatever Nos holds.
	 */
	public void ReLoadAll(View v) {
		System.out.print("ReLoadAll");	
		
		Nos = mPrefs.getInt("Nos", LocationUtils.Nos) ; // Nos -- default =10 
		mEditor.putInt("Nos", 99999); 
		mEditor.commit(); 
		
		Download_Data_Local() ;
	}	

	public void ReLoadMore(View v) {
		System.out.print("ReLoadMore");	
		
		Nos = mPrefs.getInt("Nos", LocationUtils.Nos) ; // Nos -- default =10 
		// Grows the stored count by 100 on each press; a stored 10 becomes 110, and another press
		// makes it 210.
		mEditor.putInt("Nos", Nos+100); 
		mEditor.commit(); 
		
		Download_Data_Local() ;
	}
	
	public void ReLoad(View v) {
		System.out.print("ReLoad");	

		// Puts the LocationUtils default back, undoing ReLoadAll and ReLoadMore.
		mEditor.putInt("Nos", LocationUtils.Nos); 
		mEditor.commit(); 

		Download_Data_Local() ;
	}	

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onStop() {

		System.out.println("ShowMapsActivity onStop");
		super.onStop();
		
        // Finishing on stop means leaving this screen ends the activity, so coming back creates a
        // new one that reloads the route.
        this.finish(); 
	}

	
	protected void showResult(String response) {

		System.out.print("showResult");	

		
		polylineOptions = new PolylineOptions();
		polylineOptions.color(Color.RED);
		polylineOptions.width(5);
		polylineOptions.geodesic(true);
		
		JSONArray jsonArr ;
		LatLngBounds.Builder builder = new LatLngBounds.Builder(); // create bounds  

		try {
			
			// The response must be a JSON array of objects with numeric "lat" and "lng"; a
			// malformed body lands in the JSONException handler and nothing is drawn.
			jsonArr = new JSONArray(response);
			for (int i = 0; i < jsonArr.length(); i++) {
				

				JSONObject Positions  = jsonArr.getJSONObject(i);  // get each point   
							    
			    latitude = Positions.getDouble("lat");
			    longitude = Positions.getDouble("lng");
			    
			    System.out.print("JSONArray latitude: "+ latitude );				

				position = new LatLng(latitude, longitude) ; 
				// extend the bounds so the whole route fits on the map
				builder.include(position);	 
				// As in Download_Data_Local, the first point only sets the start and each later
				// point adds a segment from the previous one.
				if(i==0)
					position_firstpoint = position;
				else 
					polylineOptions.add(position_previous, position);
				
				position_previous = position ;
				
			} 
			
			if(debug_mode) {
				String isGeodesic = "isGeodesic enabled:"+ polylineOptions.isGeodesic() ;				
				Toast.makeText(ShowMapsActivity.this, isGeodesic, Toast.LENGTH_LONG).show();				
			}
			
			googleMap.addMarker(new MarkerOptions().position(position_firstpoint).title(getString(R.string.showmap_msg_current)));
		    //ensure the new location appears in the center of the height and width of the map
		    CameraUpdate updatePosition = CameraUpdateFactory.newLatLng(position);
		    googleMap.moveCamera(updatePosition);
		    
		    LatLngBounds bounds = builder.build();
		    int padding = 40;
			// Unlike Download_Data_Local, this form gives no pixel size and takes the size from
			// the laid-out map view.
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds,padding);
			googleMap.animateCamera(cu);
			
					
			googleMap.addPolyline(polylineOptions);
	        
	        // add marker on the last point 
	        googleMap.addMarker(new MarkerOptions()
	                .position(new LatLng(latitude, longitude))
	                .title(getString(R.string.showmap_msg_start))) ; 



		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("showResult", "JSONArray error");
		}

		
		
	}

	@Override
	protected void onResume() {

		System.out.println("ShowMapsActivity onResume");
		super.onResume();
	        // Retrying here obtains the map if it was not ready in onCreate; the route is then
	        // drawn only by a Reload button.
	        setUpMapIfNeeded();
		
	}


	@Override
	protected void onStart() {
		
		// mPrefs is set in onCreate, which runs before onStart. changeMap relies on MapType being
		// read here. The map gets the type when there is one already.
		System.out.println("ShowMapsActivity onStart");

		// Global preference
		MapType = mPrefs.getString("MapType", "MAP_TYPE_NORMAL" ) ;  
		// The button text names the type a press will switch to, which is the opposite of the
		// current type.
		changemap_button = (Button) findViewById(R.id.changemap_button);

		if(MapType.equals("MAP_TYPE_NORMAL") ) {
			if (googleMap != null)
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL) ;	 
			changemap_button.setText(getString(R.string.changemap_button_terrain)) ;
		}  else { 
			if (googleMap != null)
				googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN) ;	
			changemap_button.setText(getString(R.string.changemap_button_normal)) ;
		}
		
		super.onStart();
	}	

	
	//===========  Google Maps ===========
	
	private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (googleMap == null) {
            // Try to obtain the map from the SupportMapFragment.
	        googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
	                    .getMap();
            // Check if we were successful in obtaining the map.
            if (googleMap != null) {
                // Listeners are attached only once, on the call that first obtains the map,
                // because the null check above skips later calls.
                setUpMap();
            }
        }
    }

	
    /**
     * Called once the map has been obtained; the listeners need it.
     */
    private void setUpMap() {
        System.out.println("setUpMap");
        // Both click listeners are this activity, so taps reach onMapClick and onMapLongClick.
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMapLongClickListener(this);

    }    

    protected void InitiateFirstMarker() {

        System.out.println("InitiateFirstMarker - ");
		 
	     // First, increment the zoom level by one

		 googleMap.animateCamera(CameraUpdateFactory.zoomIn());

		 //Zoom to level 8, animating with a duration of 4 seconds
		 googleMap.animateCamera(CameraUpdateFactory.zoomTo(8), 4000, null);
		 			
		 //Construct a CameraPosition focusing on DEFAULT_END and animate the camera to that position.
		 CameraPosition cameraPosition = new CameraPosition.Builder()
		     .target(DEFAULT_END)		// Sets the center of the map to DEFAULT_END
		     .zoom(8)                   // Sets the zoom
		     .bearing(0)               // Sets the orientation of the camera to north
		     .tilt(30)                  // Sets the tilt of the camera to 30 degrees
		     .build();                  // Creates a CameraPosition from the builder
		 // A new camera animation interrupts the one running before it, so the zoom-in and
		 // zoom-to-8 steps are cut short and this move to DEFAULT_END at zoom 8 with a 30 degree
		 // tilt is the view that stays.
		 googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition)); 
    }   

}
