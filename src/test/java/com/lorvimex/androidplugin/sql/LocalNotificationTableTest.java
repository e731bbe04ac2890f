/*
 * Tests two helper classes from the test package against the real notification table and the
 * AlarmManager shadow. The first test saves, reads, updates and deletes rows by request code: a
 * repeated save keeps one row, and updating an unknown code creates nothing. The second test
 * checks that a single setNotification call schedules twelve alarms.
 */
package com.lorvimex.androidplugin.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;

import com.lorvimex.androidplugin.test.LocalNotificationTest;
import com.lorvimex.androidplugin.test.SQLTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTableTest {

	@Test
	public void sqlTestSavesReadsUpdatesAndDeletesByRequestCode() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LocalNotificationDBHelper db = new LocalNotificationDBHelper(activity);
		SQLTest sqlTest = new SQLTest(activity);
		// This reads a code before anything is saved, so a lookup on an empty table must not
		// throw.
		sqlTest.GetSQLByRequestCode("100005");
		sqlTest.SaveSQL();
		// A second save with the same request code leaves the count at one.
		sqlTest.SaveSQL();
		sqlTest.CheckSQL();
		assertEquals(1, db.getAlarmsCount());
		sqlTest.GetSQLByRequestCode("100005");
		sqlTest.GetUpdateSQLByRequestCode("100005");
		assertEquals("JustUpdated", db.getAlarmByRequestCode("100005").getAlarmName());
		// An update on a code that has no row inserts nothing.
		sqlTest.GetUpdateSQLByRequestCode("404");
		assertNull(db.getAlarmByRequestCode("404"));
		int id = db.getAlarmByRequestCode("100005").getId();
		assertEquals("JustUpdated", db.getAlarm(id).getAlarmName());
		// An id with no matching row returns null rather than throwing.
		assertNull(db.getAlarm(id + 404));
		sqlTest.DeleteSQLByRequestCode("100005");
		assertEquals(0, db.getAlarmsCount());
	}

	@Test
	public void localNotificationTestSchedulesTwelveNotifications() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LocalNotificationTest test = new LocalNotificationTest(activity);
		// Runs any main-thread work the constructor queued before scheduling begins.
		ShadowLooper.idleMainLooper();
		test.setNotification();
		assertEquals(12, shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
	}
}
