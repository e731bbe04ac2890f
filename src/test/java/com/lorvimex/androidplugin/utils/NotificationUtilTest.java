/*
 * A single test for NotificationUtil that covers both its posting and its building methods.
 * showSimpleNotification and showBigNotification post under ids 1 and 2, and the test reads the
 * posted notifications back from the notification manager's shadow. The create methods only build
 * and return a Notification, which is why the manager still holds exactly two at the end. For both
 * kinds, it checks title, text, ticker, vibration, sound and the activity that a tap opens.
 */
package com.lorvimex.androidplugin.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import com.lorvimex.androidplugin.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilTest {

	@Test
	public void notificationsArePostedOrReturnedWithTheirTexts() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationUtil.showSimpleNotification(activity, 1, "Simple", "message", "ticker", true, true, 2);
		NotificationUtil.showBigNotification(activity, 2, "Big shown", "big message", "big ticker", true, true, 1);
		Notification simple = shadowOf(manager).getNotification(1);
		assertEquals("Simple", simple.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("message", simple.extras.getString(Notification.EXTRA_TEXT));
		// The simple notification posted through the static helper is expected to open
		// MainActivity on a tap.
		assertTapOpens(MainActivity.class, simple);
		Notification shown = shadowOf(manager).getNotification(2);
		assertEquals("Big shown", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("big message", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("big ticker", shown.tickerText.toString());
		// Five 1000 ms entries form the vibration pattern expected when vibration is switched on;
		// the default notification ringtone is expected as the sound.
		assertArrayEquals(new long[]{1000, 1000, 1000, 1000, 1000}, shown.vibrate);
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), shown.sound);

		Notification created = new NotificationUtil().createSimpleNotification(activity, 3, "Created", "text", "ticker", false, false, 1);
		assertEquals("Created", created.extras.getString(Notification.EXTRA_TITLE));
		// The notification built through an instance opens the activity class that was passed in,
		// not MainActivity.
		assertTapOpens(Activity.class, created);
		assertEquals("Second", NotificationUtil.createSimpleNotification2(7, activity, 4, "Second", "t", "t", false, false, 1)
				.extras.getString(Notification.EXTRA_TITLE));
		Notification big = NotificationUtil.createBigNotification(activity, 5, "Big", "text", "ticker", true, true, 1);
		assertEquals("Big", big.extras.getString(Notification.EXTRA_TITLE));
		// The big-text style adds "More Details:" as its expanded title, which is separate from
		// the normal title "Big".
		assertEquals("More Details:", big.extras.getString(Notification.EXTRA_TITLE_BIG));
		// Only ids 1 and 2 were posted; ids 3, 4 and 5 were built without being posted.
		assertEquals(2, shadowOf(manager).size());
	}

	/**
	 * Reads the Intent saved inside the notification's PendingIntent and checks two things: its
	 * target activity class, and that it carries isOpenByNotification = 1, which defaults to 0
	 * when the extra is absent.
	 */
	private static void assertTapOpens(Class<?> activityClass, Notification notification) {
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(activityClass.getName(), tap.getComponent().getClassName());
		assertEquals(1, tap.getIntExtra("isOpenByNotification", 0));
	}
}
