package com.lorvimex.androidplugin.utils;

/**
 * Result of a CheckInternetConnectionTask, delivered on the UI thread.
 */
public interface IFinishCheckInternet {
	/**
	 * false also covers a non-2xx answer, not only a missing network.
	 */
	public void checkInternetComplete(boolean isSuccess);
}
