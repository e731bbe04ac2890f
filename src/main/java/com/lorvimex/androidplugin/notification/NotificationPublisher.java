/*
 * Receives the alarm broadcasts set by NotificationController and posts the notification carried
 * in their extras. The public key strings are the extra names both sides share. The controller
 * uses the request code as the notification id, which lets a later cancel by code remove the
 * posted notification.
 */
package com.lorvimex.androidplugin.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationPublisher extends BroadcastReceiver {
    public static String NOTIFICAION_SHARE_PREF_NAME = "notif_AUP";
    public static String NOTIFICAION_SHARE_PREF_KEY = "notif_key_AUP";
	public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION_REQUEST_CODE = "aup_request_code";
	public static String NOTIFICATION = "notification";
    public static String IS_DEBUG = "notification-debug";
	public final String TAG = "[NotificationPublisher]";
	
	private final String tag = "NotificationPublisher";

    public NotificationPublisher(){

    }

    @Override
	public void onReceive(Context context, Intent intent) {
        System.out.println(TAG +"NotificationPublisher"+" onReceive");
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A missing notification extra leaves this null, and the guard below then posts nothing.
		Notification notification = intent.getParcelableExtra(NOTIFICATION);
		intent.getIntExtra(IS_DEBUG, 0);
        // Defaults to 0 when the extra is absent.
        int notificationId = intent.getIntExtra(NOTIFICATION_ID, 0);
        int requestCode = intent.getExtras().getInt(NOTIFICATION_REQUEST_CODE);
        System.out.println(TAG +"NotificationPublisher"+" onReceive request code: "+requestCode);

		if (notificationManager != null && notification != null) {
		  // Posting with an id already shown replaces that notification.
		  notificationManager.notify(notificationId, notification);
		}

	}
	
}
