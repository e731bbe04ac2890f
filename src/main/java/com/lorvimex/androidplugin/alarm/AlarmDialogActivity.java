/*
 * Shows an AlarmDialog inside an otherwise empty activity, which AlarmManagerBroadcastReceiver
 * starts in a new task when an alarm fires.
 */
package com.lorvimex.androidplugin.alarm;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

public class AlarmDialogActivity extends FragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // A re-created activity gets its dialog back from the saved state.
	    if (savedInstanceState == null) {
	        FragmentManager fm = getSupportFragmentManager();
	        AlarmDialog alarmDialog = new AlarmDialog();
	        alarmDialog.show(fm,"Alarm Alert");
	    }
	  }
}
