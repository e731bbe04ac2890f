package com.lorvimex.androidplugin;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Finds a scheduled alarm by the request code of its PendingIntent.
 */
public class ScheduledAlarms {
	/**
	 * The first alarm whose PendingIntent has the code, or null when none has it.
	 */
	public static ScheduledAlarm withRequestCode(ShadowAlarmManager alarms, int requestCode) {
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
				return alarm;
			}
		}
		return null;
	}
}
