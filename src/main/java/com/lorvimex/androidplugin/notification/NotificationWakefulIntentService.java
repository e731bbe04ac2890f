/*
 * Rebuilds local notification alarms from the database while a wake lock keeps the device awake.
 * acquireStaticLock is called before the service runs. onHandleIntent reads each stored alarm,
 * skips those whose target time has passed, and schedules a broadcast to NotificationPublisher for
 * each remaining one, repeating or exact, with a freshly built notification. The finally block
 * releases the lock in every case.
 */
package com.lorvimex.androidplugin.notification;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lorvimex.androidplugin.sql.AlarmData;
import com.lorvimex.androidplugin.sql.LocalNotificationDBHelper;

/**
 * Runs after a reboot with a static wake lock held: every row of the local notification table
 * whose target time is still ahead is scheduled again with NotificationPublisher, then the lock is
 * released.
 */
public class NotificationWakefulIntentService extends IntentService {

	private static final String TAG = "NotificationWakeful";
	/**
	 * Created once from the application context and shared across starts. A wake lock is reference
	 * counted by default, so each acquire needs its own release; onHandleIntent releases once per
	 * intent.
	 */
	private static PowerManager.WakeLock lockStatic;

	public NotificationWakefulIntentService(String name) {
		super(name);
	}

	public static synchronized void acquireStaticLock(Context context) {
		if (lockStatic == null) {
			PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lockStatic = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		}
		lockStatic.acquire();
	}

	private static synchronized void releaseStaticLock() {
		if (lockStatic != null && lockStatic.isHeld()) {
			lockStatic.release();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			long now = System.currentTimeMillis();
			for (AlarmData alarmData : new LocalNotificationDBHelper(this).getAllAlarms()) {
				// Times and request codes are stored as text and parsed here. A value that is not
				// a number throws NumberFormatException, which ends the pass, though finally still
				// releases the lock.
				long targetTime = Long.parseLong(alarmData.getTargetTime());
				if (targetTime <= now) {
					continue;
				}
				// The request code is the notification id, the broadcast request code and an
				// extra, so each stored alarm gets its own PendingIntent. FLAG_UPDATE_CURRENT
				// replaces the extras of an existing one with the same code.
				int requestCode = Integer.parseInt(alarmData.getRequestCode());
				Intent notificationIntent = new Intent(this, NotificationPublisher.class);
				notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, requestCode);
				notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, createNotification(alarmData.getAlarmName()));
				notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_REQUEST_CODE, requestCode);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// The repeating flag is stored as the text "1"; any other value, null included,
				// schedules one exact alarm.
				if ("1".equals(alarmData.getIsRepeating())) {
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, targetTime, Long.parseLong(alarmData.getInterval()), pendingIntent);
				} else {
					alarmManager.setExact(AlarmManager.RTC_WAKEUP, targetTime, pendingIntent);
				}
				Log.d(TAG, "rescheduled requestCode " + requestCode + " at " + targetTime);
			}
		} finally {
			releaseStaticLock();
		}
	}

	private Notification createNotification(String title) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentTitle(title);
		// The icon is looked up by name among the drawable resources rather than through a
		// compiled R id.
		builder.setSmallIcon(getResources().getIdentifier("ic_launcher", "drawable", getPackageName()));
		builder.setAutoCancel(true);
		Intent openIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (openIntent != null) {
			// This extra lets the launched activity tell that it was opened from a notification.
			openIntent.putExtra(Constants.ACTION.IS_OPEN_BY_NOTIFICATION, 1);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}
}
