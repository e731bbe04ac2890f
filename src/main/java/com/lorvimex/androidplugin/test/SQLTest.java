/*
 * Exercises LocalNotificationDBHelper with AlarmData records and logs what it finds. Times are
 * stored as strings of epoch milliseconds, and TimeController turns them back into remaining time
 * and formatted dates. Every public method creates the helper on first use, so the methods can be
 * called in any order on one instance, and they all share that helper afterwards.
 */
package com.lorvimex.androidplugin.test;

import android.app.Activity;
import android.util.Log;

import com.lorvimex.androidplugin.sql.AlarmData;
import com.lorvimex.androidplugin.sql.LocalNotificationDBHelper;
import com.lorvimex.androidplugin.time.TimeController;

import java.util.Calendar;
import java.util.List;

/**
 * TAG is used only by SaveSQL, and the other methods log under literal tags.
 */
public class SQLTest {
	private static final String TAG = "MainActivity";

	// SQL
	private LocalNotificationDBHelper db;
	private Activity activity;
	private TimeController timeController;
	
	public SQLTest(Activity _activity) {
		this.activity = _activity;
		this.timeController = new TimeController(this.activity);
	}
	
	/**
	 * Inserts one non-repeating alarm that is due 30 seconds from now.
	 */
	public void SaveSQL() {
		if (db == null) {
			db = new LocalNotificationDBHelper(this.activity);
		}
		// Inserting AlarmData          
		String alarmName = "alarm_5";
		String requestCode = "100005";
		String isRepeating = "0";
		String interval = "0";
		// This is read separately from startTimeInMillis, so the stored start can differ from the
		// logged one by a few milliseconds.
		String startTime = String.valueOf(System.currentTimeMillis());                     
		long startTimeInMillis = System.currentTimeMillis();
		Calendar targetCalendar = Calendar.getInstance();
		targetCalendar.setTimeInMillis(System.currentTimeMillis());
		// If the clock reads 1000000 ms, the target is 1030000, and the logged timeRemaining comes
		// out near 30000.
		targetCalendar.add(Calendar.SECOND, 30);
		
		//check data
		String targetTime = String.valueOf(targetCalendar.getTimeInMillis());
		long targetTimeInMillis = targetCalendar.getTimeInMillis();
		String startDate = timeController.getFormattedDateFromTimestamp(startTimeInMillis);
		Log.d(TAG, "StartTime: " + startTimeInMillis + " targetTime: " + targetTimeInMillis + " timeRemaining: " + (targetTimeInMillis - startTimeInMillis)
				+ " targetDate: " + timeController.getFormattedDateFromTimestamp(targetTimeInMillis) + " StartDate " +startDate);
		// The record stores strings only, which is why the readers below must parse the times back
		// with Long.parseLong.
		db.addAlarm(new AlarmData(alarmName, requestCode, isRepeating, interval, startTime, targetTime));
	}
	/**
	 * Logs every stored alarm along with its time remaining and its target and start dates.
	 */
	public void CheckSQL() {
		if (db == null) {
			db = new LocalNotificationDBHelper(this.activity);
		}
		Log.d("Reading: ", "Reading all contacts..");
        List<AlarmData> alarms = db.getAllAlarms();        
 
        for (AlarmData al : alarms) {
        	// Long.parseLong throws NumberFormatException if a stored time is not a decimal
        	// number, and that ends the loop.
        	long timeRemaining = timeController.getTimeRemaining(Long.parseLong(al.getTargetTime()));
        	String targetDate = timeController.getFormattedDateFromTimestamp(Long.parseLong(al.getTargetTime()));
        	String startDate = timeController.getFormattedDateFromTimestamp(Long.parseLong(al.getStartTime()));
            String log = "Id: "+al.getId()+" ,Name: " + al.getAlarmName() + " ,RequestCode: " + al.getRequestCode() + 
                        " ,IsRepeating: " + al.getIsRepeating() + " ,Interval: " + al.getInterval() + 
                        " ,StartTime: " + al.getStartTime() + " ,TargetTime: " + al.getTargetTime() 
                       + " ,RemainingTime: " + timeRemaining + " ,TargetDate: " + targetDate + " ,StartDate: " + startDate;
                // Writing alarms to log
        Log.d("SaveSQL ", log);
        }
	}
	/**
	 * Deletes alarms whose request code equals _requestCode exactly, comparing the strings with
	 * equals.
	 */
	public void DeleteSQLByRequestCode(String _requestCode) {
		if (db == null) {
			db = new LocalNotificationDBHelper(this.activity);
		}
		List<AlarmData> alarms = db.getAllAlarms();        
        for (AlarmData al : alarms) {
            if(al.getRequestCode().equals(_requestCode)) {
        		Log.d("DeleteSQLByRequestCode", "Deleting Alarm using requestCode: " + _requestCode);
        		// Runs once for each matching row, so if several rows share the code, the helper
        		// gets the same delete call more than once.
        		db.deleteAlarmByRequestCode(_requestCode);
        	}
        }
	}
	/**
	 * Looks up one alarm by request code and logs it. An empty table and a missing code are logged
	 * as two separate outcomes.
	 */
	public void GetSQLByRequestCode(String _requestCode) {
		if (db == null) {
			db = new LocalNotificationDBHelper(this.activity);
		}
		// When the count is zero the method skips the lookup and takes the empty-database branch.
		if (db.getAlarmsCount() > 0) {
			AlarmData alarmData = null;
        	alarmData = db.getAlarmByRequestCode(_requestCode);
        	
	        if (alarmData != null) {
	        	Log.d("GetSQLByRequestCode", "GetSQLByRequestCode using requestCode: " + _requestCode);
	        	long timeRemaining = timeController.getTimeRemaining(Long.parseLong(alarmData.getTargetTime()));
	        	String targetDate = timeController.getFormattedDateFromTimestamp(Long.parseLong(alarmData.getTargetTime()));
	        	String startDate = timeController.getFormattedDateFromTimestamp(Long.parseLong(alarmData.getStartTime()));
	        	
	        	String alarmInfo = "Id: "+ alarmData.getId() +" ,Name: " + alarmData.getAlarmName() + " ,RequestCode: " + alarmData.getRequestCode() + 
		                        " ,IsRepeating: " + alarmData.getIsRepeating() + " ,Interval: " + alarmData.getInterval() + 
		                        " ,StartTime: " + alarmData.getStartTime() + " ,TargetTime: " + alarmData.getTargetTime() 
		                       + " ,RemainingTime: " + timeRemaining + " ,TargetDate: " + targetDate + " ,StartDate: " + startDate;
	        	
	        	Log.d("GetSQLByRequestCode", "GetSQLByRequestCode found alarmData: " + alarmInfo);
	        } else {
	        	Log.d("GetSQLByRequestCode", "no save alarms");
	        }
		} else {
			Log.d("GetSQLByRequestCode", "Failed AlarmData Database is empty");
		}
		
	}
	/**
	 * Does the same lookup as GetSQLByRequestCode, then renames the record it found and writes it
	 * back.
	 */
	public void GetUpdateSQLByRequestCode(String _requestCode) {
		if (db == null) {
			db = new LocalNotificationDBHelper(this.activity);
		}
		if (db.getAlarmsCount() > 0) {
			AlarmData alarmData = null;
        	alarmData = db.getAlarmByRequestCode(_requestCode);
        	
	        if (alarmData != null) {
	        	Log.d("GetSQLByRequestCode", "GetSQLByRequestCode using requestCode: " + _requestCode);
	        	long timeRemaining = timeController.getTimeRemaining(Long.parseLong(alarmData.getTargetTime()));
	        	String targetDate = timeController.getFormattedDateFromTimestamp(Long.parseLong(alarmData.getTargetTime()));
	        	String startDate = timeController.getFormattedDateFromTimestamp(Long.parseLong(alarmData.getStartTime()));
	        	
	        	String alarmInfo = "Id: "+ alarmData.getId() +" ,Name: " + alarmData.getAlarmName() + " ,RequestCode: " + alarmData.getRequestCode() + 
		                        " ,IsRepeating: " + alarmData.getIsRepeating() + " ,Interval: " + alarmData.getInterval() + 
		                        " ,StartTime: " + alarmData.getStartTime() + " ,TargetTime: " + alarmData.getTargetTime() 
		                       + " ,RemainingTime: " + timeRemaining + " ,TargetDate: " + targetDate + " ,StartDate: " + startDate;
	        	
	        	Log.d("GetSQLByRequestCode", "GetSQLByRequestCode found alarmData: " + alarmInfo);
	        	alarmData.setAlarmName("JustUpdated");
	        	// Only the name changes, and the other fields go back unchanged from the record
	        	// that was read.
	        	db.updateAlarm(alarmData);
	        }
		} else {
			Log.d("GetSQLByRequestCode", "Failed AlarmData Database is empty");
		}
		
	}
	
}
