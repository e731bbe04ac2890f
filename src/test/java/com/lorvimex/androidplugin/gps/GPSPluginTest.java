/*
 * Feeds shadow location fixes to the GPS plugin and checks what reaches its IGPS listener and its
 * static getters. Setup grants fine and coarse location, calls initGPS(1000, 0) and registers the
 * test as listener. startGPS and stopGPS bound the period in which fixes are delivered. Listener
 * calls are recorded as strings in order, and some checks read fixed positions, so the list is
 * cleared before steps whose events are counted from index 0.
 */
package com.lorvimex.androidplugin.gps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.lorvimex.androidplugin.PermissionRequests;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPSPluginTest implements IGPS {
	private Activity activity;
	private ShadowLocationManager locations;
	/**
	 * Info strings list latitude, longitude, speed, altitude, bearing and accuracy, then a seventh
	 * value that is 0.0 for every fix here.
	 */
	private final List<String> events = new ArrayList<>();

	@Before
	public void unityInit() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		UnityPlayer.currentActivity = activity;
		locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		new GPSPlugin();
		GPSPlugin.SetDebug(0);
		GPSPlugin.initGPS(1000, 0);
		GPSPlugin.setLocationChangeListener(this);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Every fix has altitude 35, bearing 90, accuracy 5 and the current time, so only provider,
	 * position and speed vary between calls.
	 */
	private static Location fix(String provider, double lat, double lon, float speed) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setSpeed(speed);
		location.setAltitude(35);
		location.setBearing(90);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void fixesReachTheListenerAndTheGettersUntilStopped() {
		// Last-known fixes exist for both providers before start, and start reports that fix at
		// once: a LocationChange first, then its info line.
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			locations.setLastKnownLocation(provider, fix(provider, 48.85, 2.35, 1.5f));
		}
		GPSPlugin.startGPS();
		ShadowLooper.idleMainLooper();
		assertEquals("LocationChange 48.85,2.35", events.get(0));
		assertEquals("info 48.85,2.35,1.5,35.0,90.0,5.0,0.0", events.get(1));

		// A new fix goes through both providers; the getters then return its values, with altitude
		// and bearing taken from fix().
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 51.5, -0.12, 3f));
		locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 51.5, -0.12, 3f));
		ShadowLooper.idleMainLooper();
		assertTrue(events.contains("LocationChange 51.5,-0.12"));
		assertEquals(51.5, GPSPlugin.getLatitude(), 0);
		assertEquals(-0.12, GPSPlugin.getLongitude(), 0);
		assertEquals(3f, GPSPlugin.getSpeed(), 0);
		assertEquals(35.0, GPSPlugin.getAltitude(), 0);
		assertEquals(90f, GPSPlugin.getBearing(), 0);
		assertTrue(GPSPlugin.checkGPS());

		// Turning each provider off and back on is reported as EnableGPS Disable and EnableGPS
		// Enable.
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			locations.setProviderEnabled(provider, false);
			locations.setProviderEnabled(provider, true);
		}
		ShadowLooper.idleMainLooper();
		assertTrue(events.contains("EnableGPS Disable"));
		assertTrue(events.contains("EnableGPS Enable"));

		// After stopGPS the list is cleared, and later fixes produce no events at all.
		GPSPlugin.stopGPS();
		events.clear();
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 1, 1, 0));
		locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 1, 1, 0));
		ShadowLooper.idleMainLooper();
		assertTrue(events.isEmpty());
	}

	@Test
	public void getLocationAnswersTheFixOrFailsWithNone() {
		GPSPlugin.startGPS();
		ShadowLooper.idleMainLooper();
		// With no last-known fix, getLocation returns an empty string and reports GetLocationFail.
		assertEquals("", GPSPlugin.getLocation());
		assertEquals("GetLocationFail", events.get(events.size() - 1));

		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 48.85, 2.35, 1.5f));
		events.clear();
		// With a GPS fix it returns the first five info fields and reports twice: the coordinates
		// first, then the seven-field information string.
		assertEquals("48.85,2.35,1.5,35.0,90.0", GPSPlugin.getLocation());
		assertEquals("GetLocationComplete 48.85,2.35", events.get(0));
		assertEquals("GetLocationCompleteInformation 48.85,2.35,1.5,35.0,90.0,5.0,0.0", events.get(1));
	}

	@Test
	public void firstStartAsksForLocationAndAStartAfterTheGrantRuns() {
		// With both permissions revoked, PermissionRequests.answer must return
		// ACCESS_COARSE_LOCATION alone; after that, a stop and a new start let fixes reach the
		// listener.
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		GPSPlugin.startGPS();
		ShadowLooper.idleMainLooper();
		assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
				PermissionRequests.answer(activity, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION));
		GPSPlugin.stopGPS();
		GPSPlugin.startGPS();
		ShadowLooper.idleMainLooper();
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 1, 2, 0));
		ShadowLooper.idleMainLooper();
		assertTrue(events.contains("LocationChange 1.0,2.0"));
	}

	@Test
	public void gpsAlertYesOpensLocationSettings() {
		GPSPlugin.showGPSAlert("GPS", "Turn it on?", "Yes", "No");
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Pressing the positive button starts the location source settings activity.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Override
	public void LocationChange(double lat, double lon) {
		events.add("LocationChange " + lat + "," + lon);
	}

	@Override
	public void LocationChangeInformation(String msg) {
		events.add("info " + msg);
	}

	@Override
	public void EnableGPS(String msg) {
		events.add("EnableGPS " + msg);
	}

	@Override
	public void GetLocationFail() {
		events.add("GetLocationFail");
	}

	@Override
	public void GetLocationCompleteInformation(String msg) {
		events.add("GetLocationCompleteInformation " + msg);
	}

	@Override
	public void GetLocationComplete(double lat, double lon) {
		events.add("GetLocationComplete " + lat + "," + lon);
	}

	/**
	 * NMEA sentences are not recorded; no test checks them.
	 */
	@Override
	public void NmeaReceived(long timestamp, String nmea) {
	}
}
