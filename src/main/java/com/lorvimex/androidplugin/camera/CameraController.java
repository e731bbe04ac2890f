/*
 * Launches the system camera app or the gallery picker from a fragment with no view and reports
 * the outcome through an ICameraCallback. OpenCamera checks permissions and creates a timestamped
 * file under the public Pictures folder in the subfolder folderName. Creating that file also sets
 * mCurrentPhotoPath and unityPhotoPath. The file's URI goes to the camera app, and
 * onActivityResult dispatches on the request code: a capture is added to the gallery and its plain
 * path is reported, while a gallery pick is resolved to a file path through MediaStore. fileUri
 * and mCurrentPhotoPath are kept in the instance state, so a fragment recreated while the camera
 * app runs can still find the photo.
 */
package com.lorvimex.androidplugin.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.widget.Toast;

import com.lorvimex.androidplugin.utils.PermissionController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("NewApi")
public class CameraController extends Fragment
{
	/**
	 * The "file:" URI passed to the camera app as EXTRA_OUTPUT. It is null until OpenCamera
	 * creates a file, and it is restored in onActivityCreated.
	 */
	private Uri fileUri = null;
	/**
	 * Cached host activity, filled in by getActivityInstance.
	 */
	private Activity activity;
	private ICameraCallback iCameraCallback;
	/**
	 * Photo path with a "file:" prefix, parsed back into a URI by updateGallery. When it is
	 * non-null, onActivityResult treats a RESULT_OK capture as a saved photo.
	 */
	private String mCurrentPhotoPath = null;
	/**
	 * The same path without the prefix, e.g. "/dir/IMG_t.jpg" where mCurrentPhotoPath is
	 * "file:/dir/IMG_t.jpg".
	 */
	private String unityPhotoPath = null;//the photo path to send into unity
	/**
	 * Subfolder of the public Pictures directory. CameraPlugin.init sets it before the fragment is
	 * added, so it is in place before any file is created.
	 */
	public String folderName = "AndroidUltimatePluginImage";
	
	public static final String TAG = "CameraController";
	/**
	 * Media type codes for getOutputMediaFile. Any other value makes it return null without
	 * touching the path fields.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	
	/**
	 * Shares value 1 with MEDIA_TYPE_IMAGE but is a request code; onActivityResult reports the
	 * picked image's path through the capture callbacks.
	 */
	private static int RESULT_LOAD_IMG = 1;

	/**
	 * @category Override
	 * */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The fragment is attached by onCreate, so getActivity has a host to return here.
		getActivityInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);	
		// Without these two values, a fragment recreated during the capture would not know where
		// the camera app wrote the photo.
		outState.putParcelable("fileDirectory", fileUri);
		outState.putString("ImagePath", mCurrentPhotoPath);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The bundle is null on a first creation, so restoring happens only after recreation.
		if (savedInstanceState != null)
		{
			fileUri = (Uri)savedInstanceState.getParcelable("fileDirectory");
			mCurrentPhotoPath = savedInstanceState.getString("ImagePath");			
		}
		
	}
	
	private void getActivityInstance()
	{
		if(activity ==null)
		{ 
			activity = getActivity();
		}	
	}
	
	/**
	 *@param iCameraCallback 
	 * */
	public void setCameraCallbackListener(ICameraCallback iCameraCallback)
	{
		this.iCameraCallback = iCameraCallback; 
	}
	
	public void OpenCamera()
	{
		// If the PERMISSIONS_CAMERA set is not held, the request branch runs instead and the
		// camera does not open in this call.
		if(PermissionController.hasSelfPermission(getActivity(), PERMISSIONS_CAMERA))
		{		
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Creating the file also sets both photo path fields, so this must happen before
			// startActivityForResult.
			fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
			if (fileUri == null)
			{
				// No folder for the photo: the capture fails before the camera app starts.
				if (null != iCameraCallback)
				{
					iCameraCallback.CaptureImageFail();
				}
				return;
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);		
			// The result comes back to onActivityResult with request code 100.
			startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);					
		}
		else
		{
			// The rationale check covers only CAMERA; the toast appears when the system reports
			// the user declined before.
			if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
			{
				Log.i(TAG, "Displaying camera permission rationale to provide additional context.");
				Toast.makeText(getActivity(), "Camera permission is needed to show the camera preview.", Toast.LENGTH_SHORT).show();
			}
			// Requests all four permissions. The answer arrives in onRequestPermissionsResult with
			// REQUEST_CAMERA (0), which only shows a toast, so OpenCamera must be called again
			// after a grant.
			requestPermissions(PERMISSIONS_CAMERA, REQUEST_CAMERA);
		}				
	}
	
	/** Pick an image from the gallery */
	public void GetImage()
	{
		// The picker returns a content URI in data.getData(), which onActivityResult turns into a
		// file path.
		Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(galleryIntent, RESULT_LOAD_IMG);
	}
	
	/** Camera Permission */
	private static final int REQUEST_CAMERA = 0;
	/**
	 * Order matters: onRequestPermissionsResult reads only grantResults[0], which answers the
	 * first entry, CAMERA.
	 */
	private static String[] PERMISSIONS_CAMERA = 
		{
			Manifest.permission.CAMERA,
			Manifest.permission.FLASHLIGHT,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE			
		};
	
	/**
	 * Create a file Uri for saving image
	 * */
	private Uri getOutputMediaFileUri(int type)
	{
		File file = getOutputMediaFile(type);
		// Uri.fromFile builds a "file:" scheme URI from the absolute path.
		return file == null ? null : Uri.fromFile(file);
	}
	private File getOutputMediaFile(int type)
	{
		// If mkdirs fails this returns null, and so does getOutputMediaFileUri.
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
		
		// Checking exists first matters because mkdirs returns false for a directory that already
		// exists, which would be read as a failure.
		if(!mediaStorageDir.exists())
		{
			if (!mediaStorageDir.mkdirs())
			{
				Log.d(TAG, "failed to create directory");
				return null;
			}
		}
		
		Calendar calendar = Calendar.getInstance();
		Date date =calendar.getTime();
		
		// "HH" is the 24-hour field, e.g. 20240101_130000 for 1 pm; captures within one second
		// collide.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String timeStamp = sdf.format(date);
		File mediaFile;
		if(type == MEDIA_TYPE_IMAGE)
		{
			 mediaFile = new File(mediaStorageDir.getPath() + File.separator
					 + "IMG_"  + timeStamp + ".jpg");
		}else if( type == MEDIA_TYPE_VIDEO)
		{
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					 + "VID_" + timeStamp + ".mp4" );
		}
		else{
			return null;
		}
		
		// The "file:" form is what updateGallery parses; the plain form is what the callback
		// receives.
		mCurrentPhotoPath = "file:" + mediaFile.getAbsolutePath();
		unityPhotoPath = mediaFile.getAbsolutePath();
		return mediaFile;
	}
	
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100; 
	private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult");
		// Re-caches the activity in case this fragment was recreated while the other app ran.
		getActivityInstance();
		
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)
		{
			try
			{
				if(resultCode == Activity.RESULT_OK)
				{
					Log.d(TAG, "RESULT_OK");
					
					//check if any photo was taken, if yes send the image to Unity; with EXTRA_OUTPUT
					//the camera app saves it to the file, whatever intent or thumbnail it returns
					if (mCurrentPhotoPath != null || null == data || data.getExtras() == null || !data.getExtras().containsKey("data"))
					{
						// A RESULT_OK with no known path reports nothing to the callback.
						if (mCurrentPhotoPath != null)
						{
							//to keep the Image in the Gallery
						    updateGallery(mCurrentPhotoPath);
						    
							if (null != iCameraCallback)
							{
								// The callback receives the plain path, not the "file:" form.
								iCameraCallback.CaptureImageComplete(unityPhotoPath);
							}
						}
						
						if(fileUri!= null)
						{
							Log.d(TAG , "CameraController  data null Image saved to uri:\n" + fileUri.toString() );
							Log.d(TAG , "CameraController  data null Image saved to mCurrentPhotoPath: " + mCurrentPhotoPath );
						}

					}
					else
					{
						//Image returned in the intent extras
						Object object = data.getExtras().get("data");					
						Log.d(TAG, "Image saved to:\n" +  object );
						
						
					}
				}
				else if(resultCode == Activity.RESULT_CANCELED)
				{
					// User cancelled the image capture
					if (null != iCameraCallback)
					{
						// The camera app returned RESULT_CANCELED, e.g. the user backed out.
						iCameraCallback.CaptureImageCancel();
					}
				}
				
				else
				{
					// Image capture failed, advise user
					if (null != iCameraCallback)
					{
						// Any result code other than OK or CANCELED counts as a failure.
						iCameraCallback.CaptureImageFail();
					}	
				}
			}
			catch(Exception e)
			{
				// Image capture failed, advise user
				if (null != iCameraCallback)
				{
					// An exception anywhere in the RESULT_OK handling, e.g. from updateGallery,
					// ends in CaptureImageFail.
					iCameraCallback.CaptureImageFail();
				}	
			}

		}	
		else if (requestCode == RESULT_LOAD_IMG && null != iCameraCallback)
		{
			// A picked image is reported by its file path, as a capture is.
			String path = null;
			if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
			{
				// Reads the DATA column of the picked row to get a file path. A null or empty
				// cursor leaves path null, which leads to CaptureImageFail below.
				Cursor cursor = getActivity().getContentResolver().query(data.getData(),
						new String[]{MediaStore.Images.Media.DATA}, null, null, null);
				if (cursor != null)
				{
					if (cursor.moveToFirst())
					{
						path = cursor.getString(0);
					}
					// The cursor is closed whether or not a row was found.
					cursor.close();
				}
			}
			// Cancel is checked first, so a cancelled pick reports CaptureImageCancel even though
			// path is null.
			if (resultCode == Activity.RESULT_CANCELED)
			{
				iCameraCallback.CaptureImageCancel();
			}
			else if (path != null)
			{
				iCameraCallback.CaptureImageComplete(path);
			}
			else
			{
				iCameraCallback.CaptureImageFail();
			}
		}
	}
	

	/**
	 * Inserts a MediaStore row that points at an existing JPEG at filePath, with DATE_TAKEN set to
	 * the current time in milliseconds.
	 */
	public void addImageToGallery(final  String filePath) 
	{
	  ContentValues values = new ContentValues();
	  values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
	  values.put(Images.Media.MIME_TYPE, "image/jpeg");
	  values.put(MediaStore.MediaColumns.DATA, filePath);

	  getActivity().getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
	}
	
	//to keep the Image in the Gallery
	private void updateGallery(String currentPhotoPath)
	{
		Log.d(TAG, "updateGallery...");
		Activity activity = getActivity();
		// On KITKAT (API 19) and later the file is handed to a scanner client; older versions get
		// an ACTION_MEDIA_MOUNTED broadcast carrying the file URI.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
		{ 
			Log.d(TAG, "updateGallery higher os");
	        // The "file:" URI is turned back into the file's path for the scan.
	        File file = new File(Uri.parse(currentPhotoPath).getPath());
	        // Uses the application context, so the client is not tied to this activity's lifetime.
	        new MyMediaScannerConnectionClient(
	                activity.getApplicationContext(), file, "image/jpeg");
	    } 
	    else 
	    {
	    	Log.d(TAG, "updateGallery lower os");
	        activity.sendBroadcast(new Intent(
	                Intent.ACTION_MEDIA_MOUNTED,
	                Uri.parse(currentPhotoPath)));
	    }
	}	
	
	
	
	/** Camera Fragment Override */
	@Override
	public void onPause() 
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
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
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) 
	{
		// Only the code used by OpenCamera is handled here; other request codes go to the
		// superclass.
		if (requestCode == REQUEST_CAMERA)
		{
			Log.i(TAG, "Received response for Camera permission request.");
			//Check if the only required permission has been granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
				Log.i(TAG, "CAMERA permission has now been granted. Showing preview.");
				Toast.makeText(getActivity(), "Camera Permission has been granted. Preview can now be opened.", Toast.LENGTH_SHORT).show();
			} else 
			{
				Log.i(TAG, "CAMERA permission was NOT granted.");
				Toast.makeText(getActivity(), "Permissions were not granted.", Toast.LENGTH_SHORT).show();
			}
		} else 
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

}
