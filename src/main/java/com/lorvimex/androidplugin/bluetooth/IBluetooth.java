/*
 * Test listener receiving one device string from BluetoothController.testConnect.
 */
package com.lorvimex.androidplugin.bluetooth;

public interface IBluetooth {
	public void onConnect(String device);
}
