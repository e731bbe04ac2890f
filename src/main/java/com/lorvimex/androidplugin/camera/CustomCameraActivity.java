/*
 * A full-screen capture screen: it reads the target folder, file-name prefix and camera facing
 * from the launching intent, opens a matching camera and hands it to the CameraPreview in the
 * inflated layout. Each capture goes through jpegCallback, which decodes the JPEG, rotates or
 * scales it for the current orientation and facing, re-encodes it, saves it through CameraHelper
 * and appends the file path to paths. The paths collected so far are put on the activity's own
 * intent and set as the RESULT_OK result after every picture, so the caller gets every path taken
 * before the screen closes. The lifecycle methods release the camera on pause, stop, destroy and
 * configuration change, and reopen it on resume.
 */
package com.lorvimex.androidplugin.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lorvimex.androidplugin.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class CustomCameraActivity extends Activity {

    private CameraPreview cameraPreview;
    /**
     * The camera from getCameraInstance, the same object given to cameraPreview; it is set to null
     * when released, which tells resumeCamera to reopen one.
     */
    private Camera camera;

    private final String TAG = "CustomCameraActivity";
    private Utils utils;

    static final String IMAGE_PATHS = "imagePaths";
    /**
     * Paths of every picture saved this session. Entries after the first carry a leading comma, so
     * joining them gives a comma-separated list.
     */
    private ArrayList<String> paths = new ArrayList<String>();
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    /**
     * Both defaults are replaced only by non-null intent extras.
     */
    private String folderName = "AUP_Images";
    private String imageFileName = "AUP";
    private boolean useBackCamera = true;

    /**
     * Static handle to the current instance, used inside jpegCallback for the rotation angle;
     * onDestroy clears it only while it still points to this instance.
     */
    private static Activity activity;

    public int currentApiVersion;

    private Button buttonClick;
    private Button buttonClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        utils = new Utils(this);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;

        Intent intent = this.getIntent();
        // An extra that is missing, or present with a null value, keeps the default.
        if (intent != null) {
            if (intent.hasExtra("folderName")) {
                String tempFolder = intent.getStringExtra("folderName");
                if (tempFolder != null) {
                    folderName = tempFolder;
                }
            }

            if (intent.hasExtra("imageFileName")) {
                String tempImageFileName = intent.getStringExtra("imageFileName");
                if (tempImageFileName != null) {
                    imageFileName = tempImageFileName;
                }
            }

            if (intent.hasExtra("useBackCamera")) {
                useBackCamera = intent.getBooleanExtra("useBackCamera", true);
            }
        }

        //can also use "setcontentview(activity_name)" -> R.layout.cameralayout
        Resources resource = getResources();
        // The layout is looked up by name in this package's resources at run time; getIdentifier
        // returns 0 when no such layout exists.
        int cameralayoutId = resource.getIdentifier("cameralayout", "layout", getPackageName());

        //i.e. Not support immerse mode
        if (currentApiVersion < android.os.Build.VERSION_CODES.KITKAT) {
            utils.fullScreenMode();
        }

        //inflate view from xml at run time
        setContentView(cameralayoutId);

        if (currentApiVersion >= android.os.Build.VERSION_CODES.KITKAT) {
            utils.immerseMode(200);
        }

        //Open the camera and set up the preview
        getCamera();

        //button to click for camera
        buttonClick = (Button) findViewById(resource.getIdentifier("captureButton", "id", getPackageName()));
        if (buttonClick != null) {
            buttonClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //get an image from camera
                    if (cameraPreview != null) {
                        // Uses the camera held by the preview view, which is the same object as
                        // this.camera while open. The callbacks arrive in the order shutter, raw,
                        // then JPEG.
                        cameraPreview.camera.takePicture(shutterCallback, rawCallback, jpegCallback);
                    }
                    else
                    {
                        Log.d("CameraFragmentActivity", "cameraPreview is null");
                    }
                }
            });
        } else {
            Log.d("CameraFragmentActivity", "buttonClick is null");
        }

        buttonClose = (Button) findViewById(resource.getIdentifier("closeButton", "id", getPackageName()));
        if (buttonClose != null) {
            buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomCameraActivity.this.finish();
                }
            });
        } else {
            Log.d("CameraFragmentActivity", "buttonClose is null");
        }
    }

    /**
     * Open the front or back camera as requested, falling back to the default camera
     */
    public Camera getCameraInstance() {
        // Scans every camera and keeps the last one that matches the requested facing and opens;
        // each earlier one is released.
        // If none opens, it falls back to Camera.open(), which can return null when the device has
        // no back camera.
        Camera c = null;

        // getNumberOfCameras and open(int) exist only from Gingerbread on; older versions try only
        // the default camera below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            int cameraCount = 0;
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            cameraCount = Camera.getNumberOfCameras();
            for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
                Camera.getCameraInfo(camIdx, cameraInfo);
                // For each index, only the facing that useBackCamera selects is considered.
                if (!useBackCamera) {
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        try {
                            Camera opened = Camera.open(camIdx);
                            // The new camera is opened before the previous match is released, so
                            // this method keeps at most one camera open. The one returned is the
                            // caller's to release.
                            if (c != null) {
                                c.release();
                            }
                            c = opened;
                            Log.d("CameraFragmentActivity", "getCamera CAMERA_FACING_FRONT and open");
                        } catch (Exception e) {
                            Log.d(TAG, "getCamera CAMERA_FACING_FRONT failed" + e.toString());
                        }
                    }
                } else {
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        try {
                            Camera opened = Camera.open(camIdx);
                            if (c != null) {
                                c.release();
                            }
                            c = opened;
                            Log.d("CameraFragmentActivity", "getCamera CAMERA_FACING_BACK and open");
                        } catch (Exception e) {
                            Log.d(TAG, "CameraFragmentActivity, getCamera CAMERA_FACING_BACK failed" + e.toString());
                        }
                    }
                }
            }
        }

        if (c == null) {
            try {
                c = Camera.open();
                Log.d("CameraFragmentActivity", "getCamera and open");
            } catch (Exception e) {
                Log.d(TAG, "CameraFragmentActivity, getCamera failed" + e.toString());
            }
        }

        return c;
    }

    /**
     * Needs a non-null camera, which getCamera checks first. The view is found by id name in the
     * current layout, so setContentView must already have run.
     */
    private void initCameraPreview() {
        Log.d("CameraFragmentActivity", "init camera");
        cameraPreview = (CameraPreview) findViewById(getResources().getIdentifier("camera_preview", "id", this.getPackageName()));
        cameraPreview.init(this.camera, this, useBackCamera);
    }

    public boolean cameraAvailable(Camera camera) {
        if (camera != null) {
            return true;
        }

        return false;
    }

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
            Log.d("CameraFragmentActivity", "shutterCallback");
        }
    };

    Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.d("CameraFragmentActivity", "rawCallback");
        }
    };

    /**
     * Receives the compressed JPEG from takePicture; in each branch the transformed bitmap
     * replaces the decoded one.
     */
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            Bitmap bmp = null;
            if (data != null) {

                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                Log.d("CameraFragmentActivity", "screenWidth " + screenWidth);
                int screenHeight = getResources().getDisplayMetrics().heightPixels;
                Log.d("CameraFragmentActivity", "screenHeight " + screenHeight);

                bmp = BitmapFactory.decodeByteArray(data, 0, (data != null) ? data.length : 0);
                if (!useBackCamera) {
                    // The decoded bitmap must be at least as large as the configured picture size,
                    // or createBitmap throws IllegalArgumentException. Rotating by 270 turns a
                    // 2048x1536 frame into a 1536x2048 bitmap.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(270);
                        bmp = Bitmap.createBitmap(bmp, 0, 0, camera.getParameters().getPictureSize().width, camera.getParameters().getPictureSize().height, matrix, true);
                    }
                    else
                    {
                        // Auto rotate for front camera
                        int roatationAngle = CameraHelper.getRoatationAngle(activity, Camera.CameraInfo.CAMERA_FACING_FRONT);
                        // Adds a half turn to the angle returned for the front camera; for
                        // example, 90 becomes 270.
                        bmp = CameraHelper.rotate(bmp, roatationAngle + 180);
                    }
                } else {
                    //to rotate the picture
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        Matrix matrix = new Matrix();
                        // Portrait back camera: a quarter turn instead of the 270 used for the
                        // front camera, with the same bounds rule on the picture size.
                        matrix.postRotate(90);
                        bmp = Bitmap.createBitmap(bmp, 0, 0, camera.getParameters().getPictureSize().width, camera.getParameters().getPictureSize().height, matrix, true);
                    }
                    else
                    {
                        //landscape: scale to fit the screen, keeping the aspect ratio
                        bmp = CameraHelper.scaleToFit(bmp, screenWidth, screenHeight);
                    }
                }
            }

            if (bmp != null) {
                //compress into bitmap
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Re-encodes at quality 100, so the saved file holds the rotated or scaled pixels,
                // not the camera's original bytes.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                //output to byte array, to be printed out as a file
                byte[] bytes = stream.toByteArray();

                Log.d("CameraFragmentActivity", "Picture taken");
                String imagePath = savePictureToFileSystem(bytes);
                // Example: after three captures the list holds "a.jpg", ",b.jpg", ",c.jpg", which
                // the controller joins into "a.jpg,b.jpg,c.jpg".
                if (paths.size() == 0) {
                    paths.add(imagePath);
                } else {
                    paths.add("," + imagePath);
                }

                // Return the image file paths to the caller
                getIntent().putStringArrayListExtra("paths", paths);
                // The result is set after every picture, so closing the screen at any time returns
                // every path so far; with no picture taken, the result stays RESULT_CANCELED.
                setResult(Activity.RESULT_OK, getIntent());

                // takePicture leaves the preview stopped, so it is restarted here for the next
                // shot; stopPreview first resets inPreview.
                cameraPreview.stopPreview();
                cameraPreview.startPreview();
            }
        }
    };

    /**
     * File naming is left to CameraHelper, using the folder and prefix from the intent; the
     * absolute path returned here is what goes into paths.
     */
    private String savePictureToFileSystem(byte[] data) {
        File file = CameraHelper.getOutputMediaFile(folderName,imageFileName);
        CameraHelper.saveToFile(data, file);

        return file.getAbsolutePath();
    }

    //----------+---------+---------+---------+---------+---------+---------+---------+---------+---------+
    private void getCamera() {
        // When no camera opens, the view is not wired, so cameraPreview keeps its earlier value,
        // or null on the first run, and the capture button only logs.
        camera = getCameraInstance();

        if (cameraAvailable(camera)) {
            initCameraPreview();
        } else {
            Log.d("CameraFragmentActivity", "camera is in used");
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();        // release the camera for other applications
            // Clearing the field is what makes resumeCamera open a new camera.
            camera = null;
        }
    }

    /**
     * Does nothing until a preview view was found; otherwise it stops the preview and releases the
     * camera the view holds.
     */
    private void pauseCamera() {
        if (cameraPreview != null) {
            cameraPreview.pause();
        }
    }

    private void resumeCamera() {
        // Because onPause releases the camera, this reopens the chosen one here and hands it to the
        // preview view.
        if (camera == null) {
            getCamera();
        }

        if (cameraPreview != null) {
            // Runs after getCamera, so the view already holds the new camera when it reapplies the
            // display and parameters.
            cameraPreview.resume();
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, "[CameraFragmentActivity] " + message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The view's pause comes first so the preview is stopped while the camera is still open.
        pauseCamera();
        releaseCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        pauseCamera();
        releaseCamera();
        // The static reference lets go of this screen once it is gone.
        if (activity == this) {
            activity = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        pauseCamera();
        releaseCamera();
        resumeCamera();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Repeats the release done in onPause; each step skips a camera that has already been
        // released.
        pauseCamera();
        releaseCamera();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keep the taken image paths when the activity is recreated
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putStringArrayList(IMAGE_PATHS, this.paths);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy.
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            //has to reinstate user data
            this.paths = savedInstanceState.getStringArrayList(IMAGE_PATHS);
        }
    }
}
