/*
 * Exercises three camera plugins against Robolectric's shadow camera. The system-camera flow
 * writes under the public Pictures folder and is tracked through a fake media provider. The custom
 * camera flow opens a separate activity that returns its shots, and the fragment flow places a
 * camera screen over the activity's content view. Setup sets a one-child content view, grants
 * camera, flash and storage permissions, and registers a back camera as id 0 and a front camera as
 * id 1. The system and custom flows report through one string field that each callback overwrites,
 * so every check reads the latest outcome.
 */
package com.lorvimex.androidplugin.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;

import com.lorvimex.androidplugin.FakeMediaProvider;
import com.lorvimex.androidplugin.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraPluginsTest implements ICameraCallback, ICustomCameraCallback {
	private Activity activity;
	/**
	 * Holds the latest outcome, "complete <path>", "cancel" or "fail"; it is reset to null where
	 * two results in a row would otherwise read the same.
	 */
	private String result;

	@Before
	public void unityAndCameras() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The content view is a FrameLayout with one child; the fragment test later finds the
		// capture button and preview by id in this activity.
		FrameLayout unityView = new FrameLayout(activity);
		unityView.addView(new View(activity));
		activity.setContentView(unityView);
		UnityPlayer.currentActivity = activity;
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.FLASHLIGHT,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		// The custom camera test expects id 1, the front camera, to be the one opened.
		ShadowCamera.addCameraInfo(1, front);
	}

	/** What the camera hardware hands over: a small JPEG. */
	private static byte[] jpeg() {
		// A 64x48 bitmap compressed at quality 90 gives real JPEG bytes for the jpeg callbacks;
		// 64:48 is 4:3, the shape the landscape check expects to survive.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	@Test
	public void systemCameraWritesUnderPicturesAndReportsEachResult() throws InterruptedException {
		// The fake provider is backed by a private app folder; its scanned list collects the file
		// paths handed to it, in order.
		FakeMediaProvider media = FakeMediaProvider.install(activity.getDir("media", 0));
		new CameraPlugin();
		CameraPlugin.SetDebug(0);
		// The folder name is resolved under the public Pictures directory, as the parent check
		// below confirms.
		CameraPlugin.init("TestFolder");
		ShadowLooper.idleMainLooper();
		CameraPlugin.setCameraCallbackListener(this);
		CameraPlugin.openCamera();
		ShadowLooper.idleMainLooper();
		// openCamera starts an image-capture activity for result on the Unity activity.
		IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// the platform hands the output file to the media provider before the camera app starts
		File output = new File(media.scanned.get(0));
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TestFolder"),
				output.getParentFile());

		// An OK result with no intent completes with the same path the provider was given first.
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertEquals("complete " + output.getAbsolutePath(), result);
		// The second scan may arrive later, so the test polls at most 100 times at 20 ms; the
		// newest scanned path must again be the output file.
		for (int wait = 0; wait < 100 && media.scanned.size() < 2; wait++) {
			Thread.sleep(20);
		}
		assertEquals(output.getAbsolutePath(), media.scanned.get(media.scanned.size() - 1));
		// a camera app may answer with an intent of its own after saving to the file
		result = null;
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
		assertEquals("complete " + output.getAbsolutePath(), result);
		// or with a thumbnail in its extras, the photo itself still in the file
		result = null;
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)));
		assertEquals("complete " + output.getAbsolutePath(), result);
		// A cancelled result reports cancel, and RESULT_FIRST_USER reports fail.
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
		assertEquals("cancel", result);
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_FIRST_USER, null);
		assertEquals("fail", result);
	}

	@Test
	public void noPicturesFolderFailsAndAPickedImageIsReported() throws Exception {
		FakeMediaProvider.install(activity.getDir("media", 0));
		// a file stands where the folder's parent would go
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Blocked").createNewFile());
		new CameraPlugin();
		CameraPlugin.SetDebug(0);
		// With a regular file named Blocked inside Pictures, the nested folder cannot be created,
		// and openCamera reports fail.
		CameraPlugin.init("Blocked/TestFolder");
		ShadowLooper.idleMainLooper();
		CameraPlugin.setCameraCallbackListener(this);
		CameraPlugin.openCamera();
		ShadowLooper.idleMainLooper();
		assertEquals("fail", result);

		// GetImage is called on the controller held in CameraPlugin's static cameraController
		// field.
		CameraController controller = ReflectionHelpers.getStaticField(CameraPlugin.class, "cameraController");
		controller.GetImage();
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		// The picked item is inserted with a DATA column, and the result intent carries its
		// content URI; completion reports the DATA path, not the URI.
		ContentValues picked = new ContentValues();
		picked.put(MediaStore.Images.Media.DATA, "/sdcard/DCIM/picked.jpg");
		Uri item = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picked);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(item));
		assertEquals("complete /sdcard/DCIM/picked.jpg", result);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertEquals("cancel", result);
	}

	@Test
	public void customCameraPreviewsTheChosenCameraAndReturnsItsShots() {
		new CustomCameraPlugin();
		CustomCameraPlugin.SetDebug(0);
		CustomCameraPlugin.init("CustomFolder", "Shot", false);
		ShadowLooper.idleMainLooper();
		CustomCameraPlugin.setCameraCallbackListener(this);
		CustomCameraPlugin.openCamera();
		ShadowLooper.idleMainLooper();
		// openCamera starts CustomCameraActivity for result; the same intent is used to build that
		// activity, so whatever it carries reaches the activity.
		IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CustomCameraActivity.class.getName(), open.intent.getComponent().getClassName());

		ActivityController<CustomCameraActivity> screen = Robolectric.buildActivity(CustomCameraActivity.class, open.intent).setup();
		CustomCameraActivity camera = screen.get();
		CameraPreview preview = camera.findViewById(R.id.camera_preview);
		assertNotNull(preview);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// The preview view and the activity hold the same Camera object.
		assertSame(preview.camera, ReflectionHelpers.getField(camera, "camera"));
		// a dialog over the screen pauses it and keeps the surface: the re-opened camera previews on it
		screen.pause().resume();
		assertSame(preview.getHolder(), shadowOf(preview.camera).getPreviewDisplay());
		assertTrue(shadowOf(preview.camera).isPreviewing());

		Camera.Parameters parameters = preview.camera.getParameters();
		parameters.setPictureSize(32, 24);
		preview.camera.setParameters(parameters);
		// The click and the direct jpeg callback together give the two paths checked below.
		camera.findViewById(R.id.captureButton).performClick();
		camera.jpegCallback.onPictureTaken(jpeg(), preview.camera);
		// The result intent is read before close, so it can be fed back to the Unity activity;
		// close finishes the camera activity.
		Intent returned = shadowOf(camera).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		camera.findViewById(R.id.closeButton).performClick();
		assertTrue(camera.isFinishing());

		shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, returned);
		// Completion lists the saved paths joined by commas; each must be a non-empty file in a
		// folder named CustomFolder.
		String[] paths = result.substring("complete ".length()).split(",");
		assertEquals(2, paths.length);
		for (String path : paths) {
			File shot = new File(path);
			assertTrue(path, shot.isFile() && shot.length() > 0);
			assertEquals("CustomFolder", shot.getParentFile().getName());
		}
		shadowOf(activity).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
		assertEquals("cancel", result);
		// An OK result with an empty intent, which carries no paths, reports fail.
		shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent());
		assertEquals("fail", result);
	}

	@Test
	public void cameraFragmentOpensOverUnityViewAndSavesThePicture() {
		// No callback is set in this test; success is checked on disk in Pictures/AUPCamera.
		new CameraFragmentPlugin();
		CameraFragmentPlugin.SetDebug(0);
		CameraFragmentPlugin.init();
		CameraFragmentPlugin.openCamera();
		ShadowLooper.idleMainLooper();
		// A second openCamera still leaves a fragment tagged "cameraFragment" added.
		CameraFragmentPlugin.openCamera();
		ShadowLooper.idleMainLooper();
		CameraFragment fragment = (CameraFragment) activity.getFragmentManager().findFragmentByTag("cameraFragment");
		assertTrue(fragment.isAdded());
		assertNotNull(activity.findViewById(R.id.captureButton));
		Camera camera = ((CameraPreview) activity.findViewById(R.id.camera_preview)).camera;
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPictureSize(32, 24);
		camera.setParameters(parameters);
		// After a capture and an idle, exactly one non-empty file is in AUPCamera and the fragment
		// has been removed.
		activity.findViewById(R.id.captureButton).performClick();
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AUPCamera");
		ShadowLooper.idleMainLooper();
		File[] saved = folder.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].length() > 0);
		assertFalse(fragment.isAdded());

		// opened again and held sideways, a 4:3 shot is scaled to the screen and keeps its shape
		saved[0].delete();
		CameraFragmentPlugin.openCamera();
		ShadowLooper.idleMainLooper();
		// After the reopen, the qualifiers switch to landscape, and the 64x48 input must keep 4:3.
		// The check compares width*3 with height*4 within 4, for example 64*3 = 192 = 48*4.
		RuntimeEnvironment.setQualifiers("+land");
		fragment.jpegCallback.onPictureTaken(jpeg(), camera);
		ShadowLooper.idleMainLooper();
		// Only one file is expected here, since the first shot was deleted before the reopen.
		Bitmap picture = BitmapFactory.decodeFile(folder.listFiles()[0].getPath());
		assertEquals(picture.getWidth() * 3, picture.getHeight() * 4, 4);
	}

	/**
	 * ICameraCallback and ICustomCameraCallback share these three methods, and each one overwrites
	 * result.
	 */
	@Override
	public void CaptureImageComplete(String path) {
		result = "complete " + path;
	}

	@Override
	public void CaptureImageCancel() {
		result = "cancel";
	}

	@Override
	public void CaptureImageFail() {
		result = "fail";
	}
}
