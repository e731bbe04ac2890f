/*
 * A fragment with no view that launches CustomCameraActivity for a result and reports the outcome
 * to a registered ICustomCameraCallback. OpenCamera first checks the camera and storage
 * permissions; if they are missing it requests them instead of opening, so the caller must call
 * OpenCamera again after the grant. onActivityResult joins the returned paths into one string for
 * CaptureImageComplete, or calls CaptureImageCancel or CaptureImageFail. folderName, imageFileName
 * and useBackCamera are public and must be set before OpenCamera, which copies them into the
 * launch intent.
 */
package com.lorvimex.androidplugin.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.lorvimex.androidplugin.utils.PermissionController;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class CustomCameraController extends Fragment {
    public static final String TAG = "CustomCameraController";

    /**
     * Request code for the permission dialog, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA = 7;

    /**
     * requestPermissions asks for all four together, with CAMERA first.
     */
    private static String[] PERMISSIONS_CAMERA = {
            Manifest.permission.CAMERA,
            Manifest.permission.FLASHLIGHT,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * The same value CustomCameraActivity declares; onActivityResult ignores any other code.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;

    /**
     * Null until setCameraCallbackListener is called; every report checks it, so outcomes are
     * dropped when no listener is set.
     */
    private ICustomCameraCallback iCustomCameraCallback;
    public String folderName;
    public String imageFileName;
    public boolean useBackCamera = true;

    /**
     * Cached host activity: getActivityInstance fills it on first use and keeps it after that.
     */
    private Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        getActivityInstance();
    }

    private void getActivityInstance() {
        if (activity == null) {
            activity = getActivity();
        }
    }

    public void setCameraCallbackListener(ICustomCameraCallback callbackListener) {
        this.iCustomCameraCallback = callbackListener;
    }

    public void OpenCamera() {
        if (PermissionController.hasSelfPermission(getActivity(), PERMISSIONS_CAMERA)) {
            getActivityInstance();
            if (activity != null) {
                Intent intent = new Intent(activity, CustomCameraActivity.class);
                intent.putExtra("folderName", folderName);
                intent.putExtra("imageFileName", imageFileName);
                intent.putExtra("useBackCamera", useBackCamera);
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult.
                startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        } else {
            // True once the user has denied the permission without choosing not to be asked again,
            // so the toast comes before a repeated request.
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                Log.i(TAG, "Displaying camera permission rationale to provide additional context.");
                Toast.makeText(getActivity(), "Camera permission is needed to show the camera preview.", Toast.LENGTH_SHORT).show();
            }
            // A grant only produces a toast; the camera is not opened automatically.
            requestPermissions(PERMISSIONS_CAMERA, REQUEST_CAMERA);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(TAG, "onActivityResult");

        getActivityInstance();

        if(requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            try {
                if (resultCode == Activity.RESULT_OK) {

                    // A null intent or a missing extra throws here, and the exception is caught
                    // below and reported through CaptureImageFail. The entries already carry their
                    // commas, so plain concatenation gives "a.jpg,b.jpg".
                    ArrayList<String> paths = intent.getStringArrayListExtra("paths");
                    String pathsStr = "";
                    Log.d(TAG, "RESULT_OK");
                    for (String path : paths) {
                        pathsStr += path;
                        Log.d(TAG, "check path "+path);
                    }

                    if (iCustomCameraCallback != null) {
                        iCustomCameraCallback.CaptureImageComplete(pathsStr);
                    }
                } else if(resultCode == Activity.RESULT_CANCELED){
                    Log.d(TAG, "RESULT_CANCELED");
                    if (iCustomCameraCallback != null) {
                        iCustomCameraCallback.CaptureImageCancel();
                    }
                } else {
                    Log.d(TAG, "failed");
                    if (iCustomCameraCallback != null) {
                        iCustomCameraCallback.CaptureImageFail();
                    }
                }
            }catch (Exception ex){
                if (iCustomCameraCallback != null) {
                    iCustomCameraCallback.CaptureImageFail();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            Log.i(TAG, "Received response for Camera permission request.");

            // Check if the camera permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Camera permission has been granted, preview can be displayed
                Log.i(TAG, "CAMERA permission has now been granted. Showing preview.");
                Toast.makeText(getActivity(), "Camera Permission has been granted. Preview can now be opened.", Toast.LENGTH_SHORT).show();
            } else {
                Log.i(TAG, "CAMERA permission was NOT granted.");
                Toast.makeText(getActivity(), "Permissions were not granted.", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
