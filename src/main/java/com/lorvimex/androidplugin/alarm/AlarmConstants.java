/*
 * Names the intent extras that AlarmController writes and AlarmManagerBroadcastReceiver reads when
 * an alarm is scheduled and fired.
 */
package com.lorvimex.androidplugin.alarm;

public class AlarmConstants {
    public interface ACTION {
    	public static String ALARM_NOTIFICATION = "alarmNotification";
    	public static String ALARM_NOTIFICATION_ID = "alarmNotificationId";
        /**
         * ONE_TIME carries a Boolean, while the vibrate and sound keys carry ints that are 1 or 0.
         */
        public static String ONE_TIME = "onetime";
        public static String ALARM_IS_DEBUG = "alarmNotificationDebug";
        public static String ACTIVITY = "activity";
        public static String ALARM_HAS_VIBRATE = "alarmHasVibrate";
        public static String ALARM_HAS_SOUND = "alarmHasSound";
    }
 
    public interface CODE {
        public static int ALARM_NOTIFICATION_ID = 301;
    }
}
