package com.priterex.replaykit.interfaces;

/**
 * Every event that ReplayKitHandler hands on: the recording events and the preview events.
 */
public interface IReplayKitListener extends IRecordingListener {
    /**
     * Preview events, in addition to the recording events of IRecordingListener.
     */
    void onPreviewOpened();

    void onPreviewClosed();

    void onPreviewShared(boolean success);
}
