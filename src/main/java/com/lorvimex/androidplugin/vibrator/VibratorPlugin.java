/*
 * Static bridge from Unity to a VibratorController fragment attached to
 * UnityPlayer.currentActivity. The constructor stores the activity, init creates and attaches the
 * controller, and every vibrate or stop call is posted to the UI thread, where it forwards to that
 * controller. Posted tasks run in order, so calls made after init from the same thread find the
 * controller set; calls made before init reach a null controller. isDebug adds a toast before each
 * action.
 */
package com.lorvimex.androidplugin.vibrator;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class VibratorPlugin {
    
    
    /**
     * Set only by the constructor, which must run before any static method.
     */
    private static Activity activity = null;
    /**
     * Assigned by init on the UI thread and read only by tasks posted there, so every access stays
     * on that thread.
     */
    private static VibratorController vibratorController;
    private static boolean isDebug = true;
    
    public VibratorPlugin() {
        activity = UnityPlayer.currentActivity;
    }
    
    /**
     * Only 0 turns debug toasts off; any other value, e.g. 5, turns them on and shows a toast with
     * that value.
     */
    public static void SetDebug(final int val) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if(val == 0) {
                    isDebug = false;
                    return;
                }
                else {
                    isDebug = true;
                    Toast.makeText(activity, "[VibratorPlugin] enable debug " + val, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    
    /**
     * commit is asynchronous, so the pending transaction is executed at once and the fragment is
     * attached before any call posted after init runs. The controller fetches the Vibrator on
     * first use if needed. Calling init again adds another fragment, and only the newest one is used.
     */
    public static void init() {
        activity.runOnUiThread(new Runnable() {
            
            public void run() {
                vibratorController = new VibratorController();
                activity.getFragmentManager()
                        .beginTransaction()
                        .add(vibratorController, "vibratorController")
                        .commit();
                activity.getFragmentManager().executePendingTransactions();
                
                if (isDebug) {
                    Toast.makeText(activity, "[VibratorPlugin] init", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    
    /**
     * duration is in milliseconds and is passed unchanged to the controller.
     */
    public static void vibrate(final long duration) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (isDebug) {
                    Toast.makeText(activity, "[VibratorPlugin] vibrate, duration " + duration, Toast.LENGTH_SHORT).show();
                }
                vibratorController.vibrate(duration);
            }
        });
    }
    
    /**
     * The pattern loops until stopVibrate, because the controller plays it with repeat index 0.
     */
    public static void vibrate(final long [] pattern) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (isDebug) {
                    Toast.makeText(activity, "[VibratorPlugin] vibrate, pattern " + pattern, Toast.LENGTH_SHORT).show();
                }
                vibratorController.vibratePattern(pattern);
            }
        });
    }
    
    /**
     * Cancels only if the controller recorded that a vibration was started.
     */
    public static void stopVibrate() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (isDebug) {
                    Toast.makeText(activity, "[VibratorPlugin] stopVibrate"  , Toast.LENGTH_SHORT).show();
                }
                vibratorController.stopVibrate();
            }
        });
    }
}
