/*
 * Drives the account-info plugin the way Unity does, against a Robolectric activity, a fake
 * contacts provider holding one contact and Robolectric's account manager. Each test answers the
 * permission request pending after setup, adds accounts, calls getAccount and lets the main looper
 * run. The plugin reports back through this class as its callback, which folds the outcome into
 * result: "emails names" on success, "fail" on failure, and null while no callback has come.
 */
package com.lorvimex.androidplugin.accountinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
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

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AccountInfoPluginTest implements IAccountCallback {
	private Activity activity;
	private String result;
	private FakeContactsProvider contacts;

	@Before
	public void unityInit() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		contacts = FakeContactsProvider.install().add("1", "Ann Smith", "111", "ann@example.com");
		new AccountInfoPlugin();
		AccountInfoPlugin.SetDebug(0);
		AccountInfoPlugin.init();
		// Idling after init lets any work init posted to the main looper run, so the permission
		// request each test answers is already pending.
		ShadowLooper.idleMainLooper();
		AccountInfoPlugin.setAccountCallbackListener(this);
	}

	private void grant() {
		PermissionRequests.answer(activity, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
	}

	@Test
	public void firstUseAsksForAccountsAndContactsBeforeReading() {
		shadowOf(AccountManager.get(activity)).addAccount(new Account("ann@example.com", "com.google"));
		// Answering with nothing granted denies both permissions; answer returns the names that
		// were asked for.
		assertTrue(Arrays.asList(PermissionRequests.answer(activity)).containsAll(
				Arrays.asList(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS)));
		AccountInfoPlugin.getAccount();
		ShadowLooper.idleMainLooper();
		// With permissions denied, neither callback runs, so result stays null.
		assertNull(result);
		// answer grants only when a request is pending, so this step relies on the denied
		// getAccount call having asked again.
		grant();
		AccountInfoPlugin.getAccount();
		ShadowLooper.idleMainLooper();
		assertEquals("ann@example.com Ann Smith", result);
	}

	@Test
	public void accountsAndTheirContactComeBack() {
		grant();
		shadowOf(AccountManager.get(activity)).addAccount(new Account("ann@example.com", "com.google"));
		// An account whose name is a phone number, not an address, shows up in the second part
		// after the contact name found for the email account.
		shadowOf(AccountManager.get(activity)).addAccount(new Account("5551234567", "com.phone"));
		AccountInfoPlugin.getAccount();
		ShadowLooper.idleMainLooper();
		assertEquals("ann@example.com Ann Smith,5551234567", result);

		// a matching contact with no name leaves the name found before it
		contacts.add("2", null, "222", "bo@example.com");
		shadowOf(AccountManager.get(activity)).addAccount(new Account("bo@example.com", "com.google"));
		AccountInfoPlugin.getAccount();
		ShadowLooper.idleMainLooper();
		// Emails are joined with commas in the first part, while names and phones are joined with
		// commas in the second.
		assertEquals("ann@example.com,bo@example.com Ann Smith,5551234567", result);
	}

	@Test
	public void noAccountsFail() {
		grant();
		AccountInfoPlugin.getAccount();
		ShadowLooper.idleMainLooper();
		// With permissions granted but no accounts, the plugin reports failure instead of an empty
		// result.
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
