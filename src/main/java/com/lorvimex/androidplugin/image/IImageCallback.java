/*
 * Listener for an image request's outcome: data as a string, failure, or cancellation.
 */
package com.lorvimex.androidplugin.image;

public interface IImageCallback {
	public void GetImageComplete(String byteData);
	public void GetImageFail();
	public void GetImageCancel();
	
}
