/*
 * Robolectric tests for the static Unity-facing UtilsPlugin methods and for
 * Utils.getAllChildrenOfView. Before each test, UnityPlayer.currentActivity is set to a real
 * activity and a UtilsPlugin is constructed with debug off. Most calls post their UI work to the
 * main thread, so each test idles the main looper before it asserts. The reachability test runs a
 * local HTTP server that is reached through the JVM's HTTP proxy properties, and it counts
 * requests to tell which check actually went out.
 */
package com.lorvimex.androidplugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UtilsPluginTest {
	private Activity activity;

	@Before
	public void unityInit() {
		// The plugin finds its activity through UnityPlayer.currentActivity, so that must be set
		// before the plugin is used.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		new UtilsPlugin();
		// With debug set to 0 no debug toasts are expected; the last test turns debug on to see
		// one.
		UtilsPlugin.SetDebug(0);
		ShadowLooper.idleMainLooper();
	}

	@After
	public void noProxy() {
		// Clearing the proxy properties after each test keeps later HTTP traffic in the same JVM
		// from going to the closed local server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void toastPopupsLoadingAndUrl() {
		UtilsPlugin.showToastMessage("hello");
		ShadowLooper.idleMainLooper();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());

		UtilsPlugin.showNativePopup("Title", "Body");
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		UtilsPlugin.showRatePopup("Rate", "Please", "not a url");
		ShadowLooper.idleMainLooper();
		// An unparseable URL shows no popup; the latest dialog is still the one dismissed above,
		// so it is not showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		UtilsPlugin.showRatePopup("Rate", "Please", "https://example.org/app");
		ShadowLooper.idleMainLooper();
		AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(rate.isShowing());
		// The positive button of the rate popup opens the given URL as the next started activity.
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Uri.parse("https://example.org/app"), shadowOf(activity).getNextStartedActivity().getData());

		UtilsPlugin.showNativeLoading("Loading", false);
		ShadowLooper.idleMainLooper();
		Dialog loading = ShadowDialog.getLatestDialog();
		// The loading indicator is expected to be a ProgressDialog; hideNativeLoading dismisses
		// that same instance.
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		UtilsPlugin.hideNativeLoading();
		ShadowLooper.idleMainLooper();
		assertFalse(loading.isShowing());

		UtilsPlugin.openUrl("https://example.org/");
		ShadowLooper.idleMainLooper();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.org/"), view.getData());
	}

	@Test
	public void immersiveModeHidesAndShowsTheBars() {
		View decor = activity.getWindow().getDecorView();
		UtilsPlugin.immersiveOn(300);
		ShadowLooper.idleMainLooper();
		// Just after immersiveOn(300) the navigation bar is still shown, because the flags are
		// applied only after the 300 ms delay.
		assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		// Advancing the main looper's clock by 300 ms runs the delayed work, which sets
		// IMMERSIVE_STICKY.
		ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
		UtilsPlugin.immersiveOff();
		ShadowLooper.idleMainLooper();
		assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	@Test
	public void deviceAnswersAndFoldersAndSettings() {
		assertEquals("com.lorvimex.androidplugin", UtilsPlugin.getPackageId());
		assertEquals(Build.VERSION.RELEASE, UtilsPlugin.getAndroidVersion());
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		assertEquals(pictures.getPath(), UtilsPlugin.getPicturePath());
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath(), UtilsPlugin.getDCIMPath());
		// Folder type 1 is expected to place the new folder under DCIM, and it must exist as a
		// directory afterwards.
		String made = UtilsPlugin.createFolder("AUPTest", 1);
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "AUPTest").getAbsolutePath(), made);
		assertTrue(new File(made).isDirectory());
		// Type 7 is expected to fall under Pictures instead.
		assertEquals(new File(pictures, "Other").getAbsolutePath(), UtilsPlugin.createFolder("Other", 7));
		// The setting starts at 0 on a fresh device and reads 1 once the posted write has run.
		assertEquals(0, UtilsPlugin.getAlwaysFinishActivity());
		UtilsPlugin.setAlwaysFinishActivity(1);
		ShadowLooper.idleMainLooper();
		assertEquals(1, UtilsPlugin.getAlwaysFinishActivity());
		// the developer option, where the system reads it
		assertEquals(1, Settings.Global.getInt(activity.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0));
	}

	@Test
	public void internetReachabilityIsTheLatestFinishedCheck() throws Exception {
		// AsyncTask work runs inline on the calling thread, so each reachability check finishes
		// before hasActiveInternetConnection returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The shadow connectivity manager decides whether an active network exists at all; wifi is
		// marked connected.
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		connectivity.setActiveNetworkInfo(wifi);
		// Counts HTTP requests that reached the server. A check that skips the network leaves the
		// count unchanged.
		AtomicInteger asked = new AtomicInteger();
		// stands for the web address that Utils names, reached through the HTTP proxy setting
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// Serves one connection at a time: it reads request lines up to the blank line that ends
		// the headers, counts the request, and answers 204. The loop ends when server.close()
		// makes accept throw.
		Thread answering = new Thread(() -> {
			try {
				while (true) {
					try (Socket client = server.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
						while (!in.readLine().isEmpty()) {
						}
						asked.incrementAndGet();
						client.getOutputStream().write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					}
				}
			} catch (IOException closedDown) {
			}
		});
		answering.start();
		try {
			// Routes the plugin's HTTP request through the local server acting as the proxy.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
			// the answer is this check's
			assertTrue(UtilsPlugin.hasActiveInternetConnection());
			assertEquals(1, asked.get());
			connectivity.setActiveNetworkInfo(null);
			// With no active network the check returns false. The count still goes only from 1 to
			// 2 over the two true checks, so this check sent no request.
			assertFalse(UtilsPlugin.hasActiveInternetConnection());
			connectivity.setActiveNetworkInfo(wifi);
			assertTrue(UtilsPlugin.hasActiveInternetConnection());
			assertEquals(2, asked.get());
		} finally {
			// Closing the server ends the answering thread; join waits at most 5 seconds so the
			// test cannot hang on it.
			server.close();
			answering.join(5000);
		}
		// the address can no longer be reached
		assertFalse(UtilsPlugin.hasActiveInternetConnection());

		// Unity asks from its own thread, with debug on
		connectivity.setActiveNetworkInfo(null);
		UtilsPlugin.SetDebug(1);
		// The check runs on a separate thread, the way Unity calls it.
		FutureTask<Boolean> unity = new FutureTask<>(UtilsPlugin::hasActiveInternetConnection);
		new Thread(unity).start();
		// Pumping the main looper while waiting lets any work the check posts to the main thread
		// run; otherwise the wait could never end.
		while (!unity.isDone()) {
			ShadowLooper.idleMainLooper();
		}
		assertFalse(unity.get());
		ShadowLooper.idleMainLooper();
		// With debug on, the result is shown as a toast made of the method name followed by the
		// boolean.
		assertEquals("hasInternetConnectionfalse", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void allChildrenListEachViewOnce() {
		LinearLayout root = new LinearLayout(activity);
		LinearLayout inner = new LinearLayout(activity);
		Button a = new Button(activity);
		Button b = new Button(activity);
		Button c = new Button(activity);
		inner.addView(b);
		inner.addView(c);
		root.addView(a);
		root.addView(inner);
		// The expected order is root first, then each child before the next sibling, with inner's
		// children b and c coming after inner itself.
		assertEquals(Arrays.asList(root, a, inner, b, c), Utils.getAllChildrenOfView(root));
		LinearLayout empty = new LinearLayout(activity);
		// A view with no children still lists itself.
		assertEquals(Arrays.asList(empty), Utils.getAllChildrenOfView(empty));
	}
}
