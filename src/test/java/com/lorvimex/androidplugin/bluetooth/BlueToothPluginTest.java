/*
 * Drives the Bluetooth plugin's static API under Robolectric. The test class registers itself as
 * both the connection listener and the data listener, so every callback lands as a "Name message"
 * string in one ordered list. Setup enables a shadow adapter, gives it a name and address, calls
 * initBlueTooth and idles the main looper, and only then registers the listeners. Connection work
 * reaches the listeners through the main looper, so the connect tests poll with settle instead of
 * reading the list at once. Checks read either whether an event arrived or which event is newest.
 */
package com.lorvimex.androidplugin.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BlueToothPluginTest implements IConnectionCallback, IDataCallback {
	/**
	 * Used both to build the shadow remote device and to connect; paired-device text joins the
	 * name and this address with an underscore, as in "Watch_00:11:22:33:44:55".
	 */
	private static final String MAC = "00:11:22:33:44:55";
	private ActivityController<Activity> screen;
	private Activity activity;
	private ShadowBluetoothAdapter adapter;
	/**
	 * Every listener callback appends here in arrival order and nothing clears it during a test,
	 * so checks read its tail through events.size() - 1 or a subList.
	 */
	private final List<String> events = new ArrayList<>();

	@Before
	public void unityInit() {
		// setup() takes the activity through create, start and resume; the controller is kept so a
		// test can pause and resume it later.
		screen = Robolectric.buildActivity(Activity.class).setup();
		activity = screen.get();
		// Set before any plugin call, since the tests read the plugin's started intents and
		// results from this activity's shadow.
		UnityPlayer.currentActivity = activity;
		// Shadow of the default adapter; enabling it lets checkBlueTooth report true, and a test
		// can set its bonded devices.
		adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		adapter.setEnabled(true);
		BluetoothAdapter.getDefaultAdapter().setName("Phone");
		adapter.setAddress("AA:BB:CC:DD:EE:FF");
		// The instance is discarded; every call after it is static.
		new BlueToothPlugin();
		BlueToothPlugin.SetDebug(0);
		BlueToothPlugin.initBlueTooth();
		// The looper is idled after init and before the listeners are set, so anything init posts
		// runs without reaching the event list.
		ShadowLooper.idleMainLooper();
		BlueToothPlugin.setConnectionCallbackListener(this);
		BlueToothPlugin.setDataCallbackListener(this);
	}

	/**
	 * The name given here shows up in paired-device text and in the ConnectToDevice event.
	 */
	private BluetoothDevice remote(String mac, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(device).setName(name);
		return device;
	}

	/** Lets the service's threads hand their messages to the main looper, then runs them. */
	private void settle(String expected) throws InterruptedException {
		// Polls at most 200 times at 10 ms, about two seconds, and idles the main looper each
		// round so posted messages run. It stops as soon as the event is present, and the
		// assertion then prints the whole list if it never came.
		for (int wait = 0; wait < 200 && !events.contains(expected); wait++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(expected + " in " + events, events.contains(expected));
	}

	@Test
	public void adapterValuesAndPairedDevices() {
		assertTrue(BlueToothPlugin.checkBlueTooth());
		assertEquals("Phone", BlueToothPlugin.getDeviceName());
		assertEquals("AA:BB:CC:DD:EE:FF", BlueToothPlugin.getDeviceAddress());
		// With no bonded devices the paired list is an empty string, not null; with one device it
		// is just name_address.
		assertEquals("", BlueToothPlugin.getPairedDevices());
		adapter.setBondedDevices(new HashSet<>(Arrays.asList(remote(MAC, "Watch"))));
		assertEquals("Watch_" + MAC, BlueToothPlugin.getPairedDevices());
	}

	@Test
	public void enableAndDiscoverableRequestsReportTheirResults() {
		// The enable request is started for result on the Unity activity; receiveResult feeds each
		// outcome back to the plugin's result handling.
		BlueToothPlugin.notifyUserToEnableBlueTooth();
		IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		// A cancelled enable request is reported only as a log message, the newest event.
		shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
		assertEquals("LogMessage Bluetooth was not enabled.", events.get(events.size() - 1));
		shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
		// After the OK result, the activity is paused and resumed and the looper idled; only then
		// is NotConnected expected as the newest event.
		screen.pause().resume();
		ShadowLooper.idleMainLooper();
		assertEquals("NotConnected not connected", events.get(events.size() - 1));

		BlueToothPlugin.ensureDiscoverable();
		IntentForResult discoverable = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.intent.getAction());
		// Result code 300 is first echoed in a log line, and the enabled message follows as the
		// newest event.
		shadowOf(activity).receiveResult(discoverable.intent, 300, null);
		assertTrue(events.contains("LogMessage Bluetooth discoverable result code 300"));
		assertEquals("LogMessage Bluetooth discoverable was enabled.", events.get(events.size() - 1));
	}

	@Test
	public void connectSendReceiveAndLoseTheLink() throws Exception {
		BluetoothDevice device = remote(MAC, "Watch");
		// the remote end of the link that the device's radio will hand out
		BluetoothSocket link = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		BlueToothPlugin.initServer();
		// Sending before any connection only logs, and that log is the newest event.
		BlueToothPlugin.sendMessage("too early");
		assertEquals("LogMessage You are not connected to a device", events.get(events.size() - 1));

		BlueToothPlugin.connectDevice(MAC, true);
		// A connect yields Connecting, then ConnectToDevice with name_address, then Connected, as
		// the three newest events.
		settle("Connected connected");
		assertEquals(Arrays.asList("Connecting connecting", "ConnectToDevice Watch_" + MAC, "Connected connected"),
				events.subList(events.size() - 3, events.size()));

		BlueToothPlugin.sendMessage("hello");
		settle("SentData hello");
		// The sink holds the bytes the plugin wrote to the socket; reading five of them gives back
		// "hello" in UTF-8.
		InputStream sent = shadowOf(link).getOutputStreamSink();
		byte[] received = new byte[5];
		assertEquals(5, sent.read(received));
		assertEquals("hello", new String(received, StandardCharsets.UTF_8));

		shadowOf(link).getInputStreamFeeder().write("hi back".getBytes(StandardCharsets.UTF_8));
		// The flush hands the fed bytes to the reader; they come back as one RecievedData event
		// with the same text.
		shadowOf(link).getInputStreamFeeder().flush();
		settle("RecievedData hi back");

		// Closing the feeder ends the socket's input, which is reported as ConnectionLost;
		// stopServer then leaves NotConnected as the newest event.
		shadowOf(link).getInputStreamFeeder().close();
		settle("ConnectionLost connection lost");
		BlueToothPlugin.stopServer();
		ShadowLooper.idleMainLooper();
		assertEquals("NotConnected not connected", events.get(events.size() - 1));
	}

	@Test
	public void failedConnectAndOnPurposeDisconnect() throws Exception {
		BluetoothDevice device = remote(MAC, "Watch");
		BluetoothSocket link = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		// the remote device refuses: its end of the link is already closed
		link.close();
		BlueToothPlugin.initServer();
		BlueToothPlugin.connectDevice(MAC, true);
		// A connect whose socket is already closed ends in ConnectionFailed.
		settle("ConnectionFailed connection failed");

		// After the shadow device state is reset, the same connect succeeds.
		ShadowBluetoothDevice.reset();
		BlueToothPlugin.connectDevice(MAC, true);
		settle("Connected connected");
		// A disconnect asked for by the caller is not reported as ConnectionLost; after a short
		// wait and an idle, the newest event is NotConnected.
		BlueToothPlugin.disConnect();
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();
		assertFalse(events.contains("ConnectionLost connection lost"));
		assertEquals("NotConnected not connected", events.get(events.size() - 1));
	}

	/**
	 * Each callback prefixes its argument with its own name and a space, which gives the strings
	 * the tests match.
	 */
	@Override
	public void NotConnected(String message) {
		events.add("NotConnected " + message);
	}

	@Override
	public void Connecting(String message) {
		events.add("Connecting " + message);
	}

	@Override
	public void Connected(String message) {
		events.add("Connected " + message);
	}

	@Override
	public void ConnectToDevice(String device) {
		events.add("ConnectToDevice " + device);
	}

	@Override
	public void ConnectionFailed(String message) {
		events.add("ConnectionFailed " + message);
	}

	@Override
	public void ConnectionLost(String message) {
		events.add("ConnectionLost " + message);
	}

	@Override
	public void RecievedData(String data) {
		events.add("RecievedData " + data);
	}

	@Override
	public void SentData(String data) {
		events.add("SentData " + data);
	}

	@Override
	public void LogMessage(String data) {
		events.add("LogMessage " + data);
	}
}
