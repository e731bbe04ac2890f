/*
 * Unity-facing static wrapper around one CameraController fragment. The constructor captures
 * UnityPlayer.currentActivity; init creates the controller, sets its folder name and adds it
 * without a container. setCameraCallbackListener and openCamera forward to that controller. All of
 * them run on the UI thread, so init must be called before the other two.
 */
package com.lorvimex.androidplugin.camera;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class CameraPlugin
{
	/**
	 * Created by init; setCameraCallbackListener and openCamera dereference it.
	 */
	private static CameraController cameraController;
	private static Activity activity;
	private static boolean isDebug = true;
	
	public CameraPlugin()
	{
		activity = UnityPlayer.currentActivity;
	}
	
	/**
	 * 
	 *  @param val 0 is false, 1 is true  */
	public static void SetDebug(final int val)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (val == 0)
				{
					isDebug = false;
				}
				else
				{
					isDebug = true;
					Toast.makeText(activity, "[CameraPlugin] enable debug "+ val, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	public static void init(final String folderName)
	{
		//create a camera fragment
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				cameraController = new CameraController();
				// Set before the commit, so every file the controller creates goes into this
				// folder.
				cameraController.folderName = folderName;
				// Added without a container id, so the fragment has no view and only serves for
				// activity and permission results.
				activity.getFragmentManager().beginTransaction()
				.add(cameraController, "cameraController").commit();	
				if (isDebug)
				{
					Toast.makeText(activity, "[CameraPlugin] Init", Toast.LENGTH_SHORT).show();
				}		
			}
		});
		
	}
	
	public static void setCameraCallbackListener(final ICameraCallback iCameraCallback)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				cameraController.setCameraCallbackListener(iCameraCallback);
				if (isDebug)
				{
					Toast.makeText(activity, "[CameraPlugin] setCameraCallbackListener", Toast.LENGTH_SHORT).show();
				}						
			}
		});
	}
	
	public static void openCamera()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{						
				cameraController.OpenCamera();
				if (isDebug)
				{
					Toast.makeText(activity, "[CameraPlugin] openCamera", Toast.LENGTH_SHORT).show();
				}			
			}
		});  

	}

}
