/*
 * Static bridge that lets Unity code drive an AccountInfoController fragment: init adds the
 * fragment, and setAccountCallbackListener and getAccount forward to it. Each static method runs
 * its work on the UI thread, so init's Runnable must run before the later ones, or they find a
 * null controller.
 */
package com.lorvimex.androidplugin.accountinfo;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class AccountInfoPlugin {

	private static Activity activity;
	private static AccountInfoController accountInfoController;

	private static boolean isDebug = true;

	/**
	 * Any nonzero value turns the debug toasts on, and zero turns them off.
	 */
	public static void SetDebug(final int val) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(val == 0) {
					isDebug = false;
				}
				else {
					isDebug = true;
					Toast.makeText(activity, "[AccountInfoPlugin] enable debug " + val , Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Must run before any static method, because activity stays null until it is set here.
	 */
	public AccountInfoPlugin() {
		activity = UnityPlayer.currentActivity;
	}

	public static void init(){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				accountInfoController = new AccountInfoController();
				activity.getFragmentManager().beginTransaction().add(accountInfoController, "accountInfoController").commit();
				// attach it now, so that a call posted right after init finds it attached
				activity.getFragmentManager().executePendingTransactions();
				if(isDebug)Toast.makeText(activity, "[AccountInfoPlugin] init", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void setAccountCallbackListener(final IAccountCallback iAccountCallback){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				accountInfoController.setEmailAccountCallbackListener(iAccountCallback);
				if(isDebug)Toast.makeText(activity, "[DeviceInfoPlugin] setAccountCallbackListener", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void getAccount(){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Results reach the listener set earlier; if permissions are still missing,
				// getEmail returns without calling it.
				accountInfoController.getEmail();
				if(isDebug)Toast.makeText(activity, "[DeviceInfoPlugin] getAccount", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
