/*
 * Builds the alarm dialog. Its single Stop button stops AlarmService and then finishes the hosting
 * activity, so the alarm and its screen end together.
 */
package com.lorvimex.androidplugin.alarm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows the ringing alarm; its button stops AlarmService and closes the hosting activity.
 */
public class AlarmDialog extends DialogFragment {

	/**
	 * DialogFragment needs an empty public constructor so the framework can recreate the dialog
	 * after a configuration change.
	 */
	public AlarmDialog() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle("Alarm")
				.setPositiveButton("Stop", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().stopService(new Intent(getActivity(), AlarmService.class));
						getActivity().finish();
					}
				})
				.create();
	}
}
