/*
 * Static facade that lets the Unity side read the battery fraction and register a change listener,
 * running each step on the activity's UI thread. The constructor must run first, because it
 * captures the current Unity activity and creates the single BatteryController that the static
 * methods share.
 */
package com.lorvimex.androidplugin.battery;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class BatteryPlugin {

	private static Activity activity = null;
	private static BatteryController batteryController = null;
	private static  boolean isDebug = true;
	
	public BatteryPlugin()
	{
		activity = UnityPlayer.currentActivity;
		batteryController = new BatteryController(activity);
	}
	
	public static void SetDebug(final int val)
	{
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
		
				if(val == 0)
					isDebug = false;
				else
				{
					isDebug = true;
					Toast.makeText(activity, "[BatteryPlugin] enable debug " + val, Toast.LENGTH_SHORT).show();
				}
					
			}
		});
	}
	
	
	public static void setBatteryLifeChangeListener(final IBattery ibattery)
	{
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				batteryController.setBatteryLifeChangeListener(ibattery);
				// The debug flag reaches the controller only here, so a later SetDebug call
				// changes its toasts only after the listener is set again.
				batteryController.SetDebug(isDebug);
				if(BatteryPlugin.isDebug)
					Toast.makeText(activity, "[BlueToothPlugin] setBatteryLifeChangeListener", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	
	public static float getBatteryLife()
	{
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
			
				if(isDebug)
					Toast.makeText(activity, "getting BatteryLife..." , Toast.LENGTH_SHORT).show();
			}
		});
		FutureTask<Float> mFutureTask = new FutureTask<Float>(new Callable<Float>(){
			public Float call() throws Exception{
				return batteryController.getBatteryLife();
			}
		});
		// The value is read on the UI thread, where the receiver writes it, and get() blocks the
		// caller until then. On the UI thread itself, runOnUiThread runs the task at once.
		activity.runOnUiThread(mFutureTask);
		try {
			return mFutureTask.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return 0.0f;
	}
	
	

}
