/*
 * Callback contract that reports a camera capture's saved file path, a failure or a cancellation.
 */
package com.lorvimex.androidplugin.camera;

public interface ICustomCameraCallback {
	public void CaptureImageComplete(String path);
	public void CaptureImageFail();
	public void CaptureImageCancel();
}
