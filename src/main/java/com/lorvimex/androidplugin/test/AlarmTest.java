/*
 * Drives an AlarmController fragment from a host Activity: the constructor attaches it to the
 * activity, then setAlarm schedules a fixed alarm, and stopAlarm and cancelAlarm end it.
 */
package com.lorvimex.androidplugin.test;

import android.app.Activity;

import com.lorvimex.androidplugin.alarm.AlarmController;

public class AlarmTest {

	private AlarmController alarmController;
	private Activity activity;
	
	public AlarmTest(Activity activity) {
		this.activity = activity;
		
		this.alarmController = new AlarmController();
		// commit() is asynchronous, so the fragment is only attached once the manager runs pending
		// transactions.
		this.activity.getFragmentManager().beginTransaction().add(alarmController, "notificationController").commit();
	}
	
	public void setAlarm() {
		this.alarmController.setInExactRepeatingAlarm(117, 3, 15, 0, 1, 120000L, "AUP Alarm Clock", "Wake up", "Please work work work", true, false);
	}
	
	public void stopAlarm() {
		this.alarmController.stopAlarm();
	}
	public void cancelAlarm() {
		// 117 matches the first argument of setAlarm.
		this.alarmController.cancelAlarm(117);
	}
}
