/*
 * Bridges Unity to an image-picking fragment, running each call on the UI thread. The constructor
 * stores the current Unity activity in static state; init creates the fragment and adds it to the
 * activity under the tag "imageController", after which a listener can be set and getImage called.
 * Calls posted in order from one thread run in that order, and each shows a toast while isDebug is
 * set.
 */
package com.lorvimex.androidplugin.image;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class ImagePlugin {

    private static Activity activity;
    private static boolean isDebug = true;
    private static ImageController imageController;

    /**
     * Must run before any static method, since each one dereferences activity.
     */
    public ImagePlugin(){
        activity = UnityPlayer.currentActivity;
    }
    
    /**
     * Zero silences the toasts; any other value enables them and shows the value.
     */
    public static void SetDebug(final int val) {  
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
                    String msg = "[ImagePlugin] enable debug " + val;
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    
    public static void init(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageController = new ImageController();
                // commit only schedules the attach, but the field is set at once, so later calls
                // reach this instance even before it is attached.
                activity.getFragmentManager().beginTransaction().add(imageController, "imageController").commit();
                
                if (isDebug)
                    Toast.makeText(activity, "[ImagePlugin] Init", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    public static void setImagePickerCallbackListener(final IImageCallback iImageCallback)
    {
        activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                // Throws if init's runnable has not run first, as imageController is still null.
                imageController.setImagePickerCallbackListener(iImageCallback);
                
                if (isDebug)
                    Toast.makeText(activity, "[ImagePlugin] setImagePickerCallbackListener", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    public static void getImage() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	imageController.GetImage();
                
                if (isDebug)
                    Toast.makeText(activity, "[ImagePlugin] getImage", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
}
