package com.lorvimex.androidplugin.camera;

/**
 * The callback methods report the capture results: cancel, complete and fail.
 */
public interface ICameraCallback {
    //cancel
    void CaptureImageCancel();
    //complete, return image string
    void CaptureImageComplete(String path);
    //fail
    void CaptureImageFail();
}
