/*
 * Tests a local-notification plugin that schedules alarms with AlarmManager, saves each one in a
 * SQLite table keyed by request code, publishes a notification when an alarm fires, and re-arms
 * saved rows after a reboot. unityInit builds a fresh activity, optionally with a launch intent,
 * and registers the test as the load callback; that callback stores the last list, or "fail". The
 * tests follow one alarm from scheduling to a posted notification, check cancel and clear against
 * both AlarmManager and the table, read the opened-by-notification flag, and replay boot handling
 * through the receiver and the service.
 */
package com.lorvimex.androidplugin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.lorvimex.androidplugin.sql.AlarmData;
import com.lorvimex.androidplugin.sql.LocalNotificationDBHelper;
import com.lorvimex.androidplugin.utils.CalendarUtil;
import com.lorvimex.androidplugin.ScheduledAlarms;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NotificationPluginTest implements INotificationCallback {
	private Activity activity;
	private ShadowAlarmManager alarms;
	/**
	 * Holds the latest load result, and is null until a load reports.
	 */
	private String loaded;

	private void unityInit(Intent launch) {
		activity = Robolectric.buildActivity(Activity.class, launch).setup().get();
		UnityPlayer.currentActivity = activity;
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		new NotificationPlugin();
		NotificationPlugin.SetDebug(0);
		NotificationPlugin.init();
		ShadowLooper.idleMainLooper();
		NotificationPlugin.setNotificationCallbackListener(this);
	}

	/**
	 * Returns null when no alarm has the code, as the cancel test relies on.
	 */
	private ScheduledAlarm alarmFor(int requestCode) {
		return ScheduledAlarms.withRequestCode(alarms, requestCode);
	}

	@Test
	public void scheduledNotificationsArePublishedAtTheirTime() {
		unityInit(null);
		// The trigger is computed from the clock during the call, so the test brackets it with
		// readings taken before and after. With 1000 minutes, the trigger must fall 60,000,000 ms
		// after a moment in that window.
		long before = System.currentTimeMillis();
		NotificationPlugin.scheduleNotification("In minutes", "message", "ticker", 1000, true, false, 21);
		long after = System.currentTimeMillis();
		// Schedules request code 22 for 4:30:00 PM. The exact trigger is checked against
		// CalendarUtil for the same time.
		NotificationPlugin.scheduleSpecificNotification("At time", 22, 4, 30, 0, Calendar.PM, "message", "ticker", false, true);

		ScheduledAlarm inMinutes = alarmFor(21);
		assertEquals(AlarmManager.RTC_WAKEUP, inMinutes.getType());
		assertTrue(inMinutes.getTriggerAtMs() >= before + 1000 * 60000L);
		assertTrue(inMinutes.getTriggerAtMs() <= after + 1000 * 60000L);
		ScheduledAlarm atTime = alarmFor(22);
		assertEquals(CalendarUtil.getCalendarAlarm(4, 30, 0, Calendar.PM).getTimeInMillis(), atTime.getTriggerAtMs());

		// The pending intent's saved intent targets NotificationPublisher. Calling onReceive
		// directly delivers the fired alarm without waiting for AlarmManager.
		Intent fired = shadowOf(atTime.operation).getSavedIntent();
		assertEquals(NotificationPublisher.class.getName(), fired.getComponent().getClassName());
		new NotificationPublisher().onReceive(activity, fired);
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted with the request code as its id and the scheduled title as
		// its title extra.
		assertEquals("At time", shadowOf(manager).getNotification(22).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void loadCancelAndClearKeepTheSavedCodes() {
		unityInit(null);
		NotificationPlugin.loadNotification();
		// An empty table reports "fail" here. After clearing, the same call reports an empty
		// string instead, so the two cases differ.
		assertEquals("fail", loaded);
		NotificationPlugin.scheduleNotification("a", "m", "t", 5, false, false, 31);
		NotificationPlugin.scheduleNotification("b", "m", "t", 5, false, false, 32);
		// Cancelling code 31 removes both its alarm and its table row and leaves code 32
		// untouched.
		NotificationPlugin.cancelScheduledNotification(31);
		assertNull(alarmFor(31));
		LocalNotificationDBHelper db = new LocalNotificationDBHelper(activity);
		assertNull(db.getAlarmByRequestCode("31"));
		assertEquals("b", db.getAlarmByRequestCode("32").getAlarmName());
		NotificationPlugin.loadNotification();
		// The loaded list is formatted as bracketed request codes, here just "[32]".
		assertEquals("[32]", loaded);
		NotificationPlugin.clearAllScheduledNotification();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(0, db.getAlarmsCount());
		NotificationPlugin.loadNotification();
		assertEquals("", loaded);
	}

	@Test
	public void isOpenUsingNotificationReadsTheLaunchIntent() {
		unityInit(null);
		assertEquals(0, NotificationPlugin.isOpenUsingNotification());
		// Starting again replaces UnityPlayer.currentActivity, so the plugin reads the new
		// activity's launch intent and its flag of 1.
		unityInit(new Intent().putExtra(Constants.ACTION.IS_OPEN_BY_NOTIFICATION, 1));
		assertEquals(1, NotificationPlugin.isOpenUsingNotification());
	}

	@Test
	public void bootReschedulesFutureRowsAndReleasesTheLock() {
		unityInit(null);
		long before = System.currentTimeMillis();
		NotificationPlugin.scheduleNotification("Dentist", "message", "ticker", 30, false, false, 511);
		long now = System.currentTimeMillis();
		LocalNotificationDBHelper db = new LocalNotificationDBHelper(activity);
		// The future row's last field, one hour ahead, becomes its trigger and 60000 becomes its
		// repeat interval, as asserted below. The past row's times both lie in the past.
		db.addAlarm(new AlarmData("future", "41", "1", "60000", String.valueOf(now), String.valueOf(now + 3600000)));
		db.addAlarm(new AlarmData("past", "42", "0", "0", String.valueOf(now - 7200000), String.valueOf(now - 3600000)));

		// a reboot drops every alarm
		for (ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
			((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		}
		// The receiver must take a wake lock and start NotificationService. The lock stays held
		// until the service finishes.
		new NotificationOnBootReceiver().onReceive(activity, new Intent(Intent.ACTION_BOOT_COMPLETED));
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		Intent start = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(NotificationService.class.getName(), start.getComponent().getClassName());

		NotificationService service = Robolectric.buildService(NotificationService.class, start).create().get();
		// onHandleIntent is called directly on the built service. It re-arms exactly two alarms,
		// the row saved by scheduleNotification and the future row, and skips the past row.
		service.onHandleIntent(start);
		assertEquals(2, alarms.getScheduledAlarms().size());
		ScheduledAlarm dentist = alarmFor(511);
		// The re-armed alarm keeps its originally scheduled trigger, 30 minutes after scheduling,
		// rather than one computed from the time of the boot.
		assertTrue(dentist.getTriggerAtMs() >= before + 30 * 60000L && dentist.getTriggerAtMs() <= now + 30 * 60000L);
		new NotificationPublisher().onReceive(activity, shadowOf(dentist.operation).getSavedIntent());
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Dentist", shadowOf(manager).getNotification(511).extras.getString(Notification.EXTRA_TITLE));
		ScheduledAlarm future = alarmFor(41);
		assertEquals(now + 3600000, future.getTriggerAtMs());
		assertEquals(60000L, future.getIntervalMs());
		// The re-armed intent carries a rebuilt Notification whose title comes from the saved row
		// name.
		Notification notification = shadowOf(future.operation).getSavedIntent().getParcelableExtra(NotificationPublisher.NOTIFICATION);
		assertEquals("future", notification.extras.getString(Notification.EXTRA_TITLE));
		// Handling the intent must release the lock that the receiver acquired.
		assertFalse(lock.isHeld());
	}

	@Test
	public void localNotificationServiceBindsToItself() {
		LocalNotificationService service = Robolectric.buildService(LocalNotificationService.class).create().get();
		// The binder hands back the same service instance that created it.
		assertSame(service, ((LocalNotificationService.MyBinder) service.onBind(new Intent())).getService());
	}

	@Override
	public void NotificationLoadComplete(String notificationList) {
		loaded = notificationList;
	}

	@Override
	public void NotificationLoadFail() {
		loaded = "fail";
	}
}
