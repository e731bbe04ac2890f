package com.lorvimex.androidplugin.example;

import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorvimex.androidplugin.R;
import com.lorvimex.androidplugin.battery.BatteryPlugin;
import com.lorvimex.androidplugin.battery.IBattery;
import com.lorvimex.androidplugin.main.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the test screen, and does Unity's part for one plug-in, under Robolectric (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	/** The test screen: MainActivity, the launcher, opened in the Android host. */
	@Test
	public void testScreen() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the work that setup posted to the main looper, so the holder's children are in
		// place before they are listed.
		ShadowLooper.idleMainLooper();
		ViewGroup holder = activity.findViewById(R.id.uiHolder);
		// Only Button children are printed; other views in the holder are passed over.
		for (int i = 0; i < holder.getChildCount(); i++) {
			View child = holder.getChildAt(i);
			if (child instanceof Button) {
				System.out.println("button: " + ((Button) child).getText());
			}
		}
		activity.findViewById(R.id.notificationButton).performClick();
		System.out.println("alarm set by the first button");
	}

	/** What Unity does: its activity, the plug-in's constructor, a C# callback, the calls. */
	@Test
	public void unityCallsBatteryPlugin() {
		// Set before the plug-in is constructed, in the same order Unity uses.
		UnityPlayer.currentActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		new BatteryPlugin();
		BatteryPlugin.setBatteryLifeChangeListener(new IBattery() {
			@Override
			public void BatteryLifeChange(float percent) {
				System.out.println("C# BatteryLifeChange(" + percent + ")");
			}
		});
		// the device reports its battery
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		// Level 45 on a scale of 100.
		battery.putExtra(BatteryManager.EXTRA_LEVEL, 45);
		battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
		UnityPlayer.currentActivity.sendBroadcast(battery);
		// The broadcast reaches registered receivers only when the main looper runs, so this must
		// come before the plug-in is read back.
		ShadowLooper.idleMainLooper();
		System.out.println("C# getBatteryLife() = " + BatteryPlugin.getBatteryLife());
	}
}
