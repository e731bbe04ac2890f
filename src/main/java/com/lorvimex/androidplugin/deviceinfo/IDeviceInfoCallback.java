/*
 * Receives the advertising id, or a failure message naming the exception, from the background
 * lookup.
 */
package com.lorvimex.androidplugin.deviceinfo;

public interface IDeviceInfoCallback {
	
	public void GetAdvertisingIdComplete( String advertisingId );
	public void GetAdvertisingIdFail( String Message );
	
}
