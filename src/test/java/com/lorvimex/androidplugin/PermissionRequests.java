package com.lorvimex.androidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Arrays;
import java.util.List;

/**
 * The system's permission screen: answers the next permission request that the activity or one of
 * its fragments made, granting only the given permissions.
 */
public class PermissionRequests {
	/** The requested permissions, or null when no request is pending. */
	public static String[] answer(Activity activity, String... granted) {
		// This takes the next activity started for result even when it is not a permission
		// request, and that activity is then no longer pending.
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		if (request == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
			return null;
		}
		String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		List<String> grants = Arrays.asList(granted);
		int[] results = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			// Results line up with names by index; any requested name not in granted is denied.
			results[i] = grants.contains(names[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		}
		// Granted before the result is delivered, so permission checks made while handling it
		// already see the grants.
		shadowOf(activity.getApplication()).grantPermissions(granted);
		// The original intent is passed back so the result reaches the request that started it.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		return names;
	}
}
