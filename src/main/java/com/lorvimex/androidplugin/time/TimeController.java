package com.lorvimex.androidplugin.time;

import android.content.Context;
import android.text.format.DateFormat;

/**
 * Formats and compares epoch-millisecond times.
 */
public class TimeController {
	private Context context;

	public TimeController(Context context) {
		this.context = context;
	}

	public String getFormattedDateFromTimestamp(long epochMillis) {
		// Date and time follow the device's locale and its 12/24-hour setting, joined by a space.
		return DateFormat.getDateFormat(context).format(epochMillis) + " "
				+ DateFormat.getTimeFormat(context).format(epochMillis);
	}

	/**
	 * Milliseconds from now until the target; negative once it has passed.
	 */
	public long getTimeRemaining(long targetEpochMillis) {
		// For example, a target 5000 ms ahead gives about 5000.
		return targetEpochMillis - System.currentTimeMillis();
	}
}
