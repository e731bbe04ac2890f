package com.lorvimex.androidplugin.utils;

import java.util.Calendar;

/**
 * Builds alarm times on today's date.
 */
public class CalendarUtil {

	/**
	 * Today at hour:minute:second on the 12-hour clock, amOrPm being Calendar.AM or Calendar.PM;
	 * hour 12 is the 12 o'clock that starts the given half of the day (12 AM midnight, 12 PM noon).
	 * A time already past is not moved to tomorrow.
	 */
	public static Calendar getCalendarAlarm(int hour, int minute, int second, int amOrPm) {
		Calendar calendar = Calendar.getInstance();
		// Calendar.HOUR runs 0..11, so 12 becomes 0. 12 AM gives 00:00, 12 PM gives 12:00, and 7
		// PM gives 19:00.
		calendar.set(Calendar.HOUR, hour % 12);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		// Date fields are left as they are, so the result keeps today's date.
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.AM_PM, amOrPm);
		return calendar;
	}
}
