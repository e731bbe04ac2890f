/*
 * Attaches one NotificationController fragment to the activity and uses it to schedule twelve
 * notifications that share a title, message, ticker, sound, vibration, interval and request code.
 * Only the id and the hour and minute vary between the calls.
 */
package com.lorvimex.androidplugin.test;

import android.app.Activity;

import com.lorvimex.androidplugin.notification.NotificationController;

public class LocalNotificationTest {
	/**
	 * Created with the object, so the instance already exists when the constructor adds it to the
	 * fragment manager.
	 */
	private NotificationController notificationController = new NotificationController();
	private Activity activity;
	
	public LocalNotificationTest(Activity _activity) {
		// The transaction is committed without waiting, so the fragment may not be attached yet
		// when the constructor returns.
		_activity.getFragmentManager().beginTransaction().add(notificationController, "notificationController").commit();
		
	}
	
	public void setNotification() {
		// Each call passes ID and then increments it, so the twelve calls use 8879 through 8890 in
		// order. The first call gets 8879 and the last gets 8890, which gives every notification a
		// distinct id.
		int ID = 8879;
		int second = 0;
		int interval = 1;
		String message = "message test";
		String ticker = "ticket message";
		boolean playSound = true;
		boolean vibrate = true;
		int requestCode = 0;
		
		//schedule one notification every 5 minutes
		notificationController.scheduleNotification("Test title", ID++, 9, 50, second, interval, message, ticker, playSound, vibrate, requestCode);
		// The hour and minute pairs go up by five minutes from 9:50 to 10:45. For example, 9:55
		// follows 9:50, and 10:0 follows 9:55 because the hour rolls over.
		notificationController.scheduleNotification("Test title", ID++, 9, 55, second, interval, message, ticker, playSound, vibrate, requestCode);
		notificationController.scheduleNotification("Test title", ID++, 10, 0, second, interval, message, ticker, playSound, vibrate, requestCode);
		notificationController.scheduleNotification("Test title", ID++, 10, 5, second, interval, message, ticker, playSound, vibrate, requestCode);
		notificationController.scheduleNotification("Test title", ID++, 10, 10, second, interval, message, ticker, playSound, vibrate, requestCode);
		notificationController.scheduleNotification("Test title", ID++, 10, 15, second, interval, message, ticker, playSound, vibrate, requestCode);
		notificationController.scheduleNotification("Test title", ID++, 10, 20, second, interval, message, ticker, playSound, vibrate, requestCode);
		notificationController.scheduleNotification("Test title", ID++, 10, 25, second, interval, message, ticker, playSound, vibrate, requestCode);
		notificationController.scheduleNotification("Test title", ID++, 10, 30, second, interval, message, ticker, playSound, vibrate, requestCode);
		notificationController.scheduleNotification("Test title", ID++, 10, 35, second, interval, message, ticker, playSound, vibrate, requestCode);
		notificationController.scheduleNotification("Test title", ID++, 10, 40, second, interval, message, ticker, playSound, vibrate, requestCode);
		notificationController.scheduleNotification("Test title", ID++, 10, 45, second, interval, message, ticker, playSound, vibrate, requestCode);
	}
}
