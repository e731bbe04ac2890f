/*
 * Listens for the battery-changed broadcast on behalf of one activity and stores the latest charge
 * as a level/scale fraction. It forwards each update to an optional listener and shows a toast
 * first when debug is set.
 */
package com.lorvimex.androidplugin.battery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.widget.Toast;

public class BatteryController extends BroadcastReceiver {
	private Activity activity = null;
	private float batteryLife =0;
	private boolean isDebug = false;
	private IBattery ibattery= null;
	public BatteryController(Activity activity)
	{
		this.activity = activity;
		this.activity.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
	
	public void setBatteryLifeChangeListener(IBattery ibattery)
	{
		this.ibattery = ibattery;
	}
	
	public void SetDebug(boolean isDebug)
	{
		this.isDebug = isDebug;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		 int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		 int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
		 // Divides level by scale, so level 45 of scale 100 gives 0.45. A missing extra defaults
		 // to 0, and float division by a zero scale yields NaN or infinity instead of throwing.
		 batteryLife = (float)level / (float)scale;
		 if(ibattery != null)
		 {
			 if(isDebug)
				 Toast.makeText(activity, "onBatteryLifeChange percent: " + batteryLife, Toast.LENGTH_SHORT).show();
			 ibattery.BatteryLifeChange(batteryLife);
		 }
	}
	
	
	public float getBatteryLife()
	{
		return batteryLife;
	}
}
