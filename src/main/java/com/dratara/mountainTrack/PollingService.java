/*
 * Background service that uploads cached location records to the tracking server. Each start
 * command first checks connectivity. When online, readFromFile walks the files under the app's
 * data/child folder: it copies each file's first line to a backup file on external storage, parses
 * the line's '::'-separated fields into the shared requestParams, and posts them. The file is
 * deleted only when the server answers with success. The first successful upload, remembered in
 * shared preferences, raises a notification once. CacheUpload writes numbered cache files into
 * private storage, and run posts one location taken from intent extras without touching any file.
 */
package com.dratara.mountainTrack;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;

public class PollingService extends Service {

	private static final String TAG = "PollingService";
	public static final String ACTION = "com.dratara.service.PollingService";

	private NotificationManager mManager;
	private Notification mNotification;
	/**
	 * Shared by every record readFromFile handles in one pass: each parse overwrites the same
	 * keys, and httpclient posts this same object.
	 */
	private RequestParams requestParams = new RequestParams();
	private String date ;
	private Integer distance;
	private String latitude;
	private String longitude;
	private String speed;
	private String accuracy;
	private String locationmethod;
	private String direction;
	private String phonenumber;
	private String sessionid;
	private String extrainfo;
	private String eventtype;
	private String eventID;
    SharedPreferences mPrefs;
    SharedPreferences.Editor mEditor;
	/**
	 * Last serial used by CacheUpload, mirrored in preferences under FileSerialNo so numbering
	 * continues across service instances.
	 */
	private Integer FileSerialNo;
    /**
     * Loaded in onCreate and persisted by is_FirstUploadSuccess, so the first-upload notification
     * does not reappear while the stored flag stays true.
     */
    private boolean FirstUploadSuccess;
	/**
	 * Result of the most recently finished upload callback; httpclient returns it, so it reflects
	 * an earlier post, not the one just made.
	 */
	private boolean upload_success =false;
	/**
	 * Copied from the debug preference that SettingActivity writes; it only switches on the toasts
	 * in readFromFile.
	 */
	private boolean debug_mode=false;
	// loopj holds a response handler weakly, so each upload's is kept here until it has finished
	private Set<AsyncHttpResponseHandler> uploads = new HashSet<AsyncHttpResponseHandler>();
	
	class PollingThread extends Thread {
 
 
	}

	@Override
	public IBinder onBind(Intent intent) {
		System.out.println("Service:onBind");
		
		// Returning null means no client can bind; the service works only through start commands
		// handled in onStartCommand.
		return null;
	}
	
	@Override
	public void onCreate() {
		
	    // Preferences are opened first because the debug and first-upload flags below, and
	    // CacheUpload's serial counter, all read from them.
	    mPrefs = getSharedPreferences(LocationUtils.SHARED_PREFERENCES,MODE_PRIVATE);
		mEditor=mPrefs.edit();
		debug_mode = mPrefs.getBoolean("debug", false);
	    FirstUploadSuccess = mPrefs.getBoolean("FirstUploadSuccess", false); 
		
		initNotifiManager();
	}

	  /**
	   * Posts a sound-alerting, auto-cancelling notification that opens NotificationReceiver. It
	   * uses id 0, the same id showNotification() uses, so each replaces whatever the other last
	   * posted.
	   */
	  public void showNotification(String Title,String Text,String Ticker) {
		 System.out.println("\nGpsTrackerActivity showNotification 0");

        Intent intent=new Intent(this,NotificationReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every call and
        // updates it, rather than creating a new one each time.
        PendingIntent pIntent=PendingIntent.getActivity(this, 0,intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
  		 
      	 NotificationCompat.Builder NotificationBuilder =
                   new NotificationCompat.Builder(this)
                   .setContentTitle(Title)
                   .setContentText(Text)
                   .setTicker(Ticker)
                   .setWhen(System.currentTimeMillis())
                   .setContentIntent(pIntent)
                   .setDefaults(Notification.DEFAULT_SOUND)
                   .setAutoCancel(true)
             .setSmallIcon(R.drawable.ic_launcher);


        NotificationManager notificationManager = (NotificationManager) 
				this.getSystemService(Context.NOTIFICATION_SERVICE);

         // Builds the notification and issues it.
		 notificationManager.notify(0, NotificationBuilder.build());
      }
	  
	  /**
	   * Runs on each successful upload but acts only once. It sets the in-memory flag before
	   * notifying, then commits it, so later service instances, which reload the flag in onCreate,
	   * skip the notification too.
	   */
	  protected void is_FirstUploadSuccess(){
		  if(!FirstUploadSuccess){
				  FirstUploadSuccess = true; 
				  showNotification(getString(R.string.notification_title_start)
							,getString(R.string.notification_content)
							,getString(R.string.notification_title_start));
				  mEditor.putBoolean("FirstUploadSuccess",true);
				  mEditor.commit();
		  }		  
	  }
    /**
     * A network that is still connecting counts as available; when there is no active network,
     * getActiveNetworkInfo gives null and this returns false.
     */
    protected boolean is_network_connected() {
        ConnectivityManager cm = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Check if network connection exists
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

	/**
	 * Sends one post per file in the data/child folder of private storage. Only the first line of
	 * each file is read, so a record must fit on one line. A folder created here is empty, so that
	 * pass has nothing to send.
	 */
	private void readFromFile() {

		System.out.println("\nPollingService readFromFile before entering the loop");
		
		File 	  appPath  = this.getFilesDir();
		  String    path    = null;

		  if (appPath != null)
		    path = appPath.toString()+"/data/child";
		  File folder = new File(path);
		 	if (!folder.exists()) {
				folder.mkdir();
				if (debug_mode){
					System.out.println("create_folder - Directory is created:" + path);
					Toast.makeText(this, "Directory is created: "+path, Toast.LENGTH_LONG).show();
				}
			}		
			File file[] = folder.listFiles();
			System.out.println("\nRead files: "+path);
			if (debug_mode)
				Toast.makeText(this, "Read files: "+path, Toast.LENGTH_LONG).show();
			
			for (int i=0; i < file.length; i++) {
				System.out.println("\nfilename: "+file[i]);
		      try {
		         InputStream is = new FileInputStream (file[i]);
		         BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
		         if ( is != null ) {
		            String line = br.readLine();
		            is.close();
		            // The backup is written first: if it throws IOException, the catch below skips
		            // parsing and posting, and the file stays for the next pass.
		            append_backup ("\n"+line); 
		            parse_RequestParams(line);
		            // The file is handed over so the success callback can delete it. The loop
		            // moves on without waiting, so the posts for all files are in flight together.
		            httpclient(file[i]);
		            
		         }
		      }
		      catch (FileNotFoundException e) {
		         // A file that cannot be opened or read is logged and left in place, and the loop
		         // carries on with the next file.
		         Log.e("login activity", "File not found: " + e.toString());
		      } 
		      catch (IOException e) {
		         Log.e("login activity", "Can not read file: " + e.toString());
		      }
			}	
	}
	
	  // the file is deleted once the server has taken it, and kept for the next poll otherwise
	  protected boolean  httpclient(final File file) {
		  //send to server
		  String uploadWebsite = LocationUtils.defaultUploadWebsite;
					    
	    AsyncHttpClient client = new AsyncHttpClient(); 
		// The instance initializer adds each handler to uploads as soon as it is created, and
		// onFinish removes it, so the set holds the posts still in flight.
		client.post(uploadWebsite, requestParams, new AsyncHttpResponseHandler() {
		    { uploads.add(this); }

		    @Override
		    public void onFinish() {
		        uploads.remove(this);
		    }

		    @Override
		    public void onSuccess(int statusCode, Header[] headers,
                    byte[] response) {
		        // This flag is what the next httpclient call returns. It starts false, so the
		        // first call in a service instance returns false unless a callback has already
		        // finished.
		        upload_success = true;
		        is_FirstUploadSuccess();
		        // Deleting only on success is what makes failed records retry: a failed post
		        // leaves its file for a later onStartCommand.
		        file.delete();
		    }

		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {       
		        upload_success = false;    
		     }
		});		
		 
		// The post is asynchronous, so this returns the result known so far
		return(upload_success);
	  }
	  
	/**
	 * Appends the raw record to a file named after the main_msg_eventID string resource, in the
	 * external storage root. Nothing is written when storage is not mounted writable or the file
	 * cannot be opened. Write and close errors reach readFromFile as IOException.
	 */
	protected void append_backup(String line) throws IOException {

		  if (isExternalStorageWritable() ) {
		    String                path = Environment.getExternalStorageDirectory().toString();
		    String backupFile = getString(R.string.main_msg_eventID) + ".txt";
		    FileOutputStream fos = null;
		    
		    try {
		        // The true argument opens the file in append mode, so every pass adds to the same
		        // backup; readFromFile prefixes each line with a newline to keep records apart.
		        fos = new FileOutputStream(new File(path,backupFile),true);
		    } catch (FileNotFoundException e) {
		        e.printStackTrace();
		    }
		    if (fos != null) {
		         fos.write(line.getBytes());
		         fos.close();
		    }


		  }		
	  }
	  
	  /**
	   * Only MEDIA_MOUNTED counts as writable; a read-only mount or an absent card returns false.
	   */
	  public boolean isExternalStorageWritable() {
		    String state = Environment.getExternalStorageState();
		    if (Environment.MEDIA_MOUNTED.equals(state)) {
		        return true;
		    }
		    return false;
		}
	  

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e(TAG, "\nPollingService onStartCommand \n");
		boolean cached_loc_sent = false;
		// Being offline only shows a toast and leaves every cached file for a later start.
		if (!is_network_connected()) {
	    		Toast.makeText(this, getString(R.string.connection_error_network), Toast.LENGTH_LONG).show();
	          }else{
	        	  readFromFile();
	        	  cached_loc_sent = true;
	          }
		// Gives 0 after files were read and 1 when offline; these are the values of Service's
		// START_STICKY_COMPATIBILITY and START_STICKY.
		return (cached_loc_sent?0:1);
	}
	
	  /**
	   * Maps one cached record into requestParams by position. The line needs at least 13
	   * '::'-separated fields, with field 5 numeric: 0 latitude, 1 longitude, 2 phonenumber, 3
	   * sessionid, 4 direction, 5 distance, 6 date, 7 locationmethod, 8 accuracy, 9 extrainfo, 10
	   * eventtype, 11 eventID, 12 speed.
	   */
	  protected void parse_RequestParams(String line){
		  
      String cvsSplitBy = "::";
      
      String[] result = line.split(cvsSplitBy);

      System.out.println("parse_RequestParams ...");
	  requestParams.put("latitude", result[0]); 	
	  requestParams.put("longitude", result[1]); 	
	  requestParams.put("phonenumber", result[2]);	
	  requestParams.put("sessionid", result[3]);	 
	  requestParams.put("direction", result[4]);	 
	  // A positive distance is divided by 1609 as a float, so 3218 is sent as 2.0 and 800 as about
	  // 0.497; zero or a negative value is sent as the integer 0.
	  Float distance = Float.valueOf(result[5]);	 
	  if (distance >0) 
	      requestParams.put("distance", distance/1609);
	  else 
	      requestParams.put("distance", Integer.valueOf(0));
	  requestParams.put("locationmethod", result[7]);	
	  requestParams.put("speed", result[12]);
	  
	    requestParams.put("accuracy", result[8]);	 
	    requestParams.put("extrainfo", result[9]);	 
	    requestParams.put("eventtype", result[10]);
       requestParams.put("eventID", result[11]);
       
       
       // The date goes through URLEncoder before being stored, so 'a b' is sent as 'a+b'. If UTF-8
       // were unsupported the raw value would be kept, and the finally block logs in either case.
       date = result[6];
	  try {
			date = URLEncoder.encode(date, "UTF-8");
		} catch(UnsupportedEncodingException e) {
			 Log.e(TAG, "onFailure URLEncoder.encode ");
		}
	  finally{
		  Log.e(TAG, "URLEncoder.encode");
          }    
	  requestParams.put("date", date);	
	  	System.out.print("requestParams:" + requestParams.toString());
	  
	  }
	

	
	/**
	 * Posts one location described by intent extras straight to the upload server, with no cache
	 * file involved. Nothing is sent unless both the latitude and longitude extras are present.
	 */
	public void run(Intent workIntent) {
		
		System.out.println("run Polling...");
		longitude = workIntent.getStringExtra("longitude");
		latitude = workIntent.getStringExtra("latitude");
		date = workIntent.getStringExtra("date");
		speed  = workIntent.getStringExtra("speed");
		locationmethod = workIntent.getStringExtra("locationmethod");
		phonenumber = workIntent.getStringExtra("phonenumber");
		sessionid = workIntent.getStringExtra("sessionid");
		accuracy = workIntent.getStringExtra("accuracy");
		extrainfo = workIntent.getStringExtra("extrainfo");
		eventtype = workIntent.getStringExtra("eventtype");
		direction = workIntent.getStringExtra("direction");
		eventID = workIntent.getStringExtra("eventID");
	    distance = 0;
        String distance_string = workIntent.getStringExtra("distance");
        // Any failure here, such as a missing extra or a decimal like '12.5', leaves distance at
        // 0, so the request carries distance 0.
        try{
		    distance = Integer.valueOf(distance_string);
        }catch (Exception e){
    		distance = 0;
        }
        finally{
            Log.e(TAG, "finally");
        }

		 if( longitude != null && latitude != null) {
		  Log.d("longitude: ", longitude);
		   Log.d("latitude: ", latitude );
		  Log.d("eventtype: ", eventtype);
		  
		    // A local RequestParams shadows the field, so the shared object that readFromFile
		    // fills is left untouched.
		    RequestParams requestParams = new RequestParams();
		    requestParams.put("latitude", latitude);
		    requestParams.put("longitude", longitude);
		    requestParams.put("speed", speed);
	    	requestParams.put("locationmethod", locationmethod);
	        requestParams.put("phonenumber", phonenumber);
		    requestParams.put("sessionid", sessionid);
	        requestParams.put("accuracy", accuracy);		
	        requestParams.put("extrainfo", extrainfo);		
	        requestParams.put("eventtype", eventtype);
	        requestParams.put("direction", direction);	
	         requestParams.put("eventID", eventID);	
	         try {
					date = URLEncoder.encode(date, "UTF-8");
				} catch(UnsupportedEncodingException e) {
					 Log.e(TAG, "onFailure URLEncoder.encode ");
				}
				  finally{
					  Log.e(TAG, "URLEncoder.encode");
		         }    
			  requestParams.put("date", date);	

	        // Several keys are put a second time with the same values; each put replaces the
	        // earlier entry, so the request carries one value per key.
	        requestParams.put("locationmethod", locationmethod);	
	        // Integer division truncates: 5000 becomes 3, and anything under 1609 becomes 0,
	        // unlike the float that parse_RequestParams sends.
	        if (distance > 0)
	        	requestParams.put("distance", Integer.valueOf(distance/1609));
	        else 
	        	requestParams.put("distance", Integer.valueOf(0));
	        requestParams.put("phonenumber", phonenumber);	    
	        requestParams.put("sessionid", sessionid);	    
	        requestParams.put("accuracy", accuracy);    
	        requestParams.put("extrainfo", extrainfo);	    
	        requestParams.put("eventtype", eventtype);	 
	        requestParams.put("direction", direction);  
	        
			Log.e(TAG, "onHandleIntent ready to call MyHttpClient.post");
			Log.e(TAG, "end of MyHttpClient.post");
			
		      String uploadWebsite = LocationUtils.defaultUploadWebsite;
		    AsyncHttpClient client = new AsyncHttpClient(); 
			// This handler is not added to uploads and its onFailure is empty, so a failed post is
			// neither retried nor recorded, and upload_success stays unchanged.
			client.post(uploadWebsite, requestParams, new AsyncHttpResponseHandler() {
			    @Override
			    public void onStart() {
					Log.e(TAG, "MyHttpClient onStart ");
			    }

	            @Override
	            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,Throwable e) {
	               }
			    
	            @Override
	            public void onRetry() {
					Log.e(TAG, "AsyncHttpClient reTry: ");
			    }

				@Override
			    public void onProgress(int bytesWritten, int totalSize) {
					Log.e(TAG, "AsyncHttpClient onProgress ");
			    }

				@Override
			    public void onFinish() {
					Log.e(TAG, "MyHttpClient onFinish ");
			    }
			});

		    }
		  
	}

	 /**
	  * The serial is bumped and committed before the file is written, so a name is not reused even
	  * if writing fails: with 4 stored, this writes cache5. openFileOutput in MODE_PRIVATE
	  * replaces any file of that name in the root of getFilesDir.
	  */
	 protected void CacheUpload(String cache_data) throws IOException {
		 /*
		  *  Saves the data to a numbered cache file in the app's private storage
		  */
		 
		 FileSerialNo =  mPrefs.getInt("FileSerialNo", 0);
	     FileSerialNo++;
		 mEditor.putInt("FileSerialNo",FileSerialNo);
		 mEditor.commit();  

		 
		 String FILENAME = "cache"+FileSerialNo;
		 FileOutputStream fos = null;
		
		 try {
			fos  = openFileOutput(FILENAME, Context.MODE_PRIVATE);
		 } catch (FileNotFoundException e) {
			e.printStackTrace();
		 }
		 fos.write(cache_data.getBytes());
		 fos.close();   

		      // The split on a single ':' only feeds the logged count; each '::' yields an empty
		      // piece, so a 13-field record gives 25 pieces.
		      String cvsSplitBy = ":";     
		     String[] result = cache_data.split(cvsSplitBy);
		     int numbers = result.length;
			    System.out.println("number of items: "+ numbers);		     
	 }
	 
     protected void send_alert(String msg){	       		
		 Toast.makeText(this, msg, Toast.LENGTH_LONG).show();    	        
	 }
     
     
     //------------------- Notification 
        private void initNotifiManager() {
        	// Prepares the one reusable legacy Notification that showNotification() fills in, with
        	// the launcher icon, a fixed ticker, sound and auto-cancel; onCreate builds it once
        	// per service instance.
        	System.out.println("PollingService initNotifiManager...");
    		mManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    		int icon = R.drawable.ic_launcher;
    		mNotification = new Notification();
    		mNotification.icon = icon;
    		mNotification.tickerText = "New Message";
    		mNotification.defaults |= Notification.DEFAULT_SOUND;
    		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
    	}

    	/**
    	 * Stamps the current time and posts mNotification under id 0, so initNotifiManager must
    	 * have run first. Tapping it opens MessageActivity, which clears all of the app's
    	 * notifications.
    	 */
    	private void showNotification() {
    		System.out.println("PollingService showNotification....");
    		mNotification.when = System.currentTimeMillis();

    		Intent i = new Intent(this, MessageActivity.class);

    		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i,
    				Intent.FLAG_ACTIVITY_NEW_TASK);
    		mNotification.setLatestEventInfo(this,
    				getResources().getString(R.string.app_name),
    				"You have new message!", pendingIntent);
    		mManager.notify(0, mNotification);
    	}

		@Override
		public void onDestroy() {
			System.out.println("Service:onDestroy");
			super.onDestroy();
		}

}
