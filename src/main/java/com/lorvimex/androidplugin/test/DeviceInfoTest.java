/*
 * Attaches a DeviceInfoController fragment to the given Activity and writes its telephony device
 * id and SIM serial number to the debug log under TAG.
 */
package com.lorvimex.androidplugin.test;

import android.app.Activity;
import android.app.FragmentManager;
import android.util.Log;

import com.lorvimex.androidplugin.deviceinfo.DeviceInfoController;

public class DeviceInfoTest {
	public static final String TAG = "DeviceInfoTest";
	private DeviceInfoController deviceInfoController;
	private Activity activity;

	public DeviceInfoTest(Activity _activity) {
		this.activity = _activity;
		
		FragmentManager fragmentManager = this.activity.getFragmentManager();
		this.deviceInfoController = new DeviceInfoController();
		// The fragment is added through an asynchronous commit, so its attachment waits until the
		// manager runs pending transactions; the getters are called on this same instance
		// afterwards.
		fragmentManager.beginTransaction().add(deviceInfoController, "deviceInfoController").commit();
	}
	
	public void getTelephonyDeviceId() {
		Log.d(TAG, " telephony device id " + deviceInfoController.getTelephonyDeviceId());
	}
	public void getTelephonySimSerialNumber() {
		deviceInfoController.getTelephonySimSerialNumber();
		// The serial-number getter runs twice here, once with its result dropped and once for the
		// log line.
		Log.d(TAG, " telephony sim serial number " + deviceInfoController.getTelephonySimSerialNumber());
	}
}
