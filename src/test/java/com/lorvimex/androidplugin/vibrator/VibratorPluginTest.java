/*
 * Checks that VibratorPlugin passes a single duration and a pattern to the system vibrator, and
 * that stopVibrate ends both, reading the state through ShadowVibrator.
 * UnityPlayer.currentActivity must be set before init, because the plugin reaches its activity
 * that way. All calls run on the test thread without idling the looper.
 */
package com.lorvimex.androidplugin.vibrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class VibratorPluginTest {

	@Test
	public void vibratesForATimeOrAPatternAndStops() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
		new VibratorPlugin();
		VibratorPlugin.SetDebug(0);
		VibratorPlugin.init();
		// called right after init, before the main looper has run
		VibratorPlugin.vibrate(400L);
		// A plain duration is passed through unchanged: 400 ms.
		assertTrue(vibrator.isVibrating());
		assertEquals(400L, vibrator.getMilliseconds());
		VibratorPlugin.stopVibrate();
		assertFalse(vibrator.isVibrating());
		VibratorPlugin.vibrate(new long[] {0, 100, 1000});
		// The pattern array is handed over as given, here a 0 ms delay, 100 ms on and 1000 ms off.
		assertArrayEquals(new long[] {0, 100, 1000}, vibrator.getPattern());
		VibratorPlugin.stopVibrate();
		assertFalse(vibrator.isVibrating());
	}
}
