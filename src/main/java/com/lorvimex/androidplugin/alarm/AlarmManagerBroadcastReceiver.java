/*
 * Handles a fired alarm broadcast: posts the Notification parcelled in the intent under its id,
 * starts AlarmService with the sound and vibrate flags, and opens AlarmDialogActivity. A partial
 * wake lock is held from the start to the end of onReceive so the CPU stays awake for these steps.
 */
package com.lorvimex.androidplugin.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {
	
	@Override
    public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");
        //Acquire the lock
        wl.acquire();
        Bundle extras = intent.getExtras();
        // Read the one-time flag (not used further)
        if(extras != null){
        	extras.getBoolean(AlarmConstants.ACTION.ONE_TIME, Boolean.FALSE);
        }
        Notification notification = (Notification) intent.getParcelableExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION);
        // Missing extras default to 0: no id means no notification below, and missing flags reach
        // AlarmService as 0.
        int noticationId = intent.getIntExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION_ID, 0);
        int hasSound = intent.getIntExtra(AlarmConstants.ACTION.ALARM_HAS_SOUND, 0);
        int hasVibrate = intent.getIntExtra(AlarmConstants.ACTION.ALARM_HAS_VIBRATE, 0);
        Log.d("reciever: ","[AlarmPlugin] es "+hasSound + " ev "+hasVibrate);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	     // Id 0 counts as missing, so an alarm scheduled with id 0 still starts the service and
	     // the dialog but posts no notification.
	     if (notificationManager != null && notification != null && noticationId != 0) {
	    	 notificationManager.notify(noticationId, notification);
	     }
	     // Start the alarm service
	     Intent broadcastRecvIntent = new Intent(context,AlarmService.class);
	     broadcastRecvIntent.putExtra(AlarmConstants.ACTION.ALARM_HAS_SOUND, hasSound);
	     broadcastRecvIntent.putExtra(AlarmConstants.ACTION.ALARM_HAS_VIBRATE, hasVibrate);
	     context.startService(broadcastRecvIntent ); 
	     // Show the screen whose button stops the ringing; a receiver has no activity, so it takes a
	     // new task.
	     Intent dialogIntent = new Intent(context, AlarmDialogActivity.class);
	     dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	     context.startActivity(dialogIntent);
        //Release the lock
        wl.release();
    }
	
}
