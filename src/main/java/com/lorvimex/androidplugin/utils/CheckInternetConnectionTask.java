package com.lorvimex.androidplugin.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks one URL over HTTP off the UI thread; a 2xx answer counts as reachable, an IOException as
 * not. The answer reaches IFinishCheckInternet on the UI thread.
 */
public class CheckInternetConnectionTask extends AsyncTask<String, Void, Boolean> {
	/**
	 * Used for both connect and read, so the slowest answer comes after about 3 seconds.
	 */
	private static final int TIMEOUT_MS = 1500;
	private Activity activity;
	private IFinishCheckInternet iFinishCheckInternet;

	public CheckInternetConnectionTask(Activity activity, IFinishCheckInternet iFinishCheckInternet) {
		this.activity = activity;
		this.iFinishCheckInternet = iFinishCheckInternet;
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		try {
			// Only the first URL is checked. A malformed URL is an IOException and gives false.
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			int code = connection.getResponseCode();
			connection.disconnect();
			// 3xx, 4xx and 5xx answers all count as unreachable.
			return code >= 200 && code < 300;
		} catch (IOException e) {
			Log.d("CheckInternetConnection", "not reachable: " + e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean isSuccess) {
		// Runs on the UI thread.
		iFinishCheckInternet.checkInternetComplete(isSuccess);
	}
}
