package com.priterex.replaykit.interfaces;

import android.content.Intent;

/**
 * Answer to the screen-capture consent request; data is the consent result that starts capture.
 */
public interface IScreenRecorderPermissionRequestCallback {
    /**
     * data goes with the result code to getMediaProjection when recording starts.
     */
    void onScreenRecordingPermissionGranted(Intent data);

    void onScreenRecordingPermissionDenied(String message);
}
