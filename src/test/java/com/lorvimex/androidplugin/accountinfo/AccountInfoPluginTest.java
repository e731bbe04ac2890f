package com.lorvimex.androidplugin.accountinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.lorvimex.androidplugin.FakeContactsProvider;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AccountInfoPluginTest implements IAccountCallback {
	private Activity activity;
	private String result;

	@Before
	public void unityInit() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		FakeContactsProvider.install().add("1", "Ann Smith", "111", "ann@example.com");
		new AccountInfoPlugin();
		AccountInfoPlugin.SetDebug(0);
		AccountInfoPlugin.init();
		ShadowLooper.idleMainLooper();
		AccountInfoPlugin.setAccountCallbackListener(this);
	}

	@Test
	public void accountsAndTheirContactComeBack() {
		shadowOf(AccountManager.get(activity)).addAccount(new Account("ann@example.com", "com.google"));
		shadowOf(AccountManager.get(activity)).addAccount(new Account("5551234567", "com.phone"));
		AccountInfoPlugin.getAccount();
		ShadowLooper.idleMainLooper();
		assertEquals("ann@example.com Ann Smith,5551234567", result);
	}

	@Test
	public void noAccountsFail() {
		AccountInfoPlugin.getAccount();
		ShadowLooper.idleMainLooper();
		assertEquals("fail", result);
	}

	@Override
	public void GetAccountComplete(String emails, String nameAndPhone) {
		result = emails + " " + nameAndPhone;
	}

	@Override
	public void GetAccountFail() {
		result = "fail";
	}
}
