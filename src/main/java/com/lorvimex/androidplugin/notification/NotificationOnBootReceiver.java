/*
 * Starts NotificationService each time its registered broadcast arrives. It takes
 * NotificationWakefulIntentService's static lock first, so the lock is held before the service
 * starts. It also logs and shows a toast on every delivery.
 */
package com.lorvimex.androidplugin.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class NotificationOnBootReceiver extends BroadcastReceiver{
	private final String TAG = "NotifyBootReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(TAG,"NotificationOnBootReceiver trigger onReceive....");
		Toast.makeText(context, "NotifyBootReceiverNotificationOnBootReceiver trigger onReceive....", Toast.LENGTH_SHORT).show();
		NotificationWakefulIntentService.acquireStaticLock(context);
		context.startService(new Intent(context, NotificationService.class));
	}

}
