/*
 * Unity-facing static wrapper that shows CameraFragment inside the current activity's view tree.
 * The constructor must run first to capture UnityPlayer.currentActivity; after it, init creates
 * the fragment and openCamera adds it. openCamera takes the first leaf view under the content view
 * and gives that view's parent a fixed id. It then adds the fragment to that parent with the tag
 * "cameraFragment". Each call runs its work on the UI thread.
 */
package com.lorvimex.androidplugin.camera;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class CameraFragmentPlugin {


	/**
	 * Set only by the constructor; every static method dereferences it.
	 */
	private static Activity activity;
	private static boolean isDebug = true;
	/**
	 * One instance is reused, so after the fragment removes itself, openCamera can add the same
	 * object again.
	 */
	private static CameraFragment cameraFragment;

	public CameraFragmentPlugin()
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
					Toast.makeText(activity, "[CameraFragmentPlugin] enable debug "+ val, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public static void init()
	{

		activity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {

				cameraFragment = new CameraFragment();

				if (isDebug) {
					Toast.makeText(activity, "[CameraFragmentPlugin] Init", Toast.LENGTH_SHORT).show();
				}
			}
		});

	}


	/** add the camera fragment on the main thread, load the UI*/
	public static void openCamera()
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// getLeafView goes depth first and returns the first view that is not a ViewGroup.
				View contentView = CameraHelper.getLeafView((ViewGroup) activity.findViewById(android.R.id.content));


				if (contentView != null) {

					ViewGroup parent = (ViewGroup)contentView.getParent();

					if (parent != null) {

						// The fixed id overwrites any id the parent had, giving the transaction a
						// container id.
						final int id = 131912;		
						parent.setId(id);
						FragmentTransaction  fragTran = activity.getFragmentManager().beginTransaction();
						// A fragment can be added only once: while it is open, a second call
						// leaves it as it is.
						if (!cameraFragment.isAdded()) {
							// The tag must match the one jpegCallback in CameraFragment looks up
							// to remove the fragment.
							fragTran.add(parent.getId(), cameraFragment, "cameraFragment");
							fragTran.commit();
						}


					}
				}

				if (isDebug) {
					Toast.makeText(activity, "[CameraFragmentPlugin] openCamera", Toast.LENGTH_SHORT).show();
				}
			}
		});  

	}

}
