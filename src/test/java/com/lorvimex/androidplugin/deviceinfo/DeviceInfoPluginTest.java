/*
 * Verifies that the device-info plugin reads identifiers from the platform: the Android ID from
 * secure settings, and the device ID, SIM serial and line number from a shadow telephony manager,
 * all set up front. init and the listener registration are left to each test, so permission state
 * can be arranged first. Without READ_PHONE_STATE the telephony values come back empty and a
 * request is made; once it is granted, they are read. The advertising ID arrives asynchronously
 * through the callback and is awaited with a latch.
 */
package com.lorvimex.androidplugin.deviceinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lorvimex.androidplugin.PermissionRequests;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoPluginTest implements IDeviceInfoCallback {
	private Activity activity;
	private ShadowTelephonyManager telephony;
	/**
	 * Counted down by either callback, so the wait ends on success and on failure alike.
	 */
	private final CountDownLatch answered = new CountDownLatch(1);
	private String advertisingId;

	@Before
	public void unityInit() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		telephony.setDeviceId("358240051111110");
		telephony.setSimSerialNumber("8991101200003204510");
		telephony.setLine1Number("5551234");
		new DeviceInfoPlugin();
		DeviceInfoPlugin.SetDebug(0);
		ShadowLooper.idleMainLooper();
	}

	private void init() {
		DeviceInfoPlugin.init();
		DeviceInfoPlugin.setDeviceInfoCallbackListener(this);
	}

	@Test
	public void identifiersComeFromTheDevice() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		init();
		// read right after init, before the main looper has run
		assertEquals("a1b2c3", DeviceInfoPlugin.getAndroidId());
		assertEquals("358240051111110", DeviceInfoPlugin.getTelephonyDeviceId());
		assertEquals("8991101200003204510", DeviceInfoPlugin.getTelephonySimSerialNumber());
		assertEquals("5551234", DeviceInfoPlugin.getPhoneNumber());
		// The unique ID must be a UUID. Its high 64 bits are the Android ID hash. Its low 64 bits
		// put the device ID hash in the top half and the SIM serial hash, masked to 32 unsigned
		// bits, in the bottom half; the mask keeps a negative hash from sign-extending over the
		// top half.
		assertEquals(new UUID("a1b2c3".hashCode(), ((long) "358240051111110".hashCode() << 32) | ("8991101200003204510".hashCode() & 0xffffffffL)).toString(),
				DeviceInfoPlugin.generateUniqueId());
		// checkSim follows the SIM state on each call: true when READY, false when ABSENT.
		telephony.setSimState(TelephonyManager.SIM_STATE_READY);
		assertTrue(DeviceInfoPlugin.checkSim());
		telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertFalse(DeviceInfoPlugin.checkSim());
	}

	@Test
	public void firstUseAsksForPhoneStateAndReadsOnceGranted() {
		init();
		// Without the permission the device ID reads as an empty string, not null.
		assertEquals("", DeviceInfoPlugin.getTelephonyDeviceId());
		assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE},
				PermissionRequests.answer(activity, Manifest.permission.READ_PHONE_STATE));
		assertEquals("358240051111110", DeviceInfoPlugin.getTelephonyDeviceId());
	}

	@Test
	public void advertisingIdArrivesThroughTheCallback() throws InterruptedException {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		init();
		DeviceInfoPlugin.getAdvertisingId();
		assertTrue(answered.await(10, TimeUnit.SECONDS));
		// Throws if the id is null or not in UUID form, so a fail callback also fails the test.
		UUID.fromString(advertisingId);
	}

	@Override
	public void GetAdvertisingIdComplete(String advertisingId) {
		this.advertisingId = advertisingId;
		answered.countDown();
	}

	@Override
	public void GetAdvertisingIdFail(String message) {
		answered.countDown();
	}
}
