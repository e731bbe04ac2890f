package com.lorvimex.androidplugin.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Static helpers for camera orientation, output files and view lookup.
 */
public class CameraHelper {

	public static int getRoatationAngle( Activity activity,int cameraId)
	{
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(cameraId, info);

		int degrees = 0;
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
		case Surface.ROTATION_90: degrees = 90; break;
		case Surface.ROTATION_180: degrees = 180; break;
		case Surface.ROTATION_270: degrees = 270; break;
		}


		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Front camera: e.g. sensor 270 with display 90 gives 0, then mirror compensation
			// keeps it 0; sensor 270 with display 0 gives 270, then 90.
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			// Back camera: e.g. sensor 90 with display 270 gives (90 - 270 + 360) % 360 = 180.
			result = (info.orientation - degrees + 360) % 360;
		}

		return result;

	}

	/** Scales the bitmap to fit inside width x height, keeping its aspect ratio. */
	public static Bitmap scaleToFit(Bitmap bm, int width, int height)
	{
		float scale = Math.min((float) width / bm.getWidth(), (float) height / bm.getHeight());
		return Bitmap.createScaledBitmap(bm, Math.round(bm.getWidth() * scale), Math.round(bm.getHeight() * scale), true);
	}

	public static Bitmap rotate(Bitmap bm, int orientation) 
	{

		int w = bm.getWidth();
		int h = bm.getHeight();

		Matrix mtx = new Matrix();
		mtx.postRotate(orientation);
		// Rotating Bitmap
		Bitmap	 rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, w, h, mtx, true);

		return rotatedBitmap;
	}

	public static File getOutputMediaFile(String folderName , String namePrefix)
	{
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
		// This location works best if you want the created images to be shared
		// between applications and persist after your app has been uninstalled.

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("CameraHelper", "failed to create directory");
				// Callers that use the result directly, such as savePictureToFileSystem, fail on
				// null.
				return null;
			}
			else
			{
				Log.d("CameraHelper", "successfully created directory " + folderName);
			}

		}
		else
		{
			Log.d("CameraHelper", "mediaStorageDir already exists!");
		}

		// Create a media file name
		Calendar calendar = Calendar.getInstance();
		Date date = calendar.getTime();
		// Same 24-hour "HH" timestamp as in CameraController, so only shots within one second share
		// a name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String timeStamp = sdf.format(date);
		File mediaFile;


		mediaFile = new File(mediaStorageDir.getPath() + File.separator
				+ namePrefix + "_"+ timeStamp + ".jpg" );


		Log.d("CameraHelper", "Create a media file name: " + mediaFile.toString());
		return mediaFile;
	}

	public static boolean saveToFile(byte[] bytes, File file)
	{
		// The stream is closed whether or not the write succeeds.
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(bytes);
			return true;
		} catch (FileNotFoundException e) {
			Log.e("CameraHelper", "FileNotFoundException", e);
		} catch (IOException e) {
			Log.e("CameraHelper", "IOException", e);
		}
		return false;
	}

	/**
	 * Depth-first search returning the first non-ViewGroup descendant, or null when every branch
	 * ends in an empty group.
	 */
	public static View getLeafView( View view )
	{
		if( view instanceof ViewGroup )
		{
			final ViewGroup viewGrp = (ViewGroup)view;
			for (int indx =0; indx < viewGrp.getChildCount(); indx++)
			{
				View leafview = getLeafView(viewGrp.getChildAt(indx));
				if (leafview != null) {
					return leafview;
				}
			}
		}
		else
		{
			return view;
		}

		return  null;
	}
}
