/*
 * Callback that receives each new battery charge as a level/scale fraction.
 */
package com.lorvimex.androidplugin.battery;

public interface IBattery {
	public void BatteryLifeChange(float percent);
}
