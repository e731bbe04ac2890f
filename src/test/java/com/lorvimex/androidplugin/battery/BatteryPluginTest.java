/*
 * Checks that a battery-changed broadcast reaches both the plugin's listener and its getter as the
 * level divided by the scale.
 */
package com.lorvimex.androidplugin.battery;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BatteryPluginTest {

	@Test
	public void batteryChangeReachesListenerAndGetter() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		new BatteryPlugin();
		// A one-element array lets the anonymous listener store the value; -1 shows that no call
		// came.
		final float[] reported = {-1};
		BatteryPlugin.setBatteryLifeChangeListener(new IBattery() {
			@Override
			public void BatteryLifeChange(float percent) {
				reported[0] = percent;
			}
		});
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		intent.putExtra(BatteryManager.EXTRA_LEVEL, 45);
		intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
		UnityPlayer.currentActivity.sendBroadcast(intent);
		// Delivers the broadcast to registered receivers on the main looper.
		ShadowLooper.idleMainLooper();
		// A level of 45 over a scale of 100 gives 0.45.
		assertEquals(0.45f, reported[0], 1e-6);
		assertEquals(0.45f, BatteryPlugin.getBatteryLife(), 1e-6);
	}
}
