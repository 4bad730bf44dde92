/*
 * Outer activity opened by PollingService's titled notifications; it inherits onCreate unchanged.
 * Only the nested activity class sets the tracker layout and logs its own creation.
 */
package com.dratara.mountainTrack;

import android.app.Activity;
import android.os.Bundle;

public class NotificationReceiver extends Activity {

    private static final String NOTIFICATION_TAG = "Receiver";

    public class NotificationReceiverActivity extends Activity {

        @Override  
        protected void onCreate(Bundle savedInstanceState) {  
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_gpstracker);
            System.out.println("\nNotificationReceiver onCreate");
        }
    }

  }
