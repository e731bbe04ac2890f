/*
 * Headless Fragment that owns an Android Vibrator and runs a permission check before each
 * vibration call. init fetches the Vibrator from the hosting activity once onActivityCreated
 * fires, and each public method fetches it again if it is still null. Every path uses getActivity,
 * so the fragment must be attached before any call. isVibrating records that a vibration was
 * started so that stopVibrate only cancels after vibrate or vibratePattern. On Android M and later
 * the check may request VIBRATE at runtime, and onRequestPermissionsResult reports the answer with
 * a log line and a toast.
 */
package com.lorvimex.androidplugin.vibrator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.lorvimex.androidplugin.utils.PermissionController;

@SuppressLint("NewApi")
public class VibratorController extends Fragment{
    
    private Vibrator vibrator;
    /**
     * Set true when a vibration starts and cleared only by stopVibrate, so it stays true after a
     * one-shot vibration ends on its own.
     */
    public boolean isVibrating = false;
    /**
     * Request code matched in onRequestPermissionsResult to pick out this fragment's VIBRATE
     * request.
     */
    private static final int REQUEST_VIBRATE = 23;
    public static final String TAG = "VibratorController";
    /**
     * Array form required by requestPermissions; holds the single VIBRATE permission.
     */
    private static String[] PERMISSIONS_VIBRATE = {
            
            Manifest.permission.VIBRATE,
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getActivity is non-null by this point, which init needs.
        init();
    }
    
    /**
     * Fetches the Vibrator only once; later calls keep the existing instance.
     */
    public void init() {
        if(checkPermision() && (vibrator == null)) {
            vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        }
    }
    
    /**
     * Returns true only when the permission check passes and the Vibrator reports vibration
     * hardware; otherwise false.
     */
    public boolean checkVibrator() {
        if (checkPermision() == true) {
            if(vibrator == null)
                vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            
            if(vibrator != null)
                vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            
            if(vibrator.hasVibrator())
                return true;
        }
        return false;
    }
    
    /**
     * Does nothing while checkPermision returns false, e.g. while a permission request is pending;
     * duration goes straight to Vibrator.vibrate in milliseconds.
     */
    public void vibrate(long duration) {
        if (checkPermision() == true) {
            if (vibrator == null)
                vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            
            if (vibrator != null) {
                vibrator.vibrate(duration);
                isVibrating = true;
            }
        }
    }
    
    public void vibratePattern(long[] pattern) {
        if (checkPermision() == true) {
            if (vibrator == null)
                vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            
            if (vibrator != null) {
                // Repeat index 0 makes the pattern loop from its first element until cancel, so
                // stopVibrate is needed to end it. Entries alternate off and on times in ms, e.g.
                // {0, 200, 100} waits 0, vibrates 200, pauses 100, then starts over.
                vibrator.vibrate(pattern, 0);
                isVibrating = true;
            }
        }
    }
    
    public void stopVibrate() {
        if (checkPermision() == true) {
            if (vibrator == null)
                vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            
            if (vibrator != null) {
                // Skips cancel unless a vibration was started here; cancel also stops a one-shot
                // vibration that is still running.
                if(isVibrating) {
                    isVibrating = false;
                    vibrator.cancel();
                }
            }
        }
    }
    
    /**
     * Below M it always returns true. On M and later it returns false only when VIBRATE is not
     * granted and the activity says a rationale should be shown; in that case it also toasts and
     * requests the permission, with the answer arriving in onRequestPermissionsResult.
     */
    private boolean checkPermision() {
        if(PermissionController.isMNC()) {
            if (getActivity().checkSelfPermission(Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED &&
                    getActivity().shouldShowRequestPermissionRationale(Manifest.permission.VIBRATE)) {
                Log.i(TAG, "Displaying Vibration permission rationale to provide additional context.");
                Toast.makeText(getActivity(), "Vibration permission is needed to use camera Vibrator.", Toast.LENGTH_SHORT).show();
                requestPermissions(PERMISSIONS_VIBRATE, REQUEST_VIBRATE);
                return false;
            }
            else {
                return true;
            }
        }
        return true;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this fragment's request code is handled here, and other codes go to the superclass.
        // grantResults can be empty when the request is interrupted, hence the length check. A
        // grant does not retry the call that triggered the request, so the caller must call again.
        if (requestCode == REQUEST_VIBRATE) {
            Log.i(TAG, "Received response for Camera Flashlight permission request.");
            
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Vibration permission has been granted
                Log.i(TAG, "Vibration permission has now been granted.");
                Toast.makeText(getActivity(), "Vibration Permission has been granted.", Toast.LENGTH_SHORT).show();
            }
            else {
                Log.i(TAG, "Vibration permission was NOT granted.");
                Toast.makeText(getActivity(), "Vibration Permissions were not granted.", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
