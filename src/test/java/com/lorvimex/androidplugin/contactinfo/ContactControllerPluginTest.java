package com.lorvimex.androidplugin.contactinfo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.lorvimex.androidplugin.FakeContactsProvider;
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
	private String result;

	@Before
	public void unityInit() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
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
		assertEquals("Ann,Bob 111,222", result);
		ContactControllerPlugin.destroyLoader();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void noContactsFail() {
		FakeContactsProvider.install();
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
