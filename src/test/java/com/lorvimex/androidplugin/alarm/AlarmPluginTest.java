/*
 * Exercises the alarm plugin through its static Unity-facing calls against Robolectric's alarm,
 * notification, audio and vibrator shadows. Tests schedule alarms by id and find them again by the
 * PendingIntent request code, which equals that id. They fire alarms by handing the saved intent
 * straight to a receiver instead of waiting for the clock. Scheduled ids are checked in the
 * plugin's shared preferences, and loadAlarms results arrive through this class as its callback,
 * stored in loaded.
 */
package com.lorvimex.androidplugin.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;

import com.lorvimex.androidplugin.utils.CalendarUtil;
import com.lorvimex.androidplugin.ScheduledAlarms;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmPluginTest implements IAlarmCallback {
	private Activity activity;
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;
	private String loaded;

	@Before
	public void init() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// The alarm manager's shadow, used to read back what the plugin scheduled.
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		new AlarmPlugin();
		AlarmPlugin.SetDebug(0);
		AlarmPlugin.init();
		// Lets anything init posted to the main looper run before the listener is set and a test
		// starts.
		ShadowLooper.idleMainLooper();
		AlarmPlugin.setAlarmCallbackListener(this);
	}

	/**
	 * Expected trigger time of an alarm set for hour:minute PM, as computed by CalendarUtil.
	 */
	private static long at(int hour, int minute) {
		return CalendarUtil.getCalendarAlarm(hour, minute, 0, Calendar.PM).getTimeInMillis();
	}

	/**
	 * Returns null when no alarm with that request code is scheduled.
	 */
	private ScheduledAlarm alarmFor(int id) {
		return ScheduledAlarms.withRequestCode(alarms, id);
	}

	@Test
	public void sixVariantsScheduleTheirAlarmWithNotificationAndFlags() {
		// Vibration is off only for alarm 1, so its intent carries vibrate 0 while alarm 2 carries
		// 1.
		AlarmPlugin.enableVibrate(false);
		AlarmPlugin.setAlarm(1, 1, 0, 0, Calendar.PM, "one", "m", "t");
		AlarmPlugin.enableVibrate(true);
		AlarmPlugin.setExactAlarm(2, 2, 0, 0, Calendar.PM, "two", "m", "t");
		AlarmPlugin.setRepeatingAlarm(3, 3, 0, 0, Calendar.PM, 60000L, "three", "m", "t");
		AlarmPlugin.setInExactRepeatingAlarm(4, 4, 0, 0, Calendar.PM, 70000L, "four", "m", "t");
		AlarmPlugin.setInExactPerDayRepeatingAlarm(5, 5, 0, 0, Calendar.PM, "five", "m", "t");
		// The wall clock is read on both sides of the call, so the elapsed-realtime alarm's
		// trigger can be bounded without knowing the exact moment the plugin read the time.
		long wallBefore = System.currentTimeMillis();
		long elapsed = SystemClock.elapsedRealtime();
		AlarmPlugin.setInExactRepeatingAlarmElapseRealTimeWakeUp(6, 6, 0, 0, Calendar.PM, 80000L, "six", "m", "t");
		long wallAfter = System.currentTimeMillis();

		// Pairs of alarm id and expected repeat interval in ms; 0 means a one-shot alarm, and the
		// per-day variant repeats every INTERVAL_DAY.
		long[][] expected = {{1, 0}, {2, 0}, {3, 60000}, {4, 70000}, {5, AlarmManager.INTERVAL_DAY}};
		for (long[] e : expected) {
			ScheduledAlarm alarm = alarmFor((int) e[0]);
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
			// Each alarm's hour equals its id, so alarm 3 is expected at 3:00 PM.
			assertEquals(at((int) e[0], 0), alarm.getTriggerAtMs());
			assertEquals(e[1], alarm.getIntervalMs());
		}
		ScheduledAlarm elapsedAlarm = alarmFor(6);
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedAlarm.getType());
		// The elapsed alarm should fire after the same wait as the wall-clock target, that is
		// elapsed + (target - now), with now somewhere between wallBefore and wallAfter. For
		// example, a target 3,600,000 ms after wallBefore at an elapsed time of 10,000 gives an
		// upper bound of 3,610,000.
		assertTrue(elapsedAlarm.getTriggerAtMs() <= elapsed + at(6, 0) - wallBefore);
		assertTrue(elapsedAlarm.getTriggerAtMs() >= elapsed + at(6, 0) - wallAfter);
		assertEquals(80000L, elapsedAlarm.getIntervalMs());

		Intent first = shadowOf(alarmFor(1).operation).getSavedIntent();
		// The notification travels inside the alarm's intent as a Parcelable extra, and the
		// receiver posts it when the alarm fires, as the next test checks.
		Notification packed = first.getParcelableExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION);
		assertEquals("one", packed.extras.getString(Notification.EXTRA_TITLE));
		// The default of -1 tells a missing extra apart from a stored 0.
		assertEquals(0, first.getIntExtra(AlarmConstants.ACTION.ALARM_HAS_VIBRATE, -1));
		assertEquals(1, first.getIntExtra(AlarmConstants.ACTION.ALARM_HAS_SOUND, -1));
		assertEquals(1, shadowOf(alarmFor(2).operation).getSavedIntent().getIntExtra(AlarmConstants.ACTION.ALARM_HAS_VIBRATE, -1));
		// Every scheduled id is saved as a string in the plugin's preferences.
		assertEquals(new HashSet<>(Arrays.asList("1", "2", "3", "4", "5", "6")), savedIds());
	}

	private HashSet<String> savedIds() {
		// Reads the saved id set straight from the plugin's preferences. When no set is stored,
		// the null default makes the HashSet constructor throw, so call this only after the plugin
		// has written the key.
		return new HashSet<>(activity.getSharedPreferences("alarmSharedPref", 0).getStringSet("alarmRequestCode", null));
	}

	@Test
	public void firedAlarmPostsNotificationAndServiceVibratesAndRings() {
		AlarmPlugin.setAlarm(9, 1, 0, 0, Calendar.PM, "wake", "m", "t");
		// Fires alarm 9 by hand: the intent saved in its PendingIntent is delivered to the
		// receiver as the alarm manager would deliver it.
		Intent fired = shadowOf(alarmFor(9).operation).getSavedIntent();
		new AlarmManagerBroadcastReceiver().onReceive(activity, fired);
		// The notification is posted under the alarm id, 9.
		assertEquals("wake", shadowOf(notifications).getNotification(9).extras.getString(Notification.EXTRA_TITLE));
		Intent start = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(AlarmService.class.getName(), start.getComponent().getClassName());
		Intent dialog = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(AlarmDialogActivity.class.getName(), dialog.getComponent().getClassName());
		assertTrue((dialog.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Starts the ring volume low, so the service raising it to the stream maximum shows in the
		// check below.
		audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
		// Gives every media source a 1000 ms length and no preparation delay, so Robolectric's
		// media player can prepare the ringtone.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The service is started with the intent the receiver produced, so it sees the sound and
		// vibrate flags the alarm carried.
		ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
		// The ringtone is read from AlarmRingManager's singleton field to check that it is
		// playing.
		Ringtone ringtone = ReflectionHelpers.getField(AlarmRingManager.getInstance(), "ringtone");
		assertTrue(ringtone.isPlaying());
		// a later start with both off leaves the earlier ringing to destroy
		service.withIntent(new Intent(activity, AlarmService.class)).startCommand(0, 2);
		service.destroy();
		assertFalse(shadowOf(vibrator).isVibrating());
		assertFalse(ringtone.isPlaying());

		// With alarmNotificationId set to 0, a second delivery leaves the notification count at
		// one.
		fired.putExtra("alarmNotificationId", 0);
		new AlarmManagerBroadcastReceiver().onReceive(activity, fired);
		assertEquals(1, shadowOf(notifications).size());
		// Takes the service start from that delivery off the queue, so the next read gets the
		// start that AlarmReceiver makes.
		shadowOf(activity.getApplication()).getNextStartedService();
		fired.putExtra("alarmNotificationId", 10);
		// AlarmReceiver posts under the id from the extra, 10, and starts the service with the
		// alarm's flags.
		new AlarmReceiver().onReceive(activity, fired);
		assertNotNull(shadowOf(notifications).getNotification(10));
		Intent fromReceiver = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(AlarmService.class.getName(), fromReceiver.getComponent().getClassName());
		// The sound flag passes through unchanged; the different defaults on each side make a
		// missing extra fail the check.
		assertEquals(fired.getIntExtra(AlarmConstants.ACTION.ALARM_HAS_SOUND, -1), fromReceiver.getIntExtra(AlarmConstants.ACTION.ALARM_HAS_SOUND, 0));
		assertEquals(1, fromReceiver.getIntExtra(AlarmConstants.ACTION.ALARM_HAS_VIBRATE, 0));
	}

	/**
	 * Delivers the saved intent of alarm id to the receiver and returns the title of the
	 * notification it posts under that id.
	 */
	private String firedTitle(int id) {
		new AlarmManagerBroadcastReceiver().onReceive(activity, shadowOf(alarmFor(id).operation).getSavedIntent());
		return shadowOf(notifications).getNotification(id).extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void anIdScheduledAgainFiresWithItsNewNotification() {
		AlarmPlugin.setAlarm(11, 1, 0, 0, Calendar.PM, "Wake", "m", "t");
		// Scheduling id 11 again replaces the pending alarm's intent, so the later notification is
		// the one that fires.
		AlarmPlugin.setAlarm(11, 1, 0, 0, Calendar.PM, "Again", "m", "t");
		assertEquals("Again", firedTitle(11));
		AlarmPlugin.cancelAlarm(11);
		// After cancelAlarm, a new alarm under the same id carries its own notification.
		AlarmPlugin.setAlarm(11, 1, 0, 0, Calendar.PM, "After cancel", "m", "t");
		assertEquals("After cancel", firedTitle(11));
	}

	@Test
	public void hourTwelveIsNoonOrMidnightOfToday() {
		// Hour 12 with PM is 12:30 today, and hour 12 with AM is 00:30 today.
		AlarmPlugin.setAlarm(21, 12, 30, 0, Calendar.PM, "noon", "m", "t");
		AlarmPlugin.setAlarm(22, 12, 30, 0, Calendar.AM, "midnight", "m", "t");
		assertEquals(todayAt(12, 30), alarmFor(21).getTriggerAtMs());
		assertEquals(todayAt(0, 30), alarmFor(22).getTriggerAtMs());
	}

	/**
	 * Returns today's date at the given 24-hour time, with seconds and milliseconds zeroed to
	 * match the alarm's trigger time.
	 */
	private static long todayAt(int hourOfDay, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	@Test
	public void loadAlarmsReportsSavedIdsEmptyOrFail() {
		AlarmPlugin.loadAlarms();
		// With no ids ever saved, loadAlarms reports failure.
		assertEquals("fail", loaded);
		AlarmPlugin.setAlarm(5, 1, 0, 0, Calendar.PM, "a", "m", "t");
		AlarmPlugin.setAlarm(12, 1, 0, 0, Calendar.PM, "b", "m", "t");
		AlarmPlugin.loadAlarms();
		// The reported text has its brackets stripped and is split on ", "; for example, "[12, 5]"
		// becomes "12" and "5". The ids are compared as a set, so their order does not matter.
		List<String> ids = Arrays.asList(loaded.replaceAll("[\\[\\]]", "").split(", "));
		assertEquals(new HashSet<>(Arrays.asList("5", "12")), new HashSet<>(ids));
		AlarmPlugin.removeAllSaveAlarm();
		AlarmPlugin.loadAlarms();
		// After removeAllSaveAlarm, loadAlarms reports "" rather than failure.
		assertEquals("", loaded);
	}

	@Test
	public void cancelAndRemoveAllDropAlarmsNotificationsAndSavedIds() {
		AlarmPlugin.setAlarm(5, 1, 0, 0, Calendar.PM, "a", "m", "t");
		AlarmPlugin.setAlarm(12, 1, 0, 0, Calendar.PM, "b", "m", "t");
		AlarmPlugin.setAlarm(13, 1, 0, 0, Calendar.PM, "c", "m", "t");
		// A notification posted by hand under id 5 shows that cancelAlarm also removes the
		// notification that shares the alarm's id.
		notifications.notify(5, new Notification());
		AlarmPlugin.cancelAlarm(5);
		assertNull(alarmFor(5));
		assertNull(shadowOf(notifications).getNotification(5));
		// Only the cancelled id leaves the saved set.
		assertEquals(new HashSet<>(Arrays.asList("12", "13")), savedIds());
		AlarmPlugin.removeAllSaveAlarm();
		// After removeAllSaveAlarm, no alarm stays scheduled and the saved set is empty.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(savedIds().isEmpty());
	}

	@Test
	public void playAndStopAlarmStartAndStopTheRingingService() {
		// The flags set here become the start intent's extras, 1 for on and 0 for off.
		AlarmPlugin.enableSound(true);
		AlarmPlugin.enableVibrate(false);
		AlarmPlugin.playAlarm();
		Intent start = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(AlarmService.class.getName(), start.getComponent().getClassName());
		assertEquals(1, start.getIntExtra(AlarmConstants.ACTION.ALARM_HAS_SOUND, 0));
		assertEquals(0, start.getIntExtra(AlarmConstants.ACTION.ALARM_HAS_VIBRATE, -1));
		// stopAlarm stops the same AlarmService component that playAlarm started.
		AlarmPlugin.stopAlarm();
		assertEquals(new ComponentName(activity, AlarmService.class),
				shadowOf(activity.getApplication()).getNextStoppedService().getComponent());
	}

	@Test
	public void alarmDialogButtonStopsRinging() {
		AlarmDialogActivity dialogActivity = Robolectric.buildActivity(AlarmDialogActivity.class).setup().get();
		// Lets work posted during setup, such as showing the dialog, run before the fragment is
		// looked up by its tag.
		ShadowLooper.idleMainLooper();
		DialogFragment dialog = (DialogFragment) dialogActivity.getSupportFragmentManager().findFragmentByTag("Alarm Alert");
		assertTrue(dialog.getDialog().isShowing());
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the click before the stop is checked.
		ShadowLooper.idleMainLooper();
		assertEquals(new ComponentName(dialogActivity, AlarmService.class),
				shadowOf(dialogActivity.getApplication()).getNextStoppedService().getComponent());
		// Pressing the positive button also finishes the activity that hosts the dialog.
		assertTrue(dialogActivity.isFinishing());
	}

	@Override
	public void AlarmLoadComplete(String jsonStr) {
		// loaded keeps the last callback value, with "fail" standing for a failure.
		loaded = jsonStr;
	}

	@Override
	public void AlarmLoadFail() {
		loaded = "fail";
	}
}
