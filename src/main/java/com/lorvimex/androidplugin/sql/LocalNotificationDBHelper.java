/*
 * Stores alarm schedules in one SQLite table through SQLiteOpenHelper, mapping each row to and
 * from AlarmData. Column names come from LocalNotificationEntry, and reads fetch values by
 * position in table order: id, title, request code, repeating flag, interval, start time, target
 * time. addAlarm first removes any row with the same request code, so each code normally maps to
 * one row. getAlarmByRequestCode and deleteAlarmByRequestCode look rows up by that code, while
 * getAlarm, updateAlarm and deleteAlarm match on the id.
 */
package com.lorvimex.androidplugin.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lorvimex.androidplugin.sql.LocalNotificationSchedule.LocalNotificationEntry;

import java.util.ArrayList;
import java.util.List;

public class LocalNotificationDBHelper extends SQLiteOpenHelper{
	
    // Logcat tag
    private static final String TAG = "LclNtifcationDBHelper";
    
    
	// Database Version
    private static final int DATABASE_VERSION = 1;
    
    // Name of the Database
    private static final String DATABASE_NAME = "LocalNotificationAlarm";
	
    /**
     * The leading spaces let each fragment follow a column name directly, e.g. id plus
     * INTEGER_PRIMARY_KEY gives id INTEGER PRIMARY KEY.
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_PRIMARY_KEY = " INTEGER PRIMARY KEY";
    private static final String COMMA_SEP = ",";
    
    /**
     * SQLiteOpenHelper calls onCreate when the database is first opened and onUpgrade when
     * DATABASE_VERSION is higher than the stored version.
     */
    public LocalNotificationDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is INTEGER PRIMARY KEY, so SQLite fills it when an insert leaves it out, as addAlarm
		// does; every other value is stored as TEXT.
		db.execSQL( "CREATE TABLE " + LocalNotificationEntry.TABLE_NAME + "(" 
				+ LocalNotificationEntry.COLUMN_NAME_ENTRY_ID + INTEGER_PRIMARY_KEY + COMMA_SEP
				+ LocalNotificationEntry.COLUMN_NAME_TITLE + TEXT_TYPE + COMMA_SEP
				//Unique Request Code.
				+ LocalNotificationEntry.COLUMN_NAME_REQUEST_CODE + TEXT_TYPE + COMMA_SEP
				+ LocalNotificationEntry.COLUMN_NAME_IS_REPEATING + TEXT_TYPE + COMMA_SEP
				+ LocalNotificationEntry.COLUMN_NAME_INTERVAL + TEXT_TYPE + COMMA_SEP
				+ LocalNotificationEntry.COLUMN_NAME_START_TIME + TEXT_TYPE + COMMA_SEP
				+ LocalNotificationEntry.COLUMN_NAME_TARGET_TIME + TEXT_TYPE
				+ ")" );
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // An upgrade discards all stored alarms: the table is dropped and recreated empty.
	    db.execSQL("DROP TABLE IF EXISTS " + LocalNotificationEntry.TABLE_NAME);
	     
	    // Create tables again
	    onCreate(db);
	}
	
	/**
	 * Drops the table on the given handle without recreating it, and onCreate runs again only on
	 * first creation or an upgrade.
	 */
	public void deleteTable(SQLiteDatabase db) {
	    db.execSQL("DROP TABLE IF EXISTS " + LocalNotificationEntry.TABLE_NAME);
	}
	
	/**
	 * Replaces instead of duplicating: rows with the same request code are deleted first. The
	 * AlarmData id is not written, so the new row gets a fresh SQLite id, and the message, sound
	 * and other extra fields are not stored.
	 */
	public void addAlarm(AlarmData alarmData) {
		String alarmRequestCode = alarmData.getRequestCode();
		//Delete previous Entry if it has same requestCode. do not allow multiple instances of the same requestCode					
		DuplicateRequestCodeFinder(alarmRequestCode);
		
		// The duplicate check closed its connection, so a writable handle is fetched again here.
		SQLiteDatabase db = this.getWritableDatabase();
	 	 
	    ContentValues values = new ContentValues();
	    values.put(LocalNotificationEntry.COLUMN_NAME_TITLE, alarmData.getAlarmName());
	    values.put(LocalNotificationEntry.COLUMN_NAME_REQUEST_CODE, alarmRequestCode);
	    values.put(LocalNotificationEntry.COLUMN_NAME_IS_REPEATING, alarmData.getIsRepeating());
	    values.put(LocalNotificationEntry.COLUMN_NAME_INTERVAL, alarmData.getInterval());
	    values.put(LocalNotificationEntry.COLUMN_NAME_START_TIME, alarmData.getStartTime());
	    values.put(LocalNotificationEntry.COLUMN_NAME_TARGET_TIME, alarmData.getTargetTime());
	 	
	    Log.d(TAG, "Adding AlarmData into LocalNotification database with requestCode: " + alarmRequestCode);
	    
	    // Insert Row
	    db.insert(LocalNotificationEntry.TABLE_NAME, null, values);
	    db.close(); // Closing database connection
	}
	
	/**
	 * Returns null when no row has the id; otherwise builds the record from that row, parsing the
	 * id column text back to an int.
	 */
	public AlarmData getAlarm(int id) {
		SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.query(LocalNotificationEntry.TABLE_NAME, 
	    		new String[] { 
	    			LocalNotificationEntry.COLUMN_NAME_ENTRY_ID,
	    			LocalNotificationEntry.COLUMN_NAME_TITLE, 
	    			LocalNotificationEntry.COLUMN_NAME_REQUEST_CODE,
	    			LocalNotificationEntry.COLUMN_NAME_IS_REPEATING,
	    			LocalNotificationEntry.COLUMN_NAME_INTERVAL,
	    			LocalNotificationEntry.COLUMN_NAME_START_TIME,
	    			LocalNotificationEntry.COLUMN_NAME_TARGET_TIME 
	    	}, 	    			
	    	LocalNotificationEntry.COLUMN_NAME_ENTRY_ID + "=?", new String[] {
					String.valueOf(id)
			},
	    	null, null, null, null);
	    
	    // With no row for this id there is nothing to read, and null is returned.
	    if (cursor == null || !cursor.moveToFirst()){
	        if (cursor != null) cursor.close();
	        return null;
	    }
	     
	    AlarmData alarmData = new AlarmData(Integer.parseInt(cursor.getString(0)),
	    		cursor.getString(1), cursor.getString(2), cursor.getString(3),
	    		cursor.getString(4), cursor.getString(5), cursor.getString(6));
	    cursor.close();
	    
	    return alarmData;
	}
	
	/**
	 * Returns only the first matching row, or null. Because addAlarm removes earlier rows with the
	 * same code, one row per code is expected, but updateAlarm can write a code that another row
	 * already has.
	 */
	public AlarmData getAlarmByRequestCode(String alarmRequestCode) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
	  	cursor = db.query(LocalNotificationEntry.TABLE_NAME,
						new String[] {
								LocalNotificationEntry.COLUMN_NAME_ENTRY_ID,
								LocalNotificationEntry.COLUMN_NAME_TITLE,
								LocalNotificationEntry.COLUMN_NAME_REQUEST_CODE,
								LocalNotificationEntry.COLUMN_NAME_IS_REPEATING,
								LocalNotificationEntry.COLUMN_NAME_INTERVAL,
								LocalNotificationEntry.COLUMN_NAME_START_TIME,
								LocalNotificationEntry.COLUMN_NAME_TARGET_TIME
						},
						LocalNotificationEntry.COLUMN_NAME_REQUEST_CODE + "=?", new String[]{
								alarmRequestCode
						},
						null, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();

			AlarmData alarmData = new AlarmData(Integer.parseInt(cursor.getString(0)),
					cursor.getString(1), cursor.getString(2), cursor.getString(3),
					cursor.getString(4), cursor.getString(5), cursor.getString(6));
			cursor.close();

			return alarmData;
		}
		else {
			if (cursor != null) cursor.close();
			return null;
		}
	}
	
	/**
	 * Positions 0 to 6 follow the CREATE TABLE order, because SELECT * returns columns in
	 * declaration order. An empty table gives an empty list, not null.
	 */
	public List<AlarmData> getAllAlarms() {
	    List<AlarmData> alarmDataList = new ArrayList<AlarmData>();
	    // Select All Query
	    String selectQuery = "SELECT  * FROM " + LocalNotificationEntry.TABLE_NAME;
	 
	    SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, null);
	 
	    // looping through all rows and adding to list
	    if (cursor.moveToFirst()) {
	        do {
	        	AlarmData alarmData = new AlarmData();
	        	alarmData.setId(Integer.parseInt(cursor.getString(0)));
	        	alarmData.setAlarmName(cursor.getString(1));
	        	alarmData.setRequestCode(cursor.getString(2));
	        	alarmData.setIsRepeating(cursor.getString(3));
	        	alarmData.setInterval(cursor.getString(4));
	        	alarmData.setStartTime(cursor.getString(5));
	        	alarmData.setTargetTime(cursor.getString(6));
	            // Adding alarm to list
	        	alarmDataList.add(alarmData);
	        } while (cursor.moveToNext());
	    }
	    cursor.close();
	    // return alarm list
	    return alarmDataList;
	}
	
	/**
	 * Rows are matched by id, not request code, so the AlarmData must carry the stored id, e.g.
	 * one from getAlarm or getAllAlarms. Returns the number of rows changed, 0 when no row has
	 * that id. Unlike addAlarm, no duplicate request code check is made.
	 */
	public int updateAlarm(AlarmData alarmData) {
		String alarmRequestCode = alarmData.getRequestCode();
						
		SQLiteDatabase db = this.getWritableDatabase();
	  	 
	    ContentValues values = new ContentValues();
	    values.put(LocalNotificationEntry.COLUMN_NAME_TITLE, alarmData.getAlarmName());
	    values.put(LocalNotificationEntry.COLUMN_NAME_REQUEST_CODE, alarmRequestCode);
	    values.put(LocalNotificationEntry.COLUMN_NAME_IS_REPEATING, alarmData.getIsRepeating());
	    values.put(LocalNotificationEntry.COLUMN_NAME_INTERVAL, alarmData.getInterval());
	    values.put(LocalNotificationEntry.COLUMN_NAME_START_TIME, alarmData.getStartTime());
	    values.put(LocalNotificationEntry.COLUMN_NAME_TARGET_TIME, alarmData.getTargetTime());
	  	
	    Log.d(TAG, "Updating AlarmData on LocalNotification database with requestCode: " + alarmRequestCode);
	    
	    // Updating row
	    return db.update(LocalNotificationEntry.TABLE_NAME, values,
	    		LocalNotificationEntry.COLUMN_NAME_ENTRY_ID + " = ?",
	            new String[] {String.valueOf(alarmData.getId())});
	}
	
	/**
	 * Deletes by id; the request code appears only in the log message.
	 */
	public void deleteAlarm(AlarmData alarmData) {
		String alarmRequestCode = alarmData.getRequestCode();
							
		SQLiteDatabase db = this.getWritableDatabase();
		
	    Log.d(TAG, "Deleting AlarmData on LocalNotification database with requestCode: " + alarmRequestCode);
	    
	    // Delete Row
	    db.delete(LocalNotificationEntry.TABLE_NAME,
	    		LocalNotificationEntry.COLUMN_NAME_ENTRY_ID + " = ?",
	            new String[] {String.valueOf(alarmData.getId())});
	    
	    db.close(); // Closing database connection
	}
	
	//Special function for deleting. specifically delete by requestCode
	public void deleteAlarmByRequestCode(String alarmRequestCode) {
		// Removes every row that carries the code, however many there are.
		SQLiteDatabase db = this.getWritableDatabase();
		
	    Log.d(TAG, "Deleting AlarmData on LocalNotification database with requestCode: " + alarmRequestCode);
	    
	    // Delete Row
	    db.delete(LocalNotificationEntry.TABLE_NAME,
	    		LocalNotificationEntry.COLUMN_NAME_REQUEST_CODE + " = ?",
	            new String[] {(alarmRequestCode)});
	    
	    db.close(); // Closing database connection
	}
	
	/**
	 * Scans every row; on the first match it deletes all rows with the code in one statement, and
	 * later matches in the same loop repeat a delete that removes nothing more. addAlarm calls it
	 * before each insert.
	 */
	public void DuplicateRequestCodeFinder(String alarmRequestCode){
		SQLiteDatabase db = this.getWritableDatabase();
		// The list is read in full before any delete runs, so the deletes do not disturb the loop.
		List<AlarmData> allAlarms = this.getAllAlarms();
		
		for(AlarmData alarm : allAlarms){
			if(alarm.getRequestCode().equals(alarmRequestCode)){
				Log.d(TAG, "Found Duplicate AlarmData Deleting duplicate with requestCode: " + alarmRequestCode);
				//Found Duplicate Delete it
				// Delete Row
			    db.delete(LocalNotificationEntry.TABLE_NAME,
			    		LocalNotificationEntry.COLUMN_NAME_REQUEST_CODE + " = ?",
			            new String[] {(alarmRequestCode)});
			}
		}
				
		db.close(); // Closing database connection
	}
	
	/**
	 * Counts rows by loading all of them and taking the cursor size; an empty table gives 0.
	 */
	public int getAlarmsCount() {
	    String countQuery = "SELECT  * FROM " + LocalNotificationEntry.TABLE_NAME;
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery(countQuery, null);
	    int count = cursor.getCount();
	    cursor.close();
	 
	    // return count
	    return count;
	}
}
