/*
 * Drives a recording through the bound ScreenRecordingService. startRecording stores the settings
 * and binds. Once connected, the connection hands the caller's listener and this controller to the
 * service and starts recording into a new file. stopRecording forwards to the service; when the
 * service reports its task ended, the controller reads the recorded path and unbinds. mService is
 * set only while bound and also serves as the recording flag.
 */
package com.priterex.replaykit.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.priterex.replaykit.interfaces.IRecordingListener;
import com.priterex.replaykit.interfaces.IServiceTaskStatusListener;
import com.priterex.replaykit.utils.Helper;

public class ScreenRecorderController implements IServiceTaskStatusListener {

    private final String TAG = "RecorderController";
    private IRecordingListener mListener;
    private ScreenRecordingService mService;
    private Context mContext;

    private boolean mIsMicEnabled;
    private int mPreferredQuality;
    private float mBitRateFactor;
    private Intent mCapturePermissionResult;
    private boolean mPrioritiseAppAudioWhenUsingMicrophone;
    private String mRecordingServiceMessage;

    //Save recording path
    private String mRecordingPath;

    public ScreenRecorderController(Context mContext, IRecordingListener mListener) {
        this.mContext = mContext;
        this.mListener = mListener;
    }

    /**
     * True from service connection until the task ends, the controller unbinds, or the service
     * disconnects.
     */
    public boolean isRecording() {
        return mService != null;
    }

    public void startRecording(boolean mIsMicEnabled, int preferredVideoQuality, float bitRateFactor,
                               Intent mCapturePermissionResult, boolean prioritiseAppAudioWhenUsingMicrophone,
                               String recordingServiceMessage) {

        // From Android Q the service is also started as a foreground service before binding.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            Intent intent = new Intent(mContext, ScreenRecordingService.class);
            mContext.startForegroundService(intent);
        }

        // These must be set before binding, because onServiceConnected reads them later, after
        // this method has returned.
        this.mIsMicEnabled = mIsMicEnabled;
        this.mPreferredQuality = preferredVideoQuality;
        this.mBitRateFactor = bitRateFactor;
        this.mCapturePermissionResult = mCapturePermissionResult;
        this.mPrioritiseAppAudioWhenUsingMicrophone = prioritiseAppAudioWhenUsingMicrophone;
        this.mRecordingServiceMessage = recordingServiceMessage;
        this.bindService();
    }

    public void stopRecording() {
        if (mService != null) {
            mService.stopRecording();
        }
        else
        {
            // A stop with nothing bound is reported to the listener as a failure rather than
            // ignored.
            Log.d(TAG, "Screen recording service is null. This means you don't have any active recording yet!");
            if(mListener != null)
            {
                mListener.onRecordingFailed("Screen recording service is null. This means you don't have any active recording yet!");
            }
        }
    }

    @Override
    public void onServiceTaskStarted() {
        Log.d(TAG, "Service Task Started!");
    }

    @Override
    public void onServiceTaskEnded() {
        Log.d(TAG, "Service Task ended!");
        if (mService != null) {
            // The path is read before unbinding, since unbindService clears mService.
            mRecordingPath = mService.getRecordedPath();
            Log.d(TAG, "Recording is available at path : " + mRecordingPath);
            unbindService();
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d(TAG, "On recording service connected!");
            ScreenRecordingService.ScreenRecordingServiceBinder b = (ScreenRecordingService.ScreenRecordingServiceBinder) binder;
            ScreenRecorderController.this.mService = b.getService();

            // The file is named by the current time in milliseconds with an .mp4 extension, so
            // separate recordings get separate files unless two start in the same millisecond.
            String mPath = Helper.getRecordingsFolder(mContext, false) + "/" + System.currentTimeMillis() + ".mp4";
            // Listeners are set before startRecording so the service can report the start to both
            // the caller and this controller.
            ScreenRecorderController.this.mService.setListeners(ScreenRecorderController.this.mListener, ScreenRecorderController.this);

            mService.startRecording(-1, mCapturePermissionResult, mPath, mIsMicEnabled,
                    mPreferredQuality, mBitRateFactor, mPrioritiseAppAudioWhenUsingMicrophone,
                    mRecordingServiceMessage);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "On recording service disconnected!");
            // Clearing mService makes isRecording false and sends later stop calls to the failure
            // branch.
            mService = null;
        }
    };

    private void bindService() {
        Log.d(TAG, "Binding recording service...");
        Intent mIntent = new Intent(mContext, ScreenRecordingService.class);
        mContext.bindService(mIntent, connection, Context.BIND_AUTO_CREATE);
    }

    private void unbindService() {
        Log.d(TAG, "Unbinding recording service...");
        mContext.unbindService(connection);
        mService = null;
    }
}
