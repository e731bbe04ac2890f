/*
 * Shows a live preview from android.hardware.Camera in a layout looked up by name, and takes a
 * picture when the capture button is pressed. The JPEG callback rotates a portrait shot or scales
 * a landscape shot to the screen, re-encodes it, and saves it through CameraHelper under
 * Pictures/AUPCamera. The fragment then removes itself by the tag "cameraFragment". The view from
 * onCreateView must exist before onActivityCreated opens the camera and wires the button. The
 * camera is released in onPause, reopened in onResume, and both happen on a configuration change.
 */
package com.lorvimex.androidplugin.camera;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorvimex.androidplugin.R;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class CameraFragment extends Fragment{

	/**
	 * Cached in onCreate; onCreateView and initCameraPreview read resources through it.
	 */
	private Activity activity;
	private View	view;
	/**
	 * Opened by getCamera and released in releaseCamera. It is null between a pause and the next
	 * resume.
	 */
	private Camera   	camera;
	private CameraPreview   cameraPreview;
	private Button buttonClick;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getActivityInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		// The layout is found by name in the host activity's package rather than through R. It is
		// inflated without a parent, and the fragment manager attaches it.
		view = inflater.inflate(activity.getResources().getIdentifier("cameralayout", "layout", activity.getPackageName()), null, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Opens the camera and initialises the preview before the button can trigger a capture.
		getCamera();
		buttonClick = (Button)view.findViewById(R.id.captureButton);

		if (buttonClick != null) {
			buttonClick.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Uses the camera held by the preview. The API then calls the shutter, raw and
					// jpeg callbacks in that order.
					if (cameraPreview != null) {
						cameraPreview.camera.takePicture(shutterCallback, rawCallback,
								jpegCallback);
					} else {
						Log.d("CameraFragment", "cameraPreview is null");
					}

				}
			});
		} else {
			Log.d("CameraFragment", "buttonClick is null");
		}

	}

	private void getActivityInstance()
	{
		if(activity ==null)
		{
			activity = getActivity();
		}
	}

	private void initCameraPreview(){

		getActivity();

		Log.d("CameraFragment", "init camera");

		// The view found under the id "camera_preview" is cast to CameraPreview, so the layout
		// must declare it with that type.
		int resId =  this.activity.getResources().getIdentifier("camera_preview", "id", this.activity.getPackageName());

		cameraPreview = (CameraPreview) view.findViewById(resId);
		cameraPreview.init(camera, getActivity(), true);
	}

	private String savePictureToFileSystem(byte[] data) {
		// Names the file AUP_Image_<yyyyMMdd_HHmmss>.jpg in the Pictures/AUPCamera folder.
		File pictureFile = CameraHelper.getOutputMediaFile("AUPCamera", "AUP_Image");

		CameraHelper.saveToFile(data, pictureFile);

		return pictureFile.getAbsolutePath();

	}

	/**
	 * Only logs; passing it to takePicture means the shutter event is received.
	 */
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {

		@Override
		public void onShutter() {
			Log.d("CameraFragment", "shutterCallback");
		}
	};

	/**
	 * Only logs; raw data may be null on devices that do not supply it.
	 */
	Camera.PictureCallback rawCallback =new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Log.d("CameraFragment", "rawCallback");
		}
	};

	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {


			// Stays null when no JPEG data arrived, so nothing is saved and the fragment stays
			// open.
			Bitmap resizedBitmap = null;
			if (data != null) {
				int screenWidth = getResources().getDisplayMetrics().widthPixels;

				Log.d("CameraFragment","screenWidth " + screenWidth);

				int screenHeight = getResources().getDisplayMetrics().heightPixels;

				Log.d("CameraFragment","screenHeight " + screenHeight);

				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
						(data != null) ? data.length : 0);

				boolean isPortrait = getResources().getConfiguration().orientation ==Configuration.ORIENTATION_PORTRAIT;

				// In portrait the picture is rotated 90 degrees clockwise.
				if (isPortrait) {
					Matrix mtx = new Matrix();
					// The crop uses the camera's configured picture size, e.g. 4000x3000 becomes a
					// 3000x4000 bitmap.
					mtx.postRotate(90);
					// Rotating Bitmap
					resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, camera
							.getParameters().getPictureSize().width, camera
							.getParameters().getPictureSize().height, mtx, true);

				} else {
					// Landscape output is scaled to fit the screen and keeps its aspect ratio,
					// e.g. 4000x3000 to 1440x1080 on a 1920x1080 screen.
					resizedBitmap = CameraHelper.scaleToFit(bitmap, screenWidth, screenHeight);
				}
			}

			if (resizedBitmap != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Re-encodes at JPEG quality 100 before writing to disk.
				resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				byte[] byteArray = stream.toByteArray();

				getActivity();

				Log.d("CameraFragment", "Picture taken");

				savePictureToFileSystem(byteArray);

				FragmentManager manager = getActivity().getFragmentManager();
				// Looks up the tag that CameraFragmentPlugin.openCamera adds this fragment with.
				// Removing it ends with onPause releasing the camera.
				Fragment fragment = manager.findFragmentByTag("cameraFragment");
				if (fragment != null) {
					manager.beginTransaction().remove(fragment).commit();
				}
			}
		}
	};

	public  Camera getCameraInstance()
	{
		Camera camera = null;

		// The camera id loop needs GINGERBREAD (API 9); older versions go straight to the default
		// camera below.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			// Opens each back-facing camera in turn; the last one that opens is kept and each
			// earlier one is released.
			for (int cameraId = 0; cameraId < Camera.getNumberOfCameras(); cameraId++)
			{
				Camera.getCameraInfo(cameraId, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				{
					try
					{
						Camera opened = Camera.open(cameraId);
						if (camera != null)
						{
							camera.release();
						}
						camera = opened;
						Log.d("CameraFragment", "getCamera CAMERA_FACING_FRONT and open");
					}
					catch (Exception e)
					{
						Log.d("CameraFragment, getCamera failed", e.toString());
					}
				}
			}
		}


		// fall back to the default camera if none was opened above
		if( camera  == null)
		{
			try
			{
				// Camera.open() with no id returns null when there is no back-facing camera, and
				// getCamera then skips the preview.
				camera = Camera.open();
				Log.d("CameraFragment", "getCamera and open");
			}
			catch (Exception e)
			{
				Log.d("CameraFragment, getCamera failed", e.toString());
			}
		}

		// May be null when every open attempt failed.
		return camera;
	}

	private void getCamera()
	{
		//get Camera

		camera = getCameraInstance();
		// Only a null check; a non-null camera is taken to be usable.
		if(cameraAvailable( camera) )
		{
			initCameraPreview();
		}
		else
		{
			Log.d("CameraFragment", "camera is in used");
		}
	}

	private void releaseCamera()
	{
		if (camera != null)
		{
			// Set to null so that resumeCamera knows to reopen the camera.
			camera.release();
			camera = null;
		}
	}

	private void pauseCamera()
	{
		if (cameraPreview != null) {
			cameraPreview.pause();
		}

		releaseCamera();
	}

	private void resumeCamera() {
		// The first onResume finds the camera already opened by onActivityCreated, so it is not
		// opened twice.
		if (camera == null) {
			getCamera();
		}

		if (cameraPreview != null) {
			cameraPreview.resume();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		pauseCamera();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		resumeCamera();
	}

	public boolean cameraAvailable(Camera cameraInstance)
	{
		boolean isAvailable = false;

		if (cameraInstance != null) {
			isAvailable = true;
		} else {
			isAvailable = false;
		}

		return isAvailable;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Releasing and reopening runs getCamera again, which re-inits the preview for the new
		// configuration.
		pauseCamera();

		resumeCamera();

	}
}
