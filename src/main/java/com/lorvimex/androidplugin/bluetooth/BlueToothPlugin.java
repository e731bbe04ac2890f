/*
 * Static bridge from Unity to a BluetoothController fragment, posting each call to the activity's
 * UI thread, where the fragment's lifecycle and handler run. The constructor captures the current
 * Unity activity and must run before any static method. initBlueTooth must then create and attach
 * the fragment before any method that reaches bluetoothController. Void calls return at once and
 * run later in posting order, while the query methods wrap their work in a FutureTask and block
 * until the UI thread answers. The shared static isDebug flag gates a toast after each action.
 */
package com.lorvimex.androidplugin.bluetooth;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class BlueToothPlugin {
	
	private static Activity  activity = null;
	private  static BluetoothController bluetoothController = null;
	/**
	 * Starts true, so toasts show until SetDebug(0) is called.
	 */
	private static  boolean isDebug = true;
	
	public BlueToothPlugin()
	{
		activity = UnityPlayer.currentActivity;
	}
	
	/**
	 * Any nonzero value enables debug toasts and shows one itself, while zero turns them off
	 * silently. The change is applied on the UI thread, so it takes effect only after calls posted
	 * earlier.
	 */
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
					Toast.makeText(activity, "enable debug " + val, Toast.LENGTH_SHORT).show();
				}
					
			}
		});
	}
	
	public static void initBlueTooth()
	{
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				bluetoothController = new BluetoothController();
				// commit() schedules the add asynchronously, so the fragment's onCreate, which
				// fetches the adapter, runs later. The tag names the fragment in the activity's
				// FragmentManager.
				activity.getFragmentManager().beginTransaction().add(bluetoothController, "myBlueTooth").commit();
				if(isDebug)
					Toast.makeText(activity, "[BlueToothPlugin] InitBlueTooth", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void setConnectionCallbackListener(final IConnectionCallback iconnectionCallback)
	{
		// This runnable is queued behind the one posted by initBlueTooth, so calling both in that
		// order from another thread finds the controller already created.
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				bluetoothController.setConnectionCallbackListener(iconnectionCallback);
				if(isDebug)
					Toast.makeText(activity, "[BlueToothPlugin] setConnectionCallbackListener", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void setDataCallbackListener(final IDataCallback idataCallback)
	{
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				bluetoothController.setDataCallbackListener(idataCallback);
				if(isDebug)
					Toast.makeText(activity, "[BlueToothPlugin] setDataCallbackListener", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void ensureDiscoverable()
	{
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				bluetoothController.ensureDiscoverable();
				if(isDebug)
					Toast.makeText(activity, "[BlueToothPlugin] ensureDiscoverable", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static boolean checkBlueTooth()
	{
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(isDebug)
					Toast.makeText(activity, "[BlueToothPlugin] checking BlueTooth...", Toast.LENGTH_SHORT).show();
			}
		});
		FutureTask<Boolean> mFutureTask = new FutureTask<Boolean>(new Callable<Boolean>(){
			public Boolean call() throws Exception{
				return bluetoothController.checkIfEnable();
			}
		});
		// Runs checkIfEnable on the UI thread and blocks on get() for the answer. If the caller is
		// already on the UI thread, runOnUiThread executes the task immediately.
		activity.runOnUiThread(mFutureTask);
		try {
			return mFutureTask.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		// Reached only when the wait is interrupted or the query throws, so false also stands for
		// an unknown state.
		return false;
	}
	
	public static void notifyUserToEnableBlueTooth()
	{
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				bluetoothController.notifyUserToEnableBlueTooth();
				if(isDebug)
					Toast.makeText(activity, "[BlueToothPlugin] notifyUserToEnableBlueTooth", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void initServer()
	{
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				bluetoothController.initServer();
				if(isDebug)
					Toast.makeText(activity, "[BlueToothPlugin] initServer", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static String getPairedDevices()
	{
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(isDebug)
					Toast.makeText(activity, "[BlueToothPlugin] get Paired Devices", Toast.LENGTH_SHORT).show();
			}
		});
		// Stays empty if the wait fails, which the caller cannot tell apart from having no paired
		// devices.
		String ret = "";
		FutureTask<String> mFutureTask = new FutureTask<String>(new Callable<String>(){
			public String call() throws Exception{
				return bluetoothController.getPairedDevices();
			}
		});
		activity.runOnUiThread(mFutureTask);
		try {
			ret = mFutureTask.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static void connectDevice(final String macAddress, final boolean isSecure)
	{
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// An empty address skips the connect attempt, but the debug toast below is still
				// shown.
				if(macAddress.equals(""))
				{
				}
				else
					bluetoothController.connectDevice(macAddress, isSecure);
				
				if(isDebug)
					Toast.makeText(activity, "[BlueToothPlugin] ConnectDevice macAddress: " + macAddress + " isSecure " + isSecure, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void disConnect()
	{
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				bluetoothController.disConnect();
				
				if(isDebug)
					Toast.makeText(activity, "[BlueToothPlugin] disConnect ", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void sendMessage(final String message)
	{
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// The controller sends nothing for an empty message and reports through the data
				// callback when no connection is up.
				bluetoothController.sendMessage(message);
				if(isDebug)
					Toast.makeText(activity, "[BlueToothPlugin] sendMessage ", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void stopServer()
	{
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				bluetoothController.stopServer();
				if(isDebug)
					Toast.makeText(activity, "[BlueToothPlugin] StopServer ", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static String getDeviceName()
	{
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(isDebug)
					Toast.makeText(activity, "[BlueToothPlugin] getDeviceName", Toast.LENGTH_SHORT).show();
			}
		});
		// Returned empty when the wait is interrupted or the adapter query throws.
		String ret = "";
		FutureTask<String> mFutureTask = new FutureTask<String>(new Callable<String>(){
			public String call() throws Exception{
				return bluetoothController.getDeviceName();
			}
		});
		activity.runOnUiThread(mFutureTask);
		try {
			ret = mFutureTask.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static String getDeviceAddress()
	{
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(isDebug)
					Toast.makeText(activity, "[BlueToothPlugin] getDeviceAddress", Toast.LENGTH_SHORT).show();
			}
		});
		// Uses the same blocking pattern as getDeviceName, returning the local adapter's hardware
		// address, or an empty string on failure.
		String ret = "";
		FutureTask<String> mFutureTask = new FutureTask<String>(new Callable<String>(){
			public String call() throws Exception{
				return bluetoothController.getDeviceAddress();
			}
		});
		activity.runOnUiThread(mFutureTask);
		try {
			ret = mFutureTask.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	
	/**
	 * Unlike the rest, this is an instance method, so it needs a BlueToothPlugin object. It hands
	 * the listener straight to the controller's test hook.
	 */
	public void testConnect(final IBluetooth ibluetooth){
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				bluetoothController.testConnect(ibluetooth);
				if(isDebug)
					Toast.makeText(activity, "[BlueToothPlugin] testConnect ", Toast.LENGTH_SHORT).show();
			}
		});
	}

}
