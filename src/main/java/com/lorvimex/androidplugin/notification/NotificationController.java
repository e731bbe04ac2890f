/*
 * Schedules, cancels and tracks local notifications from a headless fragment that gets its
 * activity, alarm manager and helpers in init once it is attached. Each schedule method builds a
 * Notification, wraps it in a broadcast PendingIntent for NotificationPublisher keyed by the
 * request code, and sets an exact or repeating alarm. It then records the code in a persisted
 * string list and a row in the local database. Cancel and clear-all rebuild matching
 * PendingIntents from the code alone. loadAlarms replaces the in-memory code list with the
 * persisted one and reports it through the callback.
 */
package com.lorvimex.androidplugin.notification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.lorvimex.androidplugin.sql.AlarmData;
import com.lorvimex.androidplugin.sql.LocalNotificationDBHelper;
import com.lorvimex.androidplugin.time.TimeController;
import com.lorvimex.androidplugin.utils.CalendarUtil;
import com.lorvimex.androidplugin.utils.SaveController;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * setExact is an API 19 call; the annotation silences the lint check for it and for other newer
 * calls here.
 */
@SuppressLint("NewApi")
public class NotificationController extends Fragment{
	
	/**
	 * Set in init. The schedule, cancel and clear methods use it and the helpers created alongside
	 * it, so they need the fragment to have reached onActivityCreated first.
	 */
	private Activity activity;
	private AlarmManager alarmManager;
	private SaveController saveController;
	private INotificationCallback notificationCallback;
	
	private static final String notificationRequestCode = "notificationRequestCode";
	private static final String notificationSharedPref = "notificationSharedPref";
	
	private LocalNotificationDBHelper db;
	private TimeController timeController;
	
	private NotificationManager myNotificationManager;
	/**
	 * Running count shown as the notification's number. It grows with each created notification
	 * and restarts at 0 with each new controller.
	 */
	private int numMessages = 0;
	
	/**
	 * Request codes as decimal strings, in scheduling order and without duplicates, mirrored to
	 * shared storage through saveController after each change. It starts empty, so codes from
	 * earlier sessions are present only after loadAlarms.
	 */
	private ArrayList<String> requestCodeCollection = new ArrayList<String>();

	private final String TAG = "NotificationController";
	
	public NotificationController(){
		
	}

	// ----------------------------fragment--------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		  super.onSaveInstanceState(outState);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs init only once the hosting activity has finished its own creation, after the
		// fragment transaction from NotificationPlugin.init has executed.
		init();
	}	
	// ----------------------------fragment end--------------------------------

	public void init(){
		activity = getActivity();
		// Kept if already present, because the schedule methods also fill it lazily.
		if(alarmManager == null){
			alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		}
		// init time and save controllers
		timeController = new TimeController(activity);
		saveController = new SaveController(activity);
		// the local notification table that NotificationService reschedules from after a reboot
		db = new LocalNotificationDBHelper(activity);
	}
	
	public void setNotificationCallback(INotificationCallback notificationCallback){
		this.notificationCallback = notificationCallback;
	}
	
	// schedules a notification the given number of minutes from now
	public void scheduleNotification(String notificationTitle, int requestCode, String notificationMessage, String notificationTickerMessage, boolean enableVibrate, boolean enableSound, int timeInMinute, int isDebug){
		// create notification object
		Notification n =  createSimpleNotification(requestCode, notificationTitle, notificationMessage, notificationTickerMessage, enableVibrate, enableSound);
		
	 	// The extras carry the built notification and its id to NotificationPublisher. The request
	 	// code doubles as the notification id, so NotificationManager.cancel(requestCode) can
	 	// later remove the shown notification.
	 	Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
	 	notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, requestCode);
	 	notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, n);
	 	notificationIntent.putExtra(NotificationPublisher.IS_DEBUG, isDebug);
	 	notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_REQUEST_CODE, requestCode);
 		// FLAG_UPDATE_CURRENT with the same request code replaces the extras of an existing
 		// PendingIntent, and AlarmManager then replaces any alarm already set with it.
 		// Rescheduling a code therefore overrides its earlier alarm.
 		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
 		
 		
		// get time for schedule notification using minute
	 	Calendar mCal = Calendar.getInstance();
		mCal.setTimeInMillis(System.currentTimeMillis());
		// Example: at 10:00 with timeInMinute 30, the target is 10:30. A zero or negative value
		// gives a time already reached, and the alarm fires at once.
		mCal.add(Calendar.MINUTE, timeInMinute);
 		
		long targetExecuteTime = mCal.getTimeInMillis();

		if(alarmManager == null){
			alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		}
		
		// RTC_WAKEUP uses wall-clock time and wakes the device; setExact asks for delivery at that
		// time without batching.
		alarmManager.setExact(AlarmManager.RTC_WAKEUP, targetExecuteTime, pendingIntent);
		
		// The code list and the database row are written only after the alarm was set.
		SearchAndSaveRequestCode(requestCode);
		saveScheduleRow(notificationTitle, requestCode, "0", "0", targetExecuteTime);
	}
	
	// schedules a notification at a specific time of day
	public void scheduleNotification(String notificationTitle, int requestCode, int hour, int minute, int sec, int amOrPMField, String notificationMessage, String notificationTickerMessage,boolean enableVibrate, boolean enableSound, int isDebug){
		Notification n =  createSimpleNotification(requestCode, notificationTitle, notificationMessage, notificationTickerMessage, enableVibrate, enableSound);
	 	Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
	 	notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, requestCode);
	 	notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, n);
	 	notificationIntent.putExtra(NotificationPublisher.IS_DEBUG, isDebug);
	 	notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_REQUEST_CODE, requestCode);
 		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// CalendarUtil turns the hour, minute, second and AM/PM field into the wall-clock target
		// time.
		Calendar mCal = CalendarUtil.getCalendarAlarm(hour, minute, sec, amOrPMField);
		
		long targetExecuteTime = mCal.getTimeInMillis();

		if(alarmManager == null){
			alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		}
		
		alarmManager.setExact(AlarmManager.RTC_WAKEUP, targetExecuteTime, pendingIntent);
		SearchAndSaveRequestCode(requestCode);
		saveScheduleRow(notificationTitle, requestCode, "0", "0", targetExecuteTime);
	}
		
	/**
	 * timeInMillis is an absolute epoch time in milliseconds, passed unchanged to the alarm and to
	 * the stored row.
	 */
	public void scheduleNotification(String notificationTitle, int requestCode, long cTime, long timeInMillis,  String notificationMessage, String notificationTickerMessage, boolean enableVibrate, boolean enableSound, int isDebug){
		Notification n =  createSimpleNotification(requestCode, notificationTitle, notificationMessage, notificationTickerMessage, enableVibrate, enableSound);
	 	Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
	 	notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, requestCode);
	 	notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, n);
	 	notificationIntent.putExtra(NotificationPublisher.IS_DEBUG, isDebug);
	 	notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_REQUEST_CODE, requestCode);
 		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		if(alarmManager == null){
			alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		}

		alarmManager.setExact(AlarmManager.RTC_WAKEUP,timeInMillis,pendingIntent);
		SearchAndSaveRequestCode(requestCode);
		saveScheduleRow(notificationTitle, requestCode, "0", "0", timeInMillis);

	}
	
	/**
	 * Takes a prebuilt notification. recurringTime is in milliseconds and serves as both the first
	 * delay and the period.
	 */
	public void scheduleRepeatingNotification(String notificationTitle, int requestCode, Notification notification, int recurringTime, int isDebug){
		Intent notifyIntent = new Intent(activity, NotificationPublisher.class);
		notifyIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, requestCode);
		notifyIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
		notifyIntent.putExtra(NotificationPublisher.IS_DEBUG, isDebug);
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCode, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Used only for the stored row: the first fire time in wall-clock terms, with
		// recurringTime truncated to whole seconds. For example, 90500 ms gives now plus 90 s.
		calendar.add(Calendar.SECOND, recurringTime/1000);
		
		if(alarmManager == null){
			alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		}	
		// ELAPSED_REALTIME counts from boot and does not wake the device, so a repeat that falls
		// during sleep is delivered at the next wake. Example: recurringTime 60000 fires 60 s from
		// now, then every 60 s.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
		         SystemClock.elapsedRealtime() + recurringTime, recurringTime, pendingIntent);
		SearchAndSaveRequestCode(requestCode);
		// Stored with isRepeating "1" and the interval as its millisecond string.
		saveScheduleRow(notificationTitle, requestCode, "1", String.valueOf(recurringTime), calendar.getTimeInMillis());

	}
	
	// cancel a scheduled notification by its request code
	public void cancelScheduledNotification(int requestCode, int isDebug){
		
		// The intent carries no extras. PendingIntent matching compares action, data, component,
		// categories and request code but not extras, so this finds the PendingIntent created at
		// scheduling time.
		Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
		PendingIntent pi = PendingIntent.getBroadcast(activity, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pi);
		//cancel pending intent
		if(alarmManager == null){
			alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		}
		alarmManager.cancel(pi);
		// Cancelling the PendingIntent itself voids it, so a later getBroadcast with this code
		// creates a fresh one.
		pi.cancel();

		//cancel notification if for in the show state
		NotificationManager NM = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// This works because the notification was posted with the request code as its id; it
		// removes the notification from the bar if it is already shown.
		NM.cancel(requestCode);
		// The list and database entries are removed last, after the alarm and the notification are
		// gone.
		searchAndRemoveRequestCode(requestCode);
		db.deleteAlarmByRequestCode(String.valueOf(requestCode));
		
		if(isDebug == 1){
			Toast.makeText(activity, "[NotificationController]: PendingIntent canceled successfully", Toast.LENGTH_SHORT).show();
		}

	}
	
	// returns 1 if the current activity was opened from a notification
	public int GetExtra() {
		
		// Reads the intent that started the hosting activity. The tap intent built in
		// createSimpleNotification carries IS_OPEN_BY_NOTIFICATION set to 1.
		Intent intent = activity.getIntent();
		Bundle bundle = intent.getExtras();
		
	    if( bundle != null ) {
	    	
	    	System.out.println("[NotificationController] check message: " + bundle.getInt(Constants.ACTION.IS_OPEN_BY_NOTIFICATION));
	    	// getInt yields 0 when the extras lack the key, so any other launch reports 0.
	    	return bundle.getInt(Constants.ACTION.IS_OPEN_BY_NOTIFICATION);
	    	
	    } else {
	    	System.out.println("[NotificationController] no extras message!");
	    	return 0;
	    }
	 }
	
	/**
	 * Adds a code only if it is absent, then persists the whole list. A repeated code keeps its
	 * first position and skips the write.
	 */
	private void SearchAndSaveRequestCode(int requestCode){
		if(requestCodeCollection != null){
			if(!searchRequestCode(requestCode)){
			 	    requestCodeCollection.add(String.valueOf(requestCode));
			 	    saveController.saveArrayString(notificationSharedPref, notificationRequestCode, requestCodeCollection);
			}
		}	
	}
	
	//remove all the save alarm
	public void removeAllSaveAlarm(){
		NotificationManager NM = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		if(requestCodeCollection != null){
			
			// Each stored string is parsed back to the int request code, and the bare intent
			// matches the scheduled PendingIntent as in cancelScheduledNotification. Only codes in
			// memory are covered, so after a restart loadAlarms must run first.
			for (String request_code : requestCodeCollection) {
				Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
				PendingIntent pi = PendingIntent.getBroadcast(activity, Integer.parseInt(request_code), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				alarmManager.cancel(pi);
				//cancel message in notification bar
				NM.cancel(Integer.parseInt(request_code));
				db.deleteAlarmByRequestCode(request_code);
			}
			// Cleared and persisted as an empty list only after every alarm in it has been
			// cancelled.
			requestCodeCollection.clear();
			saveController.saveArrayString(notificationSharedPref, notificationRequestCode, requestCodeCollection);
		}
	}
	
	// load the saved request codes and report them to the callback
	public void loadAlarms(){
		// Cleared first, so the in-memory list stays empty if loading fails.
		requestCodeCollection.clear();
		// saveController is null before init, and that case reports a load failure.
		if(saveController != null){
			ArrayList<String> nList = saveController.loadArrayString(notificationSharedPref, notificationRequestCode);
			if (nList != null){
				// Replaces the list object with the loaded one; later adds and removes act on it.
				requestCodeCollection = nList;
				if(notificationCallback != null){
		 			if(requestCodeCollection.size() > 0){
		 				// Reports the list's toString form; for example, codes 5 and 7 give "[5,
		 				// 7]". An empty list reports an empty string.
		 				notificationCallback.NotificationLoadComplete(requestCodeCollection.toString());
		    		}else{
		    			notificationCallback.NotificationLoadComplete("");
		    		}
				}
			}else{
				if(notificationCallback != null)
					notificationCallback.NotificationLoadFail();
			}
		}else {
			if(notificationCallback != null)
				notificationCallback.NotificationLoadFail();
		}
	}	
	
	/**
	 * Compares decimal strings, which matches how the codes are stored.
	 */
	public boolean searchRequestCode(int requestCode){
		boolean result = false;
		String r_request = String.valueOf(requestCode);
		if(requestCodeCollection != null){
			for (String request_code : requestCodeCollection) {
				if(r_request.equals(request_code)){
					return true;
				}
			}
		}
		return result;
	}
	
	public void searchAndRemoveRequestCode(int requestCode){
		String r_request = String.valueOf(requestCode);
		if(requestCodeCollection != null){
			// size is read once. The break after removing the first match keeps the loop from
			// reading past the shrunk list.
			for(int i=0, size=requestCodeCollection.size();i<size;i++){
				if(r_request.equals(requestCodeCollection.get(i))){
					requestCodeCollection.remove(i);
					break;
				}
			}
		}
		// Persists the list even when the code was absent.
		saveController.saveArrayString(notificationSharedPref, notificationRequestCode, requestCodeCollection);
	}
	
	/**
	 * Adds the schedule to the local notification table, as SQLTest.SaveSQL writes a row, with
	 * times as epoch-millisecond strings. addAlarm replaces an earlier row with the same code.
	 */
	private void saveScheduleRow(String title, int requestCode, String isRepeating, String interval, long targetTime){
		// Row fields in order: title, code, repeat flag, interval, the creation time taken now,
		// and the target time.
		db.addAlarm(new AlarmData(title, String.valueOf(requestCode), isRepeating, interval, String.valueOf(System.currentTimeMillis()), String.valueOf(targetTime)));
	}
	
	public Notification createSimpleNotification(int requestCode, String title, String contextText, String tickerMessage, boolean enableVibrate, boolean enableSound){
		// Built with the hosting activity as context; the title, text and ticker come straight
		// from the caller.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(activity);
		mBuilder
		.setContentTitle(title)
		.setContentText(contextText)
		.setTicker(tickerMessage);
		
		//set icon which shown on the notification bar
		Resources res = activity.getResources();
		// Resources are looked up by name in the app's package. getIdentifier returns 0 if no
		// drawable named ic_launcher or raw resource named alert exists.
		int drawableIDR = res.getIdentifier("ic_launcher", "drawable", activity.getPackageName());
		int soundIDR = res.getIdentifier("alert", "raw", activity.getPackageName()); 
		
		mBuilder.setSmallIcon(drawableIDR);
		
		// Pre-increment, so the first notification built shows 1.
		mBuilder.setNumber(++numMessages);
        // Auto-cancel removes the notification from the bar once it is tapped.
        mBuilder.setAutoCancel(true);
        // The pattern alternates wait and vibrate durations in milliseconds, starting with a 1 s
        // wait.
        if (enableVibrate)
            mBuilder.setVibrate(new long[] {1000, 1000, 1000, 1000, 1000});
        // Red light, 3 s on and 3 s off, on devices that support it.
        mBuilder.setLights(Color.RED, 3000, 3000);
        if (enableSound)
            mBuilder.setSound(Uri.parse("android.resource://" + activity.getPackageName() + "/" + soundIDR));		

        // Tapping reopens the hosting activity's own class, tagged with the extra that GetExtra
        // reads.
        Intent resultIntent = new Intent(activity, activity.getClass());
        resultIntent.putExtra(Constants.ACTION.IS_OPEN_BY_NOTIFICATION, 1);
        resultIntent.setAction(Constants.ACTION.MAIN_ACTION);
    	// Using the request code as this PendingIntent's code keeps the tap intents of different
    	// notifications apart; FLAG_UPDATE_CURRENT refreshes the extras when a code is reused.
    	PendingIntent resultPendingIntent = PendingIntent.getActivity(activity, requestCode, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);		

		mBuilder.setContentIntent(resultPendingIntent);
		
		return mBuilder.build();
	}
}
