/*
 * Forwards each replay-kit event to Unity by calling UnitySendMessage on the ReplayKitInternal
 * game object, with the event's method name and a string payload. Boolean results become "true" or
 * "false". Null errors are replaced for initialise and recording failures; other payloads pass
 * through unchanged.
 */
package com.priterex.replaykit;

import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.priterex.replaykit.interfaces.IReplayKitListener;

public class UnityReplayKitListener implements IReplayKitListener
{
    private final String TAG="UnityReplayKitListener";
    /**
     * Must match the name of the GameObject in the Unity scene that receives these messages.
     */
    final static String NativeGameObjectName = "ReplayKitInternal";

    public void onPreviewOpened()
    {
        SendMessage("OnReplayKitPreviewOpened", "");
    }

    public void onPreviewClosed()
    {
        SendMessage("OnReplayKitPreviewClosed", "");
    }

    public void onPreviewShared(boolean success)
    {
        SendMessage("OnReplayKitPreviewShared", success ? "true" : "false");
    }

    public void onInitialiseSuccess()
    {
        SendMessage("OnReplayKitInitialiseSuccess", "");
    }

    public void onInitialiseFailed(String error)
    {
        SendMessage("OnReplayKitInitialiseFailed", error == null ? "" : error);
    }

    public void onRecordingStarted()
    {
        SendMessage("OnReplayKitRecordingStarted", "");
    }

    public void onRecordingAvailable(String recordingPath)
    {
        SendMessage("OnReplayKitRecordingAvailable", recordingPath);
    }

    public void onRecordingStopped()
    {
        SendMessage("OnReplayKitRecordingStopped", "");
    }

    public void onRecordingFailed(String error)
    {
        // A null error becomes "Unknown Error" here, while onInitialiseFailed sends an empty
        // string instead.
        SendMessage("OnReplayKitRecordingFailed", error == null ? "Unknown Error" : error);
    }

    public void onPreviewSaveSuccess()
    {
        SendMessage("OnReplayKitPreviewSaveSuccess", "");
    }

    public void onPreviewSaveFailed(String error)
    {
        SendMessage("OnReplayKitPreviewSaveFailed", error);
    }

    private void SendMessage(String methodName, String message)
    {
        // Each message is logged before it is sent, which makes the bridge traceable in logcat.
        Log.d(TAG, "[Method : " + methodName + "] [Message : " + message + "]");
        UnityPlayer.UnitySendMessage(NativeGameObjectName, methodName, message);
    }
}
