/*
 * Static bridge that a Unity script calls to drive the Flashlight fragment from the UI thread.
 * Only the constructor sets the shared activity field, so an instance must be created before any
 * static method runs. After that, init must come before the on, off and release calls, because
 * they use the fragment it creates. The debug flag adds a toast to each call.
 */
package com.lorvimex.androidplugin.flashlight;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class FlashlightPlugin
{
    private static Activity               activity;
    /**
     * Starts true, so init shows its toast unless SetDebug(0) was posted before it.
     */
    private static boolean                isDebug   = true;
    private static Flashlight             flashlightController;

    public FlashlightPlugin()
    {
        activity = UnityPlayer.currentActivity;
    }

    public static void SetDebug(final int val)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run() 
            {

                // Only zero turns debug off; any other value, such as 2, turns it on and toasts
                // that value.
                if(val == 0) {
                    isDebug = false;
                } else {
                    isDebug = true;
                    Toast.makeText(activity, "[FlashlightPlugin] enable debug " + val, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void init()
    {
        //Need to run on UI thread to show toast
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                    flashlightController = new Flashlight();
                    // Added by tag with no view; once the commit runs, its onActivityCreated opens
                    // the camera.
                    activity.getFragmentManager().beginTransaction().add(flashlightController, "flashlightController").commit();
                    if (isDebug)
                    {
                        Toast.makeText(activity, "[FlashlightPlugin] Init", Toast.LENGTH_SHORT).show();
                    }

            }
        }); 
    }

    public static void setFlashlightOn()
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run() 
            {
                if (isDebug)
                    Toast.makeText(activity, "[FlashlightPlugin] turning flash light on", Toast.LENGTH_SHORT).show();
                // The fragment rechecks permission and does nothing if the torch is already on.
                flashlightController.setFlashlightOn();
            }
        });
    }

    public static void setFlashlightOff()
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run() 
            {
                if (isDebug)
                    Toast.makeText(activity, "[FlashlightPlugin] turning flash light off", Toast.LENGTH_SHORT).show();
                flashlightController.setFlashlightOff();
            }
        });
    }

    public static void releaseFlashlight()
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()

            {
                if (isDebug)
                    Toast.makeText(activity, "[FlashlightPlugin] releasing flash light", Toast.LENGTH_SHORT).show();
                // Releasing clears the fragment's camera, so a later setFlashlightOn reopens it.
                flashlightController.stopCamera();
            }
        });
    }
}
