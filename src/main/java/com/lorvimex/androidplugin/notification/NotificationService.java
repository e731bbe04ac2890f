/*
 * Service built on NotificationWakefulIntentService and started by NotificationOnBootReceiver. Its
 * onHandleIntent logs before and after delegating to the parent's onHandleIntent. It adds no
 * handling of its own.
 */
package com.lorvimex.androidplugin.notification;

import android.app.AlarmManager;
import android.content.Intent;
import android.util.Log;

import com.lorvimex.androidplugin.sql.LocalNotificationDBHelper;
import com.lorvimex.androidplugin.time.TimeController;

public class NotificationService extends NotificationWakefulIntentService{

	private final String TAG = "NotificationService";
	private static NotificationController notificationController;
	private LocalNotificationDBHelper db;
	private TimeController timeController;
	private AlarmManager alarmManager;

	public NotificationService(){
		super("TaskButlerService");
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent){
		Log.d(TAG,"NotificationService trigger onHandleIntent....");
		super.onHandleIntent(intent);
		Log.i("NotificationService", "[NotificationService]: onHandleIntent!!!!!");
	}


}
