package com.lorvimex.androidplugin.sql;

import android.provider.BaseColumns;

/**
 * Holds only the table and column name constants shared by the helper.
 */
public final class LocalNotificationSchedule {
	
	public LocalNotificationSchedule(){}
	
	/* Constant Table for SQLITE. Inner class that defines the table contents
	 * 1 notification schedule contains title, requestcode, isRepeating, Interval, startTime, targetTime*/
	public static abstract class LocalNotificationEntry implements BaseColumns{
		/**
		 * Renaming any constant changes the schema; existing databases keep the old names unless
		 * DATABASE_VERSION is raised.
		 */
		public static final String TABLE_NAME = "AUP_LocalNotificationTable";
		/**
		 * The schema uses this "id" column as its key, not the _ID inherited from BaseColumns.
		 */
		public static final String COLUMN_NAME_ENTRY_ID ="id";
		public static final String COLUMN_NAME_TITLE = "AUP_LocalNotificationTitle";
		//Unique Request Code.
		public static final String COLUMN_NAME_REQUEST_CODE = "AUP_LocalNotificationRequestCode";
		public static final String COLUMN_NAME_IS_REPEATING = "AUP_LocalNotificationRepeating";
		public static final String COLUMN_NAME_INTERVAL = "AUP_LocalNotificationInterval";
		public static final String COLUMN_NAME_START_TIME = "AUP_LocalNotificationStartTime";
		public static final String COLUMN_NAME_TARGET_TIME = "AUP_LocalNotificationTargetTime";
	}
}
