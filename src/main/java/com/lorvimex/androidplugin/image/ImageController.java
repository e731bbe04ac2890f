/*
 * Lets a caller register an IImageCallback; GetImage() then opens the gallery picker from this
 * fragment. onActivityResult reads the chosen image through the activity's content resolver and
 * reports the Base64 text, a cancel or a failure. The fragment must be attached to an activity for
 * both steps.
 */
package com.lorvimex.androidplugin.image;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Headless fragment that starts the gallery picker and reports the picked image's bytes, Base64
 * encoded, through IImageCallback.
 */
public class ImageController extends Fragment
{
	public static final String TAG = "ImageController";
	/**
	 * Request code that identifies the gallery result in onActivityResult.
	 */
	private static final int RESULT_LOAD_IMG = 1;
	private IImageCallback iImageCallback;

	public void setImagePickerCallbackListener(IImageCallback iImageCallback)
	{
		this.iImageCallback = iImageCallback;
	}

	/** Pick an image from the gallery */
	public void GetImage()
	{
		Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(galleryIntent, RESULT_LOAD_IMG);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results with another request code, or arriving with no callback set, are ignored, so
		// nothing is reported for them.
		if (requestCode != RESULT_LOAD_IMG || null == iImageCallback)
		{
			return;
		}
		if (resultCode == Activity.RESULT_CANCELED)
		{
			iImageCallback.GetImageCancel();
			return;
		}
		String byteData = null;
		// Any result code other than OK or CANCELED, or an OK without a URI, ends in GetImageFail.
		if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
		{
			byteData = readImage(data.getData());
		}
		if (byteData != null)
		{
			iImageCallback.GetImageComplete(byteData);
		}
		else
		{
			iImageCallback.GetImageFail();
		}
	}

	/** The image's bytes as a Base64 string, or null when it can't be read. */
	private String readImage(Uri uri)
	{
		try
		{
			// The whole image is held in memory before it is encoded.
			InputStream in = getActivity().getContentResolver().openInputStream(uri);
			try
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, read);
				}
				// NO_WRAP gives one line of Base64 with no line breaks.
				return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException | RuntimeException e)
		{
			// An unreadable URI or a failing stream returns null, which onActivityResult turns
			// into GetImageFail.
			Log.d(TAG, "can't read image " + uri + ": " + e);
			return null;
		}
	}
}
