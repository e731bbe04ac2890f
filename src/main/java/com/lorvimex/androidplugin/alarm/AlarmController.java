/*
 * Schedules alarm notifications through AlarmManager from a Fragment attached to the host
 * activity, and keeps the scheduled ids in a list saved with SaveController. onActivityCreated
 * calls init, which sets the context, AlarmManager and SaveController; every other method needs
 * those, so none may run before it. Each scheduling method builds a Notification, packs it with
 * the id and the debug, sound and vibrate flags into a broadcast intent for
 * AlarmManagerBroadcastReceiver, schedules it and then records the id. cancelAlarm and
 * removeAllSaveAlarm rebuild a matching PendingIntent to cancel, while loadAlarms restores the
 * saved ids and reports through IAlarmCallback.
 */
package com.lorvimex.androidplugin.alarm;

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
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lorvimex.androidplugin.utils.CalendarUtil;
import com.lorvimex.androidplugin.utils.SaveController;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("NewApi")
public class AlarmController extends Fragment{
	
	/**
	 * Application context taken in init; every system service lookup, intent and PendingIntent
	 * here goes through it, and it stays null until init runs.
	 */
	private Context context;
	private Activity activity;
	private AlarmManager am;
	private SaveController saveController;
	private IAlarmCallback iAlarmCallback;
	/**
	 * File and key names handed to SaveController for the saved id list; saves and loads use the
	 * same pair, so changing either makes ids saved under the old names unreachable.
	 */
	private static final String alarmSharedPref = "alarmSharedPref";
	private static final String alarmRequestCode = "alarmRequestCode";
	private AudioManager audioManager;
	/**
	 * Copied into each scheduled intent under ALARM_IS_DEBUG at scheduling time, so SetDebug only
	 * affects alarms scheduled after it.
	 */
	private boolean isDebug = false;
	/**
	 * Counts every notification built by this instance across all ids and is shown as the
	 * notification number; nothing in this class resets it.
	 */
	private int numMessages = 0;
	/**
	 * Scheduled ids as decimal strings, e.g. 7 is kept as "7"; it starts empty on each new
	 * instance and only loadAlarms fills it from storage.
	 */
	private ArrayList<String> requestCodeCollection = new ArrayList<String>();
	/**
	 * The listener is used only by loadAlarms; without one, loading still happens but reports
	 * nothing.
	 */
	public void setAlarmCallBackListener(IAlarmCallback iAlarmCallback){
		this.iAlarmCallback = iAlarmCallback;
	}
	@Override     
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
	}  
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState) {
		  super.onActivityCreated(savedInstanceState);
		  init();
	  }
	 @Override
	 public void onResume() {
		  super.onResume();
	 }
	 @Override
	 public void onPause() {
		  super.onPause();
	 }
	 
	public void SetDebug(boolean value){
		isDebug = value;
	}
	/**
	 * Can also be called directly; each call replaces saveController, while audioManager is
	 * fetched only the first time.
	 */
	public void init(){
		activity = this.getActivity();
		context = activity.getApplicationContext();
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		saveController = new SaveController(context);
		if(audioManager == null){
			audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		}
	}
	/**
	 * Builds an ongoing notification that is not auto-cancelled; the icon and sound come from the
	 * host package's ic_launcher drawable and raw alert resource looked up by name, and tapping it
	 * relaunches the host activity. Every scheduling method passes false for hasVibration and
	 * hasSound, so the notification they carry is silent, leaving sound and vibration to
	 * AlarmService through the int flags.
	 */
	public Notification createSimpleNotification(int id,String title,String contentText,String ticker,boolean hasVibration,boolean hasSound){
		NotificationCompat.Builder builder = new NotificationCompat.Builder(activity);
		builder.setContentTitle(title);
		builder.setContentText(contentText);
		builder.setTicker(ticker);
		Resources resources = context.getResources();
		int iconResource = resources.getIdentifier("ic_launcher", "drawable", activity.getPackageName());
		int iconResourceSound = resources.getIdentifier("alert", "raw", activity.getPackageName());
		
		builder.setSmallIcon(iconResource);
		// E.g. the third notification built by this instance shows 3, whatever its id.
		numMessages += 1;
		builder.setNumber(numMessages);
		builder.setAutoCancel(false);
		builder.setOngoing(true);
		if(hasVibration){
			// Vibration
			long[] pattern = {1000, 1000, 1000, 1000, 1000};
			builder.setVibrate(pattern);
		}
		// LED
		builder.setLights(Color.RED, 3000,3000);
		if(hasSound){
			// The URI holds the numeric id of raw/alert; getIdentifier gives 0 when no such
			// resource exists.
			builder.setSound(Uri.parse("android.resource://"+ activity.getPackageName() + "/" + iconResourceSound));
		}
		// Targets the host activity's own class, so tapping reopens whichever activity hosts this
		// fragment, with isOpenByNotification set to 1.
		Intent notifyIntent = new Intent(activity,activity.getClass());
		notifyIntent.putExtra("isOpenByNotification",1);
		notifyIntent.setAction("com.lorvimex.androidplugin.MainActivity");
		// Lets the intent match components of a package in the stopped state.
		notifyIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		// Using id as the request code gives each id its own content PendingIntent, and
		// FLAG_UPDATE_CURRENT refreshes its extras when the id is reused.
		PendingIntent notifyPendingIntent = PendingIntent.getActivity(activity, id, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		builder.setContentIntent(notifyPendingIntent);
		Notification notification = builder.build();
		return notification;
	}
	
	// use for single alarm
	public void setAlarm(int notificationId,int fireHour ,int fireMinute, int fireSecond,int deltaHour, String title,String contentText, String tickerText,boolean hasVibration,boolean hasSound){
		// The notification is built now and travels inside the broadcast as a parcelable, so the
		// receiver posts what was built at scheduling time.
		Notification notification = createSimpleNotification(notificationId,title,contentText,tickerText,false,false);
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		// ONE_TIME is true only in setAlarm and setExactAlarm; the repeating methods put false.
		intent.putExtra(AlarmConstants.ACTION.ONE_TIME, Boolean.TRUE);
		intent.putExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION_ID, notificationId);
        intent.putExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION, notification);
        intent.putExtra(AlarmConstants.ACTION.ALARM_IS_DEBUG,isDebug);
        // Sound and vibration go as ints, 1 or 0, which the receiver forwards to AlarmService
        // unchanged.
        intent.putExtra(AlarmConstants.ACTION.ALARM_HAS_VIBRATE,hasVibration ? 1:0);
        intent.putExtra(AlarmConstants.ACTION.ALARM_HAS_SOUND,hasSound ? 1:0);
        // The id is the request code: scheduling again with the same id matches the existing
        // PendingIntent, whose extras FLAG_UPDATE_CURRENT replaces, so the new alarm replaces the
        // old one.
        PendingIntent sender = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // CalendarUtil gives a wall-clock Calendar, which matches the RTC_WAKEUP clock used below.
        Calendar updateTime = CalendarUtil.getCalendarAlarm(fireHour, fireMinute, fireSecond, deltaHour);
        // set lets the system defer or batch delivery on newer platforms; setExactAlarm uses
        // setExact instead.
        am.set(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), sender);
        // The id is recorded only after scheduling; an id already in the list is not added again.
        this.SearchAndSaveRequestCode(notificationId);
	}
	/**
	 * Same intent, request code and bookkeeping as setAlarm, but setExact asks for delivery at the
	 * trigger time itself. All scheduling methods use the id as request code, so reusing an id
	 * here also replaces a repeating alarm set with that id.
	 */
	public void setExactAlarm(int notificationId,int fireHour ,int fireMinute, int fireSecond,int deltaHour, String title,String contentText, String tickerText,boolean hasVibration,boolean hasSound){
		Notification notification = createSimpleNotification(notificationId,title,contentText,tickerText,false,false);
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		intent.putExtra(AlarmConstants.ACTION.ONE_TIME, Boolean.TRUE);
		intent.putExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION_ID, notificationId);
        intent.putExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION, notification);
        intent.putExtra(AlarmConstants.ACTION.ALARM_IS_DEBUG,isDebug);
        intent.putExtra(AlarmConstants.ACTION.ALARM_HAS_VIBRATE,hasVibration ? 1:0);
        intent.putExtra(AlarmConstants.ACTION.ALARM_HAS_SOUND,hasSound ? 1:0);
        PendingIntent sender = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar updateTime = CalendarUtil.getCalendarAlarm(fireHour, fireMinute, fireSecond, deltaHour);
        am.setExact(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), sender);
        this.SearchAndSaveRequestCode(notificationId);
	}
	// use for repeating alarm with inexact timing
	public void setInExactRepeatingAlarm(int notificationId,int fireHour ,int fireMinute, int fireSecond,int deltaHour,long interval, String title,String contentText, String tickerText,boolean hasVibration,boolean hasSound){
		Notification notification = createSimpleNotification(notificationId,title,contentText,tickerText,false,false);
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		// With ONE_TIME false, the one PendingIntent keeps firing with the same parcelled
		// notification each time.
		intent.putExtra(AlarmConstants.ACTION.ONE_TIME, Boolean.FALSE);
		intent.putExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION_ID, notificationId);
        intent.putExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION, notification);
        intent.putExtra(AlarmConstants.ACTION.ALARM_IS_DEBUG,isDebug);
        intent.putExtra(AlarmConstants.ACTION.ALARM_HAS_VIBRATE,hasVibration ? 1:0);
        intent.putExtra(AlarmConstants.ACTION.ALARM_HAS_SOUND,hasSound ? 1:0);
        Log.d("Controller: ","[AlarmPlugin] hasSound "+(hasSound ? 1:0) + " hasVibrate "+(hasVibration ? 1:0));
        PendingIntent sender = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar updateTime = CalendarUtil.getCalendarAlarm(fireHour, fireMinute, fireSecond, deltaHour);
        // interval is in milliseconds after the first trigger; setInexactRepeating lets the system
        // shift each delivery.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), interval, sender);
        this.SearchAndSaveRequestCode(notificationId);
	}
	/**
	 * Like setInExactRepeatingAlarm with the interval fixed at AlarmManager.INTERVAL_DAY,
	 * 86,400,000 ms.
	 */
	public void setInExactPerDayRepeatingAlarm(int notificationId,int fireHour ,int fireMinute, int fireSecond,int deltaHour, String title,String contentText, String tickerText,boolean hasVibration,boolean hasSound){
		// repeats once a day with inexact timing
		Notification notification = createSimpleNotification(notificationId,title,contentText,tickerText,false,false);
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		intent.putExtra(AlarmConstants.ACTION.ONE_TIME, Boolean.FALSE);
		intent.putExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION_ID, notificationId);
        intent.putExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION, notification);
        intent.putExtra(AlarmConstants.ACTION.ALARM_IS_DEBUG,isDebug);
        intent.putExtra(AlarmConstants.ACTION.ALARM_HAS_VIBRATE,hasVibration ? 1:0);
        intent.putExtra(AlarmConstants.ACTION.ALARM_HAS_SOUND,hasSound ? 1:0);
        PendingIntent sender = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar updateTime = CalendarUtil.getCalendarAlarm(fireHour, fireMinute, fireSecond, deltaHour);
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
        this.SearchAndSaveRequestCode(notificationId);
	}
	// use for repeating alarm with exact timing
	public void setRepeatingAlarm(int notificationId,int fireHour ,int fireMinute, int fireSecond,int deltaHour,long interval, String title,String contentText, String tickerText,boolean hasVibration,boolean hasSound){
		Notification notification = createSimpleNotification(notificationId,title,contentText,tickerText,false,false);
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		intent.putExtra(AlarmConstants.ACTION.ONE_TIME, Boolean.FALSE);
		intent.putExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION_ID, notificationId);
        intent.putExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION, notification);
        intent.putExtra(AlarmConstants.ACTION.ALARM_IS_DEBUG,isDebug);
        intent.putExtra(AlarmConstants.ACTION.ALARM_HAS_VIBRATE,hasVibration ? 1:0);
        intent.putExtra(AlarmConstants.ACTION.ALARM_HAS_SOUND,hasSound ? 1:0);
        PendingIntent sender = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar updateTime = CalendarUtil.getCalendarAlarm(fireHour, fireMinute, fireSecond, deltaHour);
        // Takes the same millisecond interval as the inexact variant; the first firing is at the
        // wall-clock time from CalendarUtil.
        am.setRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), interval, sender);
        this.SearchAndSaveRequestCode(notificationId);
	}
	
	
	/**
	 * Inexact repeating alarm on the boot-based clock, so firings are unaffected by changes to the
	 * wall clock. Example: a target 300,000 ms after the current wall time with elapsedRealtime at
	 * 3,600,000 gives a trigger of 3,900,000; a target already past gives a trigger below the
	 * current elapsed time.
	 */
	public void setInExactRepeatingAlarmElapseRealTimeWakeUp(int notificationId,int fireHour ,int fireMinute, int fireSecond,int deltaHour,long interval, String title,String contentText, String tickerText,boolean hasVibration,boolean hasSound){
		Notification notification = createSimpleNotification(notificationId,title,contentText,tickerText,false,false);
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		intent.putExtra(AlarmConstants.ACTION.ONE_TIME, Boolean.FALSE);
		intent.putExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION_ID, notificationId);
        intent.putExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION, notification);
        intent.putExtra(AlarmConstants.ACTION.ALARM_IS_DEBUG,isDebug);
        intent.putExtra(AlarmConstants.ACTION.ALARM_HAS_VIBRATE,hasVibration ? 1:0);
        intent.putExtra(AlarmConstants.ACTION.ALARM_HAS_SOUND,hasSound ? 1:0);
        PendingIntent sender = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar updateTime = CalendarUtil.getCalendarAlarm(fireHour, fireMinute, fireSecond, deltaHour);
        
        // ELAPSED_REALTIME_WAKEUP measures from boot, so the wall-clock time from CalendarUtil is
        // moved onto that clock.
        long trigger = SystemClock.elapsedRealtime() + updateTime.getTimeInMillis() - System.currentTimeMillis();
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, interval, sender);
        this.SearchAndSaveRequestCode(notificationId);
	}
	/**
	 * Stops AlarmService whether the receiver or playAlarm started it; scheduled alarms and posted
	 * notifications stay.
	 */
	public void stopAlarm(){
		// Stop the ringtone
		Intent intent = new Intent(context, AlarmService.class);
        context.stopService(intent);
	}
	/**
	 * Starts AlarmService at once with the same 1 or 0 extras the receiver sends, without
	 * scheduling anything, posting a notification or opening the dialog.
	 */
	public void playAlarm(boolean hasVibration,boolean hasSound){
		Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra(AlarmConstants.ACTION.ALARM_HAS_VIBRATE,hasVibration ? 1:0);
        intent.putExtra(AlarmConstants.ACTION.ALARM_HAS_SOUND,hasSound ? 1:0);
        context.startService(intent);
	}
	/**
	 * Appends the id only if absent and then writes the whole list; e.g. scheduling id 7 twice
	 * leaves one "7" and saves once.
	 */
	private void SearchAndSaveRequestCode(int noticationId){
		if(!searchRequestCode(noticationId)){
			requestCodeCollection.add(String.valueOf(noticationId));
			saveController.saveArrayString(alarmSharedPref,alarmRequestCode, requestCodeCollection);
		}
	}
	/**
	 * Rebuilds the broadcast PendingIntent with the same receiver component and request code;
	 * extras are not part of PendingIntent matching, so this bare intent still finds the scheduled
	 * one. It also removes the posted notification with that id and drops the id from the saved
	 * list.
	 */
	public void cancelAlarm(int noticationId){
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, noticationId, intent, 0);
        am.cancel(sender);
        NotificationManager notifMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifMgr.cancel(noticationId);
        searchAndRemoveRequestCode(noticationId);
	}
	/**
	 * Works from the in-memory list, not storage, so on a new instance loadAlarms must run first
	 * or saved alarms stay scheduled. Each listed id has its alarm and posted notification
	 * cancelled, then the empty list is saved.
	 */
	public void removeAllSaveAlarm(){
		NotificationManager notifMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(requestCodeCollection != null){
			for(String code: requestCodeCollection){
				Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
				// Ids were stored with String.valueOf, so parseInt gives back the same request
				// code.
				PendingIntent sender = PendingIntent.getBroadcast(context, Integer.parseInt(code), intent, 0);
		        am.cancel(sender);
		        notifMgr.cancel(Integer.parseInt(code));
			}
		}
		requestCodeCollection.clear();
		saveController.saveArrayString(alarmSharedPref,alarmRequestCode, requestCodeCollection);
	}
	public void loadAlarms(){
		// Cleared first, so on either failure path the in-memory list ends up empty.
		requestCodeCollection.clear();
		if(saveController != null){
			ArrayList<String> tmp = saveController.loadArrayString(alarmSharedPref,alarmRequestCode);
			if(tmp != null){
				requestCodeCollection = tmp;
				if(iAlarmCallback != null){
					if(requestCodeCollection.size() > 0){
						// Uses the List toString format: ids 3 and 7 report "[3, 7]"; an empty
						// saved list reports an empty string instead of "[]".
						iAlarmCallback.AlarmLoadComplete(requestCodeCollection.toString());
					}else{
						iAlarmCallback.AlarmLoadComplete("");
					}
					
				}
			}else{
				if(iAlarmCallback != null){
					// A null result from SaveController counts as a failure.
					iAlarmCallback.AlarmLoadFail();
				}
			}
		}else{
			// saveController is null until init runs, so loading before init reports failure.
			if(iAlarmCallback != null){
				iAlarmCallback.AlarmLoadFail();
			}
		}
	}
	/**
	 * Linear scan over the decimal strings; e.g. 42 matches only the entry "42", not "420".
	 */
	public boolean searchRequestCode(int noticationId){
		boolean result = false;
		String stringId = String.valueOf(noticationId);
		if(requestCodeCollection != null){
			for(String code:requestCodeCollection){
				if(stringId.equals(code)){
					result = true;
					break;
				}
			}
		}
		return result;
	}
	/**
	 * Removes at most the first matching entry, which suffices since adds skip ids already
	 * present, then saves the list even when nothing matched. remove(index) uses the int position
	 * overload, not removal by value.
	 */
	public void searchAndRemoveRequestCode(int noticationId){
		String stringId = String.valueOf(noticationId);
		if(requestCodeCollection != null){
			for(int index = 0,size = requestCodeCollection.size();index<size;++index){
				if(stringId.equals(requestCodeCollection.get(index))){
					requestCodeCollection.remove(index);
					break;
				}
			}
		}
		saveController.saveArrayString(alarmSharedPref,alarmRequestCode, requestCodeCollection);
	}
}
