/*
 * Settings screen backed by the same preferences file the service reads. onCreate opens the
 * preferences, and Initiate fills every field from stored values or LocationUtils defaults.
 * ReSetAll reads the fields back, raises values below their minimums, stores everything in one
 * commit and closes the screen. An email address longer than five characters also triggers
 * sendmail, which offers the tracking link by mail.
 */
package com.dratara.mountainTrack;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SettingActivity extends Activity{
	     private EditText EmailOption;
	     private EditText eventIDOption;
	     /**
	      * Values loaded by Initiate, used as fallbacks when a field holds no valid number.
	      */
	     private int IntervalInSeconds;
	     private int RealtimeLag;
	     private int Displacement;
	     private EditText DisplacementOption;
	     private int accuracy;
	     private EditText IntervalOption;
	     private EditText AccuracyOption;
	     private EditText RealtimeOption;
	     private String eventID;
	     private String email;
	     private CheckBox DebugOption;
	     private boolean debug;

		SharedPreferences mPrefs;
		SharedPreferences.Editor mEditor;
	     
	 	//when the activity is being initialized
		  @Override
		    protected void onCreate(Bundle savedInstanceState) {
			  System.out.println("onCreate...");
		        super.onCreate(savedInstanceState);
		        setContentView(R.layout.activity_settingactivity);
			    mPrefs = getSharedPreferences(LocationUtils.SHARED_PREFERENCES,MODE_PRIVATE);
			    mEditor=mPrefs.edit();
		        // Initiate must run before ReSetAll, because the fallbacks GetNumber uses come
		        // from the values it loads.
		        Initiate();     
		        
		    }
		  /**
		   * Nothing is stored until the single commit at the end, so leaving through GetOut
		   * instead discards every edit.
		   */
		  public void ReSetAll(View v) {
			  eventIDOption = (EditText) findViewById(R.id.eventIDOption);
				eventID = eventIDOption.getText().toString();
				mEditor.putString("eventID",eventID);

			  AccuracyOption = (EditText) findViewById(R.id.AccuracyOption);
				accuracy= GetNumber(AccuracyOption, accuracy);
				// Too-small values are raised and shown: an accuracy of 5 becomes the
				// accepted_accuracy floor of 10, and the field is rewritten to 10.
				if (accuracy < LocationUtils.accepted_accuracy){
					accuracy = LocationUtils.accepted_accuracy;
					AccuracyOption.setText(String.valueOf(LocationUtils.accepted_accuracy));
				}
				mEditor.putInt("accuracy",accuracy);
				
				TextView IntervalOption = (TextView) findViewById(R.id.IntervalOption);
				int interval = GetNumber(IntervalOption, IntervalInSeconds);
				// The interval floor is 10 and the realtime floor is 60, so an entry of 30 is kept
				// here but would be raised to 60 below.
				if (interval < 10){
					interval = 10;
					IntervalOption.setText(String.valueOf(10));
				}
				mEditor.putInt("IntervalInSeconds",interval);

				TextView realtimeOption = (TextView) findViewById(R.id.realtimeOption);
				int realtime = GetNumber(realtimeOption, RealtimeLag);
				if (realtime < 60){
					realtime = 60;
					realtimeOption.setText(String.valueOf(60));
				}
				mEditor.putInt("RealtimeLag",realtime);

			    TextView DisplacementOption = (TextView) findViewById(R.id.DisplacementOption);
				Displacement = GetNumber(DisplacementOption, Displacement);
				// Displacement uses the same accepted_accuracy floor as accuracy.
				if (Displacement < LocationUtils.accepted_accuracy){
					Displacement = LocationUtils.accepted_accuracy;
					DisplacementOption.setText(String.valueOf(LocationUtils.accepted_accuracy));
				}
				mEditor.putInt("Displacement",Displacement);	

				EmailOption  = (EditText) findViewById(R.id.EmailOption);
				email=EmailOption.getText().toString();
				// An address of five characters or fewer, including an empty field, is neither
				// stored nor mailed, so the previously saved email stays.
				if (email!= null && email.length()>5) {
				mEditor.putString("email",email);	
				sendmail(email);
				}
				
				DebugOption    = (CheckBox) findViewById(R.id.DebugOption);
				if (DebugOption.isChecked()) {
					Toast.makeText(this, getString(R.string.setting_msg_debug),Toast.LENGTH_LONG).show();
					mEditor.putBoolean("debug", true);
				}else{
					mEditor.putBoolean("debug", false);
				}					
				
			    mEditor.commit(); 
			  finish();

		  }
		  
	        /**
	         * Does nothing unless both sessionID and androidUser exist in preferences. Otherwise
	         * it builds the track.php link from WebsiteToTrack plus those two values and opens a
	         * chooser for a mail message addressed to the given email.
	         */
	        public void sendmail(String email) {	
	     	   String sessionID = mPrefs.getString("sessionID",null);
	    	   String androidUser = mPrefs.getString("androidUser",null);
	     	   String URL= LocationUtils.WebsiteToTrack;
	        	if (sessionID!=null && androidUser!=null){
	        		Toast.makeText(SettingActivity.this,getString(R.string.connection_msg_sendmail_alert), Toast.LENGTH_LONG).show();
	    			URL=URL+"/track.php?sessionID="+sessionID + "&phoneNumber="+androidUser;
			         Intent sendIntent = new Intent(Intent.ACTION_SEND);           
			         String[] mailto = new String[] {email,email};
			         sendIntent.setData(Uri.parse("mailto:"));
			         sendIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
			         sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_msg_subject));
			         sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_msg_body1)
			        		 										+": \n"
			        		 										+URL
			        		 	        				 			+"\n\nOr\n"
				        				 			 				+" http://team.example\n"
				        				 			 				+"in case something goes wrong");
			         sendIntent.setType("message/rfc822");
			         Intent chooser = Intent.createChooser(sendIntent, getString(R.string.connection_msg_sendmail));
			         startActivity(chooser);
	        	}
		      }
		  
		  // a blank or non-numeric field keeps the stored value
		  private int GetNumber(TextView option, int stored) {
			  try {
				  return Integer.valueOf(option.getText().toString());
			  } catch (NumberFormatException e) {
				  return stored;
			  }
		  }

		  public void GetOut(View v) {
				finish();
		  }	
		  
		public void Initiate() {
			
            IntervalInSeconds = mPrefs.getInt("IntervalInSeconds",LocationUtils.intervalInSeconds);
            // RealtimeLag falls back to intervalInSeconds when unset, and accuracy falls back to
            // default_accuracy, 200.
            RealtimeLag= mPrefs.getInt("RealtimeLag",LocationUtils.intervalInSeconds);
            Displacement= mPrefs.getInt("Displacement",LocationUtils.displacement);
            eventID = mPrefs.getString("eventID",getString(R.string.main_msg_eventID));
            accuracy = mPrefs.getInt("accuracy",LocationUtils.default_accuracy);
            email = mPrefs.getString("email","");	
            debug = mPrefs.getBoolean("debug", false);
		    
			
			IntervalOption = (EditText) findViewById(R.id.IntervalOption);
			IntervalOption.setText(String.valueOf(IntervalInSeconds));

			RealtimeOption = (EditText) findViewById(R.id.realtimeOption);
			RealtimeOption.setText(String.valueOf(RealtimeLag));

			DisplacementOption = (EditText) findViewById(R.id.DisplacementOption);
			DisplacementOption.setText(String.valueOf(Displacement));
			
			EmailOption  = (EditText) findViewById(R.id.EmailOption);
			EmailOption.setText(email);
			
			AccuracyOption = (EditText) findViewById(R.id.AccuracyOption);
			AccuracyOption.setText(String.valueOf(accuracy));
			
			eventIDOption = (EditText) findViewById(R.id.eventIDOption);
			eventIDOption.setText(eventID);	

			DebugOption    = (CheckBox) findViewById(R.id.DebugOption);
			// toggle flips the current state, so this checks the box only if it starts unchecked.
			if (debug){
				DebugOption.toggle();	
			}
		}

		
	}
