package com.priterex.replaykit.interfaces;

/**
 * Tells when the recording service begins and ends a recording task.
 */
public interface IServiceTaskStatusListener {
    /**
     * Called first in startRecording, before anything can fail. Ended follows both a stop and a
     * failed start.
     */
    void onServiceTaskStarted();

    void onServiceTaskEnded();
}
