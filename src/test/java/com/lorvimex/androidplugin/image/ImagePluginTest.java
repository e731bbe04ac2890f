/*
 * Tests an image-picker plugin under Robolectric. Setup opens a pick request, and each test then
 * feeds the activity a result for that request. The test itself is the callback listener and
 * records which callback ran, so each test asserts on the recorded string: a readable file arrives
 * Base64-encoded with no line wraps, a cancelled pick reports cancel, and an unreadable file
 * reports fail.
 */
package com.lorvimex.androidplugin.image;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ImagePluginTest implements IImageCallback {
	private Activity activity;
	private Intent picker;
	/**
	 * Starts empty so that an assertion fails if no callback ran at all. Each callback overwrites
	 * it, so only the latest outcome is checked.
	 */
	private String result = "";

	@Before
	public void startPicker() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The plugin reaches its activity through this static field, so it is set before init
		// runs.
		UnityPlayer.currentActivity = activity;
		new ImagePlugin();
		ImagePlugin.init();
		// Drains the main looper so that any work init queued on the main thread has run before
		// the listener is attached.
		ShadowLooper.idleMainLooper();
		ImagePlugin.setImagePickerCallbackListener(this);
		ImagePlugin.getImage();
		// Keeps the started pick intent so that later results can be delivered back against this
		// same request.
		picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.getData());
	}

	@Test
	public void pickedImageArrivesAsBase64() throws IOException {
		File file = new File(activity.getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] {1, 2, 3, (byte) 250});
		out.close();
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// The expected value is encoded from the same four bytes that were written, including 250
		// cast to a negative byte, so bytes above 127 are covered.
		assertEquals("complete " + Base64.encodeToString(new byte[] {1, 2, 3, (byte) 250}, Base64.NO_WRAP), result);
	}

	@Test
	public void cancelledAndUnreadablePicksReportCancelAndFail() {
		shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertEquals("cancel", result);
		Uri missing = Uri.fromFile(new File(activity.getCacheDir(), "missing.png"));
		// Points at a cache file that was never written, so reading it fails even though the
		// result code is RESULT_OK.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(missing));
		assertEquals("fail", result);
	}

	@Override
	public void GetImageComplete(String byteData) {
		result = "complete " + byteData;
	}

	@Override
	public void GetImageFail() {
		result = "fail";
	}

	@Override
	public void GetImageCancel() {
		result = "cancel";
	}
}
