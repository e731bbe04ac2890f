/*
 * Static bridge called from Unity. The constructor stores UnityPlayer.currentActivity, and each
 * static method posts its work to that activity's UI thread, so the calls run in the order they
 * are posted. The constructor must run first, and init must come before the other calls, because
 * it creates and attaches the ContactController they use. isDebug starts as true and makes each
 * step show a toast.
 */
package com.lorvimex.androidplugin.contactinfo;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class ContactControllerPlugin {
	private static Activity activity;
	private static ContactController contactController;
	private static boolean isDebug = true;
	public ContactControllerPlugin() {
		activity = UnityPlayer.currentActivity;
	}
	
	public static void SetDebug(final int val) {
		activity.runOnUiThread(new Runnable() {
	        public void run() {
	        	// Zero turns the debug toasts off. Any other value turns them on and shows a toast
	        	// with the value.
	        	if (val == 0) {
	        		isDebug = false;
	        	} else {
	        		isDebug = true;
	        		Toast.makeText(activity, "["+ContactControllerPlugin.class.getSimpleName()+"] enable debug " + val, Toast.LENGTH_SHORT).show();
	        	}
	        }
	   });
	}
	
	public static void init() {
		activity.runOnUiThread(new Runnable() {
	        public void run() {
	        	contactController = new ContactController();
				// commit is asynchronous, so the transaction is executed here and the fragment is
				// attached before later calls run.
				activity.getFragmentManager().beginTransaction().add(contactController, "contactController").commit();
				activity.getFragmentManager().executePendingTransactions();
	        	if (isDebug) {
	        		Toast.makeText(activity, "["+ContactControllerPlugin.class.getSimpleName()+"] Init", Toast.LENGTH_SHORT).show();
	        	}
	        }
	   });
	}
	
	public static void setContactCallbackListener(final IContactCallback iContactCallback) {
		activity.runOnUiThread(new Runnable() {
	        public void run() {
	        	contactController.setContactControllerCallbackListener(iContactCallback);
	        	if (isDebug) {
	        		Toast.makeText(activity, "["+ContactControllerPlugin.class.getSimpleName()+"] setContactControllerCallbackListener", Toast.LENGTH_SHORT).show();
	        	}
	        }
	   });
	}
	
	public static void getContact() {
		activity.runOnUiThread(new Runnable() {
	        public void run() {
	        	// Uses the permission-checked background task, not the loader.
	        	contactController.getContactsTask();
	        	if (isDebug) {
	        		Toast.makeText(activity, "["+ContactControllerPlugin.class.getSimpleName()+"] getContact", Toast.LENGTH_SHORT).show();
	        	}
	        }
	   });
	}
	
	public static void destroyLoader() {
		activity.runOnUiThread(new Runnable() {
	        public void run() {
	        	contactController.destroyLoader();
	        	if (isDebug) {
	        		Toast.makeText(activity, "["+ContactControllerPlugin.class.getSimpleName()+"] destroyLoader", Toast.LENGTH_SHORT).show();
	        	}
	        }
	   });
	}
}
