/*
 * Activity opened by the notification from showNotification(). It shows the tracker layout and
 * cancels every notification this app has posted, including the one that opened it.
 */
package com.dratara.mountainTrack;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

public class MessageActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gpstracker);
    
    NotificationManager mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);  
    mNotifyManager.cancelAll(); 
  }
}
