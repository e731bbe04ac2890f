/*
 * Shows a live preview from the android.hardware.Camera passed to init() on a SurfaceView, and
 * picks the largest supported preview and picture sizes that fit the surface. The surface
 * callbacks drive the flow: surfaceCreated attaches the camera and starts it, then surfaceChanged
 * runs initPreview to apply parameters once and startPreview to restart with the display rotation.
 * The cameraConfigured and inPreview flags are shared state that decide when parameters are
 * applied and when the preview is stopped. pause() releases the camera and clears
 * cameraConfigured, and resume() expects init() to have supplied a new camera first, then
 * reapplies the remembered surface size.
 */
package com.lorvimex.androidplugin.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

/**
 * A SurfaceView that shows the camera preview and configures the preview and picture sizes
 * to the largest supported sizes that fit the surface.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final static String TAG = "Preview";

    /**
     * Set by initSurfaceHolder from init() and null until then, which is what resume() checks
     * before touching the camera.
     */
    private SurfaceHolder holder;
    /**
     * Public so the activity can call takePicture on this same camera; releaseCamera sets it to
     * null on pause.
     */
    public Camera camera;
    /**
     * True once initPreview has committed sizes and JPEG settings; startPreview does nothing until
     * then, and pause() clears it for the next camera.
     */
    private boolean cameraConfigured = false;
    /**
     * Lets stopPreview call Camera.stopPreview only when startPreview actually ran.
     */
    private boolean inPreview = false;
    /**
     * Last surface size given to initPreview, kept so resume() can reconfigure without a new
     * surfaceChanged; both are 0 before the first one.
     */
    private int prevWidth = 0;
    private int prevHeight = 0;

    /**
     * Supplies the package manager to hasFlash and the display rotation to startPreview.
     */
    private Activity activity;
    private boolean useBackCamera = true;

    public CameraPreview(Context context) {
        super(context);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The camera is used as given, and initCamera dereferences it without a check, so it must be
     * non-null by the time the surface is created.
     */
    public void init(Camera camera, Activity activity, boolean useBackCamera) {
        this.camera = camera;
        this.activity = activity;
        this.useBackCamera = useBackCamera;
        initSurfaceHolder();
    }

    private void initSurfaceHolder() {
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        this.holder = getHolder();
        this.holder.addCallback(this);
        // Push buffers are what older Android versions need for a camera preview surface; newer
        // versions set this type themselves.
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Fixed 4:3 surface size of 2048x1536
        this.holder.setFixedSize(2048, 1536);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only attaches and starts the camera; sizes are configured later, in surfaceChanged.
        initCamera(holder);
    }

    private void initCamera(SurfaceHolder holder) {
        try {
            // Previews the camera that init() was given.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            // Failures, such as an IOException from setPreviewDisplay, are only logged and not
            // passed to the caller.
            Log.d("Error camera preview", e.toString());
        }

    }

    /**
     * Picture size is set on the parameters even when no preview size fits, but setParameters runs
     * only when a preview size was found. With no fitting preview size, nothing takes effect,
     * cameraConfigured stays false and startPreview does nothing.
     */
    private void initPreview(int width, int height) {
        prevWidth = width;
        prevHeight = height;
        if (camera != null && holder.getSurface() != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (Throwable t) {
                Log.e("surfaceCallback", "Exception in setPreviewDisplay()", t);
            }
            if (!cameraConfigured) {
                // Setup the Camera with the best settings
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size previewSize = getBestPreviewSize(width, height, parameters);
                Camera.Size pictureSize = getBestPictureSize(width, height, parameters);

                if (pictureSize != null) {
                    Log.d("CameraPreview", "Picture size set: " + pictureSize.width + " height: " + pictureSize.height);
                    parameters.setPictureSize(pictureSize.width, pictureSize.height);
                }

                // Setup the Camera with the best settings
                if (previewSize != null) {
                    parameters.setPictureFormat(ImageFormat.JPEG);
                    parameters.setJpegQuality(100);
                    parameters.setJpegThumbnailQuality(100);
                    parameters.setPreviewSize(previewSize.width, previewSize.height);

                    hasFlash();
                    // Sizes may change only while no preview runs; startPreview follows.
                    camera.stopPreview();
                    camera.setParameters(parameters);
                    cameraConfigured = true;
                }
            }
        }
    }

    /**
     * Returns the supported size with the largest area that fits within width x height in both
     * dimensions, or null if none fits; on equal areas the earlier entry wins. Example: for
     * 2048x1536, 2560x1440 is rejected as too wide and 1920x1080 (2073600) beats 1440x1080
     * (1555200).
     */
    private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
        Camera.Size bestSize = null;
        List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
        for (Camera.Size currentSize : sizeList) {
            if (currentSize.width <= width && currentSize.height <= height) {
                if (bestSize == null) {
                    bestSize = currentSize;
                } else {
                    int bestArea = bestSize.width * bestSize.height;
                    int currentArea = currentSize.width * currentSize.height;
                    if (currentArea > bestArea) {
                        bestSize = currentSize;
                    }
                }
            }
        }
        return bestSize;
    }

    /**
     * Same largest-area-within-bounds rule over the picture sizes, logging every candidate.
     * Example: with a 2048x1536 bound, 2048x1536 (3145728) beats 1600x1200 and 3264x2448 is
     * rejected.
     */
    private Camera.Size getBestPictureSize(int width, int height, Camera.Parameters parameters) {
        Camera.Size bestSize = null;
        List<Camera.Size> sizeList = parameters.getSupportedPictureSizes();
        for (Camera.Size currentSize : sizeList) {
            if (currentSize.width <= width && currentSize.height <= height) {
                if (bestSize == null) {
                    bestSize = currentSize;
                } else {
                    int bestArea = bestSize.width * bestSize.height;
                    int currentArea = currentSize.width * currentSize.height;
                    if (currentArea > bestArea) {
                        bestSize = currentSize;
                    }
                }
            }

            Log.d("CameraPreview", "Picture size width: " + currentSize.width + " height: " + currentSize.height);
        }
        return bestSize;
    }

    private Camera.Size getBiggestBestPictureSize(int width, int height, Camera.Parameters parameters) {
        List<Camera.Size> sizeList = parameters.getSupportedPictureSizes();
        for (Camera.Size currentSize : sizeList) {
            return currentSize;
        }
        return null;
    }

    /**
     * Has no effect until initPreview has committed parameters, so calling it before
     * surfaceChanged does nothing.
     */
    public void startPreview() {
        if (cameraConfigured && camera != null) {
            camera.startPreview();

            int roatationAngle = 0;
            if (useBackCamera) {
                roatationAngle = CameraHelper.getRoatationAngle(activity, Camera.CameraInfo.CAMERA_FACING_BACK);
            } else {
                roatationAngle = CameraHelper.getRoatationAngle(activity, Camera.CameraInfo.CAMERA_FACING_FRONT);
            }
            camera.setDisplayOrientation(roatationAngle);

            inPreview = true;
        }
    }

    /**
     * With a camera present, inPreview is cleared even if no preview was running; with no camera
     * the flag is left as it is.
     */
    public void stopPreview() {
        if (camera != null) {
            if (inPreview) {
                camera.stopPreview();
            }
            inPreview = false;
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // After this, startPreview, stopPreview and hasFlash skip the camera because the field
            // is null.
            camera.release();        // release the camera for other applications
            camera = null;
        }
    }

    /**
     * True only when the device declares a flash, the current parameters report a flash mode, and
     * the supported modes are more than just FLASH_MODE_OFF; a list holding only off counts as no
     * flash.
     */
    private boolean hasFlash() {
        if (camera == null) {
            return false;
        }

        if (activity.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            Camera.Parameters parameter = camera.getParameters();
            if (parameter.getFlashMode() == null) {
                return false;
            }

            List<String> supportedFlashModes = parameter.getSupportedFlashModes();
            if (supportedFlashModes == null || supportedFlashModes.isEmpty() || supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // The 4:3 fixed size set on the holder reaches this method as width x height, and those
        // dimensions bound the preview and picture sizes chosen.
        initPreview(width, height);
        startPreview();
    }

    /**
     * Nothing is done here; the activity stops and releases the camera through pause().
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    public void pause() {
        // The preview is stopped before the release, because a released Camera throws on any
        // further call.
        stopPreview();
        releaseCamera();
        // The next camera has none of the parameters applied to this one.
        cameraConfigured = false;
    }

    public void resume() {
        // Does nothing if init() never ran. A null camera here throws, and the exception is caught
        // and logged. Camera.startPreview is called directly, so inPreview is not set to true
        // here.
        if (holder != null) {
            try {
                // The re-opened camera gets the kept surface as its preview display and the
                // parameters chosen for its size, as in surfaceChanged.
                camera.setPreviewDisplay(holder);
                initPreview(prevWidth, prevHeight);
                camera.startPreview();
            } catch (Exception e) {
                Log.d(TAG, "Error camera preview on resume" + e.toString());
            }
        }
    }
}
