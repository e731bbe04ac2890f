package com.lorvimex.androidplugin.flashlight;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.lorvimex.androidplugin.utils.PermissionController;
import com.lorvimex.androidplugin.utils.Utils;

import java.io.IOException;
import java.util.List;

@SuppressLint("NewApi")
public class Flashlight extends Fragment {

    public static final String TAG = "Flashlight";
    private Camera camera;
    private Camera.Parameters params;
    private boolean isFlashlightOn = false;
    private Utils utils;
    private static final int REQUEST_CAMERA = 65;
    private static final int REQUEST_CAMERA_FLASH_LIGHT = 66;
    /**
     * Kept for a combined request, but checkPermision asks for CAMERA and FLASHLIGHT separately
     * under their own request codes.
     */
    private static String[] PERMISSIONS_CAMERA_FLASH_LIGHT = { Manifest.permission.CAMERA, Manifest.permission.FLASHLIGHT };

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
        // The camera is opened once the host activity exists, because Utils and the camera need
        // getActivity().
        Init();
    }

    private void Init() {
        utils = new Utils(getActivity());
        getCamera();
    }

    // Get the device camera
    private void getCamera() {
        // Does nothing if a handle is already held, so repeated calls never open a second camera;
        // if Camera.open fails, camera stays null and callers must check.
        if (camera == null) {
            try {
                // Open the camera and load its parameters
                camera = Camera.open();
                params = camera.getParameters();
            } catch (RuntimeException e) {
                Log.e(TAG, "Camera Error. Failed to Open. Error: " + e.getMessage());
            }
        }
    }

    //check the camera have flash light or not
    private boolean hasFlash() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // A null flash mode means the camera reports no flash control at all.
            if (parameters.getFlashMode() == null) {
                return false;
            }

            List<String> supportedFlashModes = parameters.getSupportedFlashModes();
            // A list holding only FLASH_MODE_OFF counts as no flash, since the torch could never
            // be switched on.
            if ((supportedFlashModes == null)
                    || (supportedFlashModes.isEmpty())
                    || (supportedFlashModes.size() == 1 && supportedFlashModes
                    .get(0).equals(Camera.Parameters.FLASH_MODE_OFF))) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    // Toggle the flash light
    public void onOffFlashLight() {
        // With no permission yet, the toggle is dropped rather than queued; the caller must toggle
        // again after the user grants it.
        boolean hasCameraFlashPermission = checkPermision();
        if (!hasCameraFlashPermission) {
            // Do Nothing waiting for permission to be granted.
        }else {
            // Check the device has a camera flash.
            if(getActivity().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                // Open the camera.
                getCamera();
                if (hasFlash()) {
                    if (isFlashlightOn) {
                        // Turn OFF/ON the Flash light of the device
                        setFlashlightOff();
                    } else {
                        setFlashlightOn();
                    }
                } else {
                    utils.showNativePopup("Error:", "Flash light is not available in this android device");
                }
            } else {

                utils.showNativePopup("Error:", "Flash light is not available in this android device");
            }
        }
    }

    // Turning On flash
    public void setFlashlightOn(){

        boolean hasCameraFlashPermission = checkPermision();
        if (!hasCameraFlashPermission) {
            // Do Nothing waiting for permission to be granted.
        } else {
            // The camera is reopened only when missing, for example after stopCamera released it.
            if (camera == null || params == null) {
                getCamera();
            }

            if (hasFlash() && !isFlashlightOn) {
                // Turn on the torch.
                params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                List<Camera.Size>  sizes = params.getSupportedPreviewSizes();
                // The first supported preview size is chosen; any size works because the preview
                // is only needed to keep the torch lit.
                Camera.Size s = sizes.get(0);
                params.setPreviewSize(s.width,s.height);
                camera.setParameters(params);
                try {
                    // Many devices only light the torch while a preview runs, and a preview needs
                    // a surface, so a detached texture stands in.
                    camera.setPreviewTexture(new SurfaceTexture(0));
                    camera.startPreview();
                    // The flag is set only after startPreview succeeds, so a failed start leaves
                    // the state as off.
                    isFlashlightOn = true;
                    System.out.println("turn on flashlight!");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    //Turning Off flash
    public void setFlashlightOff(){

        boolean hasCameraFlashPermission = checkPermision();
        if (!hasCameraFlashPermission) {
            // Do Nothing waiting for permission to be granted.
        } else {
            // With no camera or parameters there is nothing lit to turn off.
            if (camera == null || params == null) {
                return;
            }

            // Turn off the torch.
            if (hasFlash() && isFlashlightOn) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
                // Stopping the preview is what lets the torch go dark on devices that tie it to
                // preview; the camera itself stays open until stopCamera.
                camera.stopPreview();
                isFlashlightOn = false;
                System.out.println("turn off flashlight!");
            }
        }
    }

    private boolean checkPermision() {
        // Below the runtime-permission API level, install-time permissions apply, so the check
        // always passes.
        if(!PermissionController.isMNC()) {
            return true;
        }
        // A missing camera permission is requested, on first use too; the rationale is shown only
        // when the system says one is due.
        if(getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                // Provide an additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check the "Don't ask again" checkbox.
                Log.i(TAG, "Displaying camera permission is needed rationale to provide additional context.");
                String message = "camera permission is needed to use flashlight.";
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
            // Requested through this fragment, so the result reaches its onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else if (getActivity().checkSelfPermission(Manifest.permission.FLASHLIGHT) != PackageManager.PERMISSION_GRANTED && getActivity().shouldShowRequestPermissionRationale(Manifest.permission.FLASHLIGHT)) {
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            Log.i(TAG, "Displaying Flashlight permission is needed rationale to provide additional context.");
            String message = "Flashlight permission is needed to use flashlight.";
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            requestPermissions(new String[]{Manifest.permission.FLASHLIGHT}, REQUEST_CAMERA_FLASH_LIGHT);
        } else {
            // Returns true unless a request was just sent, in which case the caller gives up for
            // this call.
            return true;
        }
        return false;
    }

    // Release the camera resources
    public void stopCamera(){
        if (camera != null)
        {
            // A released camera's torch is dark, so a later setFlashlightOn lights it again.
            camera.release();
            camera = null;
            isFlashlightOn = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_FLASH_LIGHT) {
            // Received permission result for flashlight permission.
            Log.i(TAG, "Received response for Camera Flashlight permission request.");
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "CAMERA Flashlight permission has now been granted.");
                Toast.makeText(getActivity(), "Camera Flashlight Permission has been granted.",
                        Toast.LENGTH_SHORT).show();
            } else {
                Log.i(TAG, "CAMERA Flashlight permission was NOT granted.");
                Toast.makeText(getActivity(), "CAMERA Flashlight Permissions were not granted.",
                        Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_CAMERA) {
            // Received permission result for camera permission.
            Log.i(TAG, "Received response for Camera Flashlight permission request.");
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "CAMERA Flashlight permission has now been granted.");
                Toast.makeText(getActivity(), "Camera for Flashlight Permission has been granted.",
                        Toast.LENGTH_SHORT).show();
            } else {
                Log.i(TAG, "CAMERA Flashlight permission was NOT granted.");
                Toast.makeText(getActivity(), "CAMERA for Flashlight Permissions were not granted.",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            // Any other request codes go to the base handler untouched.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
