package com.priterex.replaykit.interfaces;

/**
 * Callbacks for the recording lifecycle. onRecordingFailed is also sent when stop is requested
 * with no bound recording service. onRecordingAvailable gets the file path chosen when recording
 * began.
 */
public interface IRecordingListener {
    /**
     * Callback when screen recording is initialized.
     */
    void onInitialiseSuccess();
    /**
     * Callback when screen recording is failed to initialized.
     * @param mMessage
     *              Param provides error description.
     */
    void onInitialiseFailed(String mMessage);

    /**
     * Callback when screen recording is started.
     */
    void onRecordingStarted();

    /**
     * Callback when screen recording is stopped.
     */
    void onRecordingStopped();

    /**
     * Callback when preview video is saved successfully.
     */
    void onPreviewSaveSuccess();

    /**
     * Callback when preview video is failed to saved successfully.
     * @param mMessage
     *              Param provides error description.
     */
    void onPreviewSaveFailed(String mMessage);

    /**
     * Callback when screen recording is stopped and available in device.
     * @param mPath Path of the recording
     */
    void onRecordingAvailable(String mPath);

    /**
     * Callback when screen recording is failed to start or end.
     * @param mMessage
     *              Param provides error description.
     */
    void onRecordingFailed(String mMessage);
}
