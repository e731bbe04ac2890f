/*
 * Tests a connectivity plugin against Robolectric shadows of the connectivity and Wi-Fi services.
 * Setup grants both Wi-Fi permissions, seeds a fixed Wi-Fi connection (address, SSID, BSSID, link
 * speed, signal), initialises the plugin and registers the test as its callback, which appends
 * each event name to a list. Tests swap network states through the network helper and check two
 * things: the answers of direct queries, and the exact events the plugin reports. They also check
 * the permission-request path and that broadcasts stop reaching the callback after unregistering.
 */
package com.lorvimex.androidplugin.internetchecker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lorvimex.androidplugin.PermissionRequests;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InternetPluginTest implements IInternetCallback {
	private Activity activity;
	private ShadowConnectivityManager connectivity;
	/**
	 * Events keep their arrival order, so tests can assert exact sequences rather than just
	 * membership.
	 */
	private final List<String> events = new ArrayList<>();

	@Before
	public void unityInit() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Both permissions are granted here so that queries take the normal path.
		// firstQueryAsksForTheWifiPermissions revokes them to exercise the request path.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE);
		UnityPlayer.currentActivity = activity;
		connectivity = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.200"));
		shadowOf(info).setSSID("home");
		shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
		shadowOf(info).setLinkSpeed(54);
		shadowOf(info).setRssi(-50);
		shadowOf(wifi).setConnectionInfo(info);
		wifi.setWifiEnabled(true);
		new InternetPlugin();
		InternetPlugin.SetDebug(0);
		InternetPlugin.init();
		// Runs any main-thread work queued by init before the callback is attached.
		ShadowLooper.idleMainLooper();
		InternetPlugin.setInternetCallbackListener(this);
	}

	/**
	 * Installs a shadow NetworkInfo for one network type, always marked available. The detailed
	 * state follows the coarse state: CONNECTED maps to CONNECTED, and any other state maps to
	 * DISCONNECTED.
	 */
	private void network(int type, int subtype, NetworkInfo.State state) {
		NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
				? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		connectivity.setNetworkInfo(type, ShadowNetworkInfo.newInstance(detailed, type, subtype, true, state));
	}

	@Test
	public void connectivityAndWifiDetailsAreAnswered() {
		network(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.CONNECTED);
		network(ConnectivityManager.TYPE_MOBILE, android.telephony.TelephonyManager.NETWORK_TYPE_LTE, NetworkInfo.State.DISCONNECTED);
		assertTrue(InternetPlugin.checkInternet());
		assertTrue(InternetPlugin.isWifiConnected());
		assertFalse(InternetPlugin.isMobileConnected());
		// LTE counts as fast even though the mobile network is disconnected, so the speed answer
		// is decided by subtype and not by connection state.
		assertTrue(InternetPlugin.isMobileConnectionFast());
		assertEquals("192.168.1.200", InternetPlugin.getWifiIP());
		// Quotes are stripped so the check holds whether or not the SSID comes back wrapped in
		// quotes.
		assertEquals("home", InternetPlugin.getWifiSSID().replace("\"", ""));
		assertEquals("aa:bb:cc:dd:ee:ff", InternetPlugin.getWifiBSSID());
		// Speed comes back as the link speed plus " Mbps", while RSSI comes back as a bare decimal
		// string.
		assertEquals("54 Mbps", InternetPlugin.getWifiSpeed());
		assertEquals("-50", InternetPlugin.getWifiRssi());

		network(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.DISCONNECTED);
		network(ConnectivityManager.TYPE_MOBILE, android.telephony.TelephonyManager.NETWORK_TYPE_GPRS, NetworkInfo.State.DISCONNECTED);
		// With both networks disconnected, checkInternet is false. GPRS makes the fast check false
		// where LTE made it true.
		assertFalse(InternetPlugin.checkInternet());
		assertFalse(InternetPlugin.isWifiConnected());
		assertFalse(InternetPlugin.isMobileConnectionFast());
		// Many queries ran, but there is exactly one connect and one disconnect, so repeated
		// checks in an unchanged Wi-Fi state add no further events.
		assertEquals(Arrays.asList("onWifiConnect", "onWifiDisconnect"), events);

		// a device without a mobile radio
		network(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.CONNECTED);
		// A null entry means the mobile lookup finds no network info. Wi-Fi alone still makes
		// checkInternet true, while both mobile answers are false.
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertTrue(InternetPlugin.checkInternet());
		assertFalse(InternetPlugin.isMobileConnected());
		assertFalse(InternetPlugin.isMobileConnectionFast());
	}

	@Test
	public void firstQueryAsksForTheWifiPermissions() {
		// Revokes what setup granted, so the plugin must request the permissions before answering.
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE);
		network(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.CONNECTED);
		// Permissions are requested one per query: first CHANGE_WIFI_STATE, then
		// ACCESS_WIFI_STATE. Each unanswered query returns false even though Wi-Fi is connected,
		// and only after both answers does checkInternet return true.
		assertFalse(InternetPlugin.checkInternet());
		assertArrayEquals(new String[]{Manifest.permission.CHANGE_WIFI_STATE},
				PermissionRequests.answer(activity, Manifest.permission.CHANGE_WIFI_STATE));
		assertFalse(InternetPlugin.checkInternet());
		assertArrayEquals(new String[]{Manifest.permission.ACCESS_WIFI_STATE},
				PermissionRequests.answer(activity, Manifest.permission.ACCESS_WIFI_STATE));
		assertTrue(InternetPlugin.checkInternet());
	}

	@Test
	public void broadcastsReachTheCallbackWhileRegistered() {
		network(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.CONNECTED);
		// The scan result carries the connected network's BSSID, so the plugin can match it to the
		// current connection when the scan broadcast arrives.
		ScanResult home = new ScanResult();
		home.BSSID = "aa:bb:cc:dd:ee:ff";
		home.level = -50;
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(home));
		InternetPlugin.scanWifi();
		// The broadcast is only delivered when the main looper is idled on the next line.
		activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		ShadowLooper.idleMainLooper();
		// rssi -50 is full signal: 100 percent, power 4
		assertTrue(events.toString(), events.contains("onWifiSignalStrengthChange 4 100"));

		// Disconnects Wi-Fi and clears the list before broadcasting, so the next assertion sees
		// only what this one connectivity broadcast produced.
		network(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.DISCONNECTED);
		events.clear();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("onWifiDisconnect"), events);

		// After unregistering, a connectivity broadcast yields no event at all.
		InternetPlugin.unRegisterEvent();
		events.clear();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertTrue(events.isEmpty());
		InternetPlugin.registerEvent();
		// After re-registering, an RSSI broadcast while Wi-Fi is disconnected reports
		// onWifiDisconnect, not a signal-strength change.
		activity.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("onWifiDisconnect"), events);
	}

	@Override
	public void onWifiConnect() {
		events.add("onWifiConnect");
	}

	@Override
	public void onWifiDisconnect() {
		events.add("onWifiDisconnect");
	}

	@Override
	public void onWifiSignalStrengthChange(int signalPower, int percentage) {
		events.add("onWifiSignalStrengthChange " + signalPower + " " + percentage);
	}
}
