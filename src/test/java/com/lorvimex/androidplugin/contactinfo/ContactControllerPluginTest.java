/*
 * Checks that the contact plugin asks for READ_CONTACTS on first use, returns every name and
 * number from a fake contacts provider once granted, and fails when the provider holds none.
 * AsyncTask work is forced to run inline on the calling thread, so idling the main looper is
 * enough for a result to arrive. Results land in one string: "names numbers", each list
 * comma-joined, or "fail".
 */
package com.lorvimex.androidplugin.contactinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.lorvimex.androidplugin.FakeContactsProvider;
import com.lorvimex.androidplugin.PermissionRequests;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ContactControllerPluginTest implements IContactCallback {
	private Activity activity;
	private String result;

	@Before
	public void unityInit() {
		// Runs AsyncTask work inline with Runnable::run; it is set before the activity and the
		// plugin are built.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		new ContactControllerPlugin();
		ContactControllerPlugin.SetDebug(0);
		ContactControllerPlugin.init();
		ShadowLooper.idleMainLooper();
		ContactControllerPlugin.setContactCallbackListener(this);
	}

	@Test
	public void contactsComeBackAsNamesAndNumbers() {
		FakeContactsProvider.install().add("1", "Ann", "111", "ann@example.com").add("2", "Bob", "222", "bob@example.com");
		ContactControllerPlugin.getContact();
		ShadowLooper.idleMainLooper();
		// Without the permission the first call reports nothing, and the request answered through
		// PermissionRequests must hold only READ_CONTACTS.
		assertNull(result);
		assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS},
				PermissionRequests.answer(activity, Manifest.permission.READ_CONTACTS));
		ContactControllerPlugin.getContact();
		ShadowLooper.idleMainLooper();
		// Two contacts give "Ann,Bob 111,222": the names in insert order joined by commas, a
		// space, then the numbers in the same order.
		assertEquals("Ann,Bob 111,222", result);
		ContactControllerPlugin.destroyLoader();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void noContactsFail() {
		// A provider with no rows, together with a granted permission, reports fail.
		FakeContactsProvider.install();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		ContactControllerPlugin.getContact();
		ShadowLooper.idleMainLooper();
		assertEquals("fail", result);
	}

	@Override
	public void GetContactComplete(String name, String phNumber) {
		result = name + " " + phNumber;
	}

	@Override
	public void GetContactFail() {
		result = "fail";
	}
}
