/*
 * Walks the flashlight plugin through permission, on, off, release and reopen on a shadow back
 * camera with flash support. init adds a fragment tagged "flashlightController", and its private
 * camera field is read by reflection so the test can set the supported flash modes and inspect
 * mode and preview state. Torch on means FLASH_MODE_TORCH with preview running; off means
 * FLASH_MODE_OFF with preview stopped.
 */
package com.lorvimex.androidplugin.flashlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.lorvimex.androidplugin.PermissionRequests;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class FlashlightPluginTest {

	@Test
	public void torchTurnsOnAndOffAndTheCameraIsReleased() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Flash support and a back camera at id 0 are declared before init.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		UnityPlayer.currentActivity = activity;
		new FlashlightPlugin();
		FlashlightPlugin.SetDebug(0);
		FlashlightPlugin.init();
		ShadowLooper.idleMainLooper();
		Flashlight flashlight = (Flashlight) activity.getFragmentManager().findFragmentByTag("flashlightController");
		Camera camera = ReflectionHelpers.getField(flashlight, "camera");
		// the device's camera has a flash
		Camera.Parameters parameters = camera.getParameters();
		// The shadow parameters list OFF and TORCH as supported and start in OFF; setParameters
		// writes them back to the camera the plugin holds.
		shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);

		// the first use asks for the camera, and the torch lights once it is granted
		FlashlightPlugin.setFlashlightOn();
		// Without CAMERA granted, the first call leaves the mode at OFF, and the only permission
		// requested is CAMERA.
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertArrayEquals(new String[]{Manifest.permission.CAMERA}, PermissionRequests.answer(activity, Manifest.permission.CAMERA));
		FlashlightPlugin.setFlashlightOn();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isPreviewing());
		FlashlightPlugin.setFlashlightOff();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertFalse(shadowOf(camera).isPreviewing());
		FlashlightPlugin.setFlashlightOn();
		// Releasing while the torch is on still releases the camera.
		FlashlightPlugin.releaseFlashlight();
		assertTrue(shadowOf(camera).isReleased());
		// the torch lights again on the re-opened camera
		FlashlightPlugin.setFlashlightOn();
		// The field is read again because the earlier Camera was released and a new one is
		// expected in its place.
		Camera reopened = ReflectionHelpers.getField(flashlight, "camera");
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, reopened.getParameters().getFlashMode());
		assertTrue(shadowOf(reopened).isPreviewing());
	}
}
