/*
 * Static bridge for Unity that hands each call to a headless DeviceInfoController on the
 * activity's UI thread. The constructor must run first, because it stores
 * UnityPlayer.currentActivity in the static field that every method uses. init then posts the
 * creation of the controller, and later calls post their work after it. Each getter that returns a
 * string or boolean posts a FutureTask to the UI thread and blocks on get() for the controller's
 * answer. If the wait is interrupted or the read throws, the getter returns "" or false.
 * getAdvertisingId returns nothing, and its result reaches the listener set through
 * setDeviceInfoCallbackListener.
 */
package com.lorvimex.androidplugin.deviceinfo;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class DeviceInfoPlugin {

	/**
	 * Set only by the runnable that init posts, and null until that runnable has run, so each use
	 * of it sits inside work posted after init's.
	 */
	private static DeviceInfoController deviceInfoController = null;
	/**
	 * Starts as true, so debug toasts show until SetDebug(0) has run on the UI thread; it is read
	 * and written only inside UI-thread runnables.
	 */
	private static boolean isDebug = true;
	private static Activity activity = null;

	public DeviceInfoPlugin(){

		// Every static method dereferences this field, so an instance must be constructed before
		// any of them is called.
		activity = UnityPlayer.currentActivity;

	}


	/**
	 * Any nonzero value turns debug toasts on and shows the value, e.g. 2 gives
	 * "[DeviceInfoPlugin] enable debug 2"; only 0 turns them off.
	 */
	public static void SetDebug( final int debug ) {

		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){

				//on main UI thread

				if( debug == 0 )
					isDebug = false;
				else
				{
					isDebug = true;

					Toast.makeText(activity,
							"[DeviceInfoPlugin]" + " enable debug " + debug,
							Toast.LENGTH_SHORT).show();

				}

			}
		});

	}


	/** 
	 * Creates the controller fragment and adds it to the activity
	 */
	public static void init()
	{
		// The fragment is created on the UI thread, so this method returns before the controller
		// exists.
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){

				//on main UI thread

				deviceInfoController = new DeviceInfoController();
				// The fragment is added without a view and found by this tag. The commit is
				// asynchronous, so it is executed here and the fragment is attached before any
				// getter posted after init runs.
				activity.getFragmentManager().beginTransaction()
				.add(deviceInfoController, "deviceInfoController").commit();
				activity.getFragmentManager().executePendingTransactions();

				if(isDebug)
					Toast.makeText(activity,
							"[deviceInfoController]" + " init",
							Toast.LENGTH_SHORT).show();
			}
		});


	}

	/**
	 * Sets the callback listener on the controller so results can be forwarded to Unity
	 */
	public static void setDeviceInfoCallbackListener( final IDeviceInfoCallback ideviceInfoCallback )
	{

		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){

				// Needs init's runnable to have run first; runnables posted from the same non-UI
				// thread run in posting order, so calling this after init is enough.
				deviceInfoController.setDeviceInfoCallbackListener( ideviceInfoCallback );

				if(isDebug)
					Toast.makeText(activity,
							"[DeviceInfoPlugin]" + " setDeviceInfoCallbackListener",
							Toast.LENGTH_SHORT).show();
			}
		});

	}

	public static String getAndroidId() {

		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){

				//on main UI thread

				if( isDebug )
					Toast.makeText(activity,
							"[DeviceInfoPlugin]" + " getting Android id...",
							Toast.LENGTH_SHORT).show();
			}
		});

		// Kept as the return value when get() throws, so a failed wait looks the same as a missing
		// permission.
		String id = "";

		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {

			public String call() throws Exception {

				return deviceInfoController.getAndroidId();
			}
		});

		// FutureTask is a Runnable, so the UI thread runs call() and stores its result or
		// exception in the task.
		activity.runOnUiThread(task);

		try
		{
			// Blocks the calling thread until the UI thread has run the task; ExecutionException
			// wraps anything that call() threw.
			id = task.get();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (ExecutionException e)
		{
			e.printStackTrace();
		}

		return id;
	}

	public static String getTelephonyDeviceId() {

		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){

				//on main UI thread

				if( isDebug )
					Toast.makeText(activity,
							"[DeviceInfoPlugin]" + " getting Telephony Device id...",
							Toast.LENGTH_SHORT).show();
			}
		});

		String deviceId = "";

		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {

			public String call() throws Exception {

				return deviceInfoController.getTelephonyDeviceId();
			}
		});

		activity.runOnUiThread(task);

		try
		{
			// A null id from the telephony service arrives here as the text "null", because the
			// controller concatenates it onto "".
			deviceId = task.get();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (ExecutionException e)
		{
			e.printStackTrace();
		}

		return deviceId;
	}

	public static String getTelephonySimSerialNumber() {

		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){

				//on main UI thread

				if( isDebug )
					Toast.makeText(activity,
							"[DeviceInfoPlugin]" + " getting Telephony Sim Serial Number...",
							Toast.LENGTH_SHORT).show();
			}
		});

		String simSerialNumber = "";

		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {

			public String call() throws Exception {

				return deviceInfoController.getTelephonySimSerialNumber();
			}
		});

		activity.runOnUiThread(task);

		try
		{
			// As with the device id, a null serial comes back as "null", and a missing permission
			// comes back as "".
			simSerialNumber = task.get();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (ExecutionException e)
		{
			e.printStackTrace();
		}

		return simSerialNumber;
	}


	/**
	 * Reads the phone number on the UI thread and waits for the result
	 */
	public static String getPhoneNumber(){

		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){

				//on main UI thread

				if( isDebug )
					Toast.makeText(activity,
							"[DeviceInfoPlugin]" + " getting Phone Number...",
							Toast.LENGTH_SHORT).show();
			}
		});

		String phoneNumber = "";


		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {

			public String call() throws Exception {

				return deviceInfoController.getPhoneNumber();
			}
		});

		activity.runOnUiThread(task);

		try
		{
			// Unlike the other telephony reads, the controller returns getLine1Number() unchanged,
			// so this value can be null.
			phoneNumber = task.get();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (ExecutionException e)
		{
			e.printStackTrace();
		}

		return phoneNumber;

	}


	/**
	 * Returns at once, because the controller starts a background thread and delivers the id or a
	 * failure message only through the listener.
	 */
	public static void getAdvertisingId() {

		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){

				//on main UI thread
				deviceInfoController.getAdvertisingId();

				if( isDebug )
					Toast.makeText(activity,
							"[DeviceInfoPlugin]" + " getting Advertising Id...",
							Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static String generateUniqueId() {

		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){

				//on main UI thread

				if( isDebug )
					Toast.makeText(activity,
							"[DeviceInfoPlugin]" + " generating Unique Id...",
							Toast.LENGTH_SHORT).show();
			}
		});

		String uniqueId = "";

		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {

			public String call() throws Exception {

				return deviceInfoController.generateUniqueId();
			}
		});

		activity.runOnUiThread(task);

		try
		{
			// The controller builds the UUID only when the permission is granted; otherwise this
			// is "", like the other reads.
			uniqueId = task.get();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (ExecutionException e)
		{
			e.printStackTrace();
		}

		return uniqueId;
	}

	public static boolean checkSim() {

		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){

				//on main UI thread

				if( isDebug )
					Toast.makeText(activity,
							"[DeviceInfoPlugin]" + " checking Sim if present...",
							Toast.LENGTH_SHORT).show();
			}
		});

		FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {

			public Boolean call() throws Exception {

				return deviceInfoController.checkSim();
			}
		});

		activity.runOnUiThread(task);

		try
		{
			// Unboxes the Boolean from the controller's checkSim, where the SIM counts as present
			// for every state except absent.
			return task.get();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (ExecutionException e)
		{
			e.printStackTrace();
		}

		// Reached only when get() threw, so a failed wait reads as no SIM.
		return false;
	}

}
