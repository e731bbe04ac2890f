/*
 * Bound service driven by a client: it binds, calls setListeners, calls startRecording with the
 * screen-capture consent result, and later calls stopRecording. startRecording maps the quality
 * index to a RecorderProfile and prepares a MediaRecorder with a surface source. It then mirrors
 * the display into that surface through a VirtualDisplay of the MediaProjection. A failure in
 * starting or stopping releases the recorder, display and projection, ends the foreground task and
 * reports onRecordingFailed. A normal stop reports the stop and then the file path.
 */
package com.priterex.replaykit.internal;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.priterex.replaykit.datatypes.RecorderProfile;
import com.priterex.replaykit.interfaces.IRecordingListener;
import com.priterex.replaykit.interfaces.IServiceTaskStatusListener;

/**
 * Foreground service that records the screen: MediaProjection mirrors the screen into the surface
 * of a MediaRecorder, which writes an MP4 file (with microphone audio when enabled).
 */
public class ScreenRecordingService extends Service {
    private static final String TAG = "ScreenRecordingService";
    /**
     * Id of the ongoing foreground notification; stopForeground(true) removes it.
     */
    private static final int NOTIFICATION_ID = 1113;

    /**
     * Bound clients get the service instance itself through getService() and call its methods
     * directly.
     */
    private final IBinder mBinder = new ScreenRecordingServiceBinder();
    private IRecordingListener mRecordingListener;
    private IServiceTaskStatusListener mTaskStatusListener;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private MediaRecorder mMediaRecorder;
    private String mOutputPath;

    public class ScreenRecordingServiceBinder extends Binder {
        public ScreenRecordingService getService() {
            return ScreenRecordingService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Must be called before startRecording, whose first step calls the task-status listener.
     */
    public void setListeners(IRecordingListener recordingListener, IServiceTaskStatusListener taskStatusListener) {
        mRecordingListener = recordingListener;
        mTaskStatusListener = taskStatusListener;
    }

    /**
     * The path passed to the latest startRecording; it stays set after the recording ends.
     */
    public String getRecordedPath() {
        return mOutputPath;
    }

    /**
     * videoQuality is the position in VideoQualityType; any other number gives no type.
     */
    public void startRecording(int resultCode, Intent resultData, String outputPath, boolean microphoneEnabled,
                               int videoQuality, float bitRateFactor, boolean prioritiseAppAudioWhenUsingMicrophone,
                               String notificationMessage) {
        // The task is reported as started before anything can fail, so fail() can report its end.
        mTaskStatusListener.onServiceTaskStarted();
        mOutputPath = outputPath;
        try {
            // The service goes foreground with an ongoing notification before the capture is set
            // up, since the system expects a screen-capture service to run in the foreground.
            startForeground(NOTIFICATION_ID, new Notification.Builder(this)
                    .setContentTitle(notificationMessage)
                    .setSmallIcon(getApplicationInfo().icon)
                    .setOngoing(true)
                    .build());
            VideoQualityType[] types = VideoQualityType.values();
            // For example, 2 gives QUALITY_720P, while -1 or 4 gives null, which is passed to
            // RecorderProfile.getRecorderProfile as is.
            VideoQualityType quality = videoQuality >= 0 && videoQuality < types.length ? types[videoQuality] : null;
            RecorderProfile profile = RecorderProfile.getRecorderProfile(this, quality, bitRateFactor);
            Log.d(TAG, "Recording with " + profile);

            mMediaRecorder = new MediaRecorder();
            // MediaRecorder needs sources set before the output format and encoders after it, so
            // the microphone's source and its AAC encoder sit on either side of setOutputFormat.
            if (microphoneEnabled) {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setOutputFile(outputPath);
            mMediaRecorder.setVideoSize(profile.width, profile.height);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (microphoneEnabled) {
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            mMediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
            mMediaRecorder.setVideoFrameRate(profile.videoFrameRate);
            // prepare() must come before getSurface(), and the virtual display below draws into
            // that surface.
            mMediaRecorder.prepare();

            MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mMediaProjection = projectionManager.getMediaProjection(resultCode, resultData);
            // A projection that cannot be obtained from the consent result becomes an exception
            // with this message, which reaches onRecordingFailed.
            if (mMediaProjection == null) {
                throw new IllegalStateException("SCREEN_RECORDING_PERMISSION_UNAVAILABLE");
            }
            // Newer Android versions require a callback to be registered before
            // createVirtualDisplay; this one is empty.
            mMediaProjection.registerCallback(new MediaProjection.Callback() {
            }, null);
            // The display has the profile's size and the screen's density, and AUTO_MIRROR makes
            // it show the default display's content.
            mVirtualDisplay = mMediaProjection.createVirtualDisplay(TAG, profile.width, profile.height,
                    getResources().getDisplayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mMediaRecorder.getSurface(), null, null);
            // The recorder starts last, once its surface has a producer.
            mMediaRecorder.start();
        } catch (Exception e) {
            Log.e(TAG, "Recording failed to start", e);
            fail(e);
            return;
        }
        mRecordingListener.onRecordingStarted();
    }

    public void stopRecording() {
        try {
            // MediaRecorder.stop() throws RuntimeException when no valid data was recorded, such
            // as a stop right after the start; that case is reported as a failure.
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "Recording failed to stop", e);
            fail(e);
            return;
        }
        // Resources are freed before the listeners hear of the stop, so the file is finished when
        // onRecordingAvailable gets its path.
        release();
        mRecordingListener.onRecordingStopped();
        mRecordingListener.onRecordingAvailable(mOutputPath);
        endTask();
    }

    /**
     * Each resource is released and nulled only if present, so after a partial setup only what
     * exists is released; the order is recorder, display, projection.
     */
    private void release() {
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }

    /**
     * The task ends before the failure is told, so isRecording() is already false then.
     */
    private void fail(Exception e) {
        release();
        endTask();
        mRecordingListener.onRecordingFailed(e.getMessage());
    }

    /**
     * stopSelf ends the service once no client is bound; the listener hears of the end after both
     * calls.
     */
    private void endTask() {
        stopForeground(true);
        stopSelf();
        mTaskStatusListener.onServiceTaskEnded();
    }
}
