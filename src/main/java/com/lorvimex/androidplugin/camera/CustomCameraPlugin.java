/*
 * Static entry points for Unity scripts. Each call is posted to the Unity activity's UI thread,
 * where init adds a CustomCameraController fragment configured with the folder, file prefix and
 * facing, and later calls pass it the listener and the open request. The constructor must run
 * first, because it stores UnityPlayer.currentActivity in the static field that every method posts
 * through. init must run before setCameraCallbackListener or openCamera, because both dereference
 * the controller it creates.
 */
package com.lorvimex.androidplugin.camera;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class CustomCameraPlugin {

    private static CustomCameraController customCameraController;
    private static Activity activity;
    /**
     * On by default, so each call shows a toast until SetDebug(0) is called.
     */
    private static boolean isDebug = true;

    public CustomCameraPlugin() {
        activity = UnityPlayer.currentActivity;
    }

    /**
     * Any nonzero value turns debug on and shows that value in the toast; only 0 turns it off.
     */
    public static void SetDebug(final int val ) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if(val == 0) {
                    isDebug = false;
                }else {
                    isDebug = true;
                    Toast.makeText(activity, "[CustomCameraPlugin] enable debug " + val, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void init(final String folderName, final String imageFileName, final boolean useBackCamera) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                customCameraController = new CustomCameraController();
                customCameraController.folderName = folderName;
                customCameraController.imageFileName = imageFileName;
                customCameraController.useBackCamera = useBackCamera;

                // Added under the tag customCameraController with no view. Each init call adds
                // another instance and repoints the static reference to it.
                activity.getFragmentManager().beginTransaction().add(customCameraController, "customCameraController").commit();
                if (isDebug)
                {
                    Toast.makeText(activity, "[CustomCameraPlugin] Init", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void setCameraCallbackListener(final ICustomCameraCallback callbackListener) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Plain field assignment on the controller, so it does not matter whether the
                // fragment transaction has been committed yet.
                customCameraController.setCameraCallbackListener(callbackListener);
                if (isDebug)
                {
                    Toast.makeText(activity, "[CustomCameraPlugin] setCameraCallbackListener", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void openCamera() {
        // Ask Android to open the camera
        activity.runOnUiThread(new Runnable() {
            public void run() {
                customCameraController.OpenCamera();
                if (isDebug)
                {
                    Toast.makeText(activity, "[customCameraController] openCamera", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
