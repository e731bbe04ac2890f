/*
 * Broadcast receiver whose onReceive does nothing, so any broadcast delivered to it is ignored.
 */
package com.lorvimex.androidplugin.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReciever extends BroadcastReceiver {

	public NotificationReciever() {
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
