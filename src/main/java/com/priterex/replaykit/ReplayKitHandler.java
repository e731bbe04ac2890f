/*
 * Singleton bridge that lets a Unity game record the screen on Android, then preview, save, share
 * or discard the recording. startRecording checks the API level and clears any previous recording
 * on a background thread. It then asks for runtime permissions (microphone only when audio is
 * wanted), then for screen-capture consent, and finally hands the consent Intent to
 * ScreenRecorderController. The controller reports back through the IRecordingListener methods
 * here, which update mRecordingPath and forward each event to mListener, by default a
 * UnityReplayKitListener. mRecordingPath is the shared state: non-null means a finished recording
 * exists, and preview, save, share and discard all act on it.
 */
package com.priterex.replaykit;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;
import com.priterex.replaykit.interfaces.IPermissionRequestCallback;
import com.priterex.replaykit.interfaces.IRecordingListener;
import com.priterex.replaykit.interfaces.IReplayKitListener;
import com.priterex.replaykit.interfaces.IScreenRecorderPermissionRequestCallback;
import com.priterex.replaykit.internal.PermissionRequestFragment;
import com.priterex.replaykit.internal.ScreenRecorderController;
import com.priterex.replaykit.internal.ScreenRecorderPermissionFragment;
import com.priterex.replaykit.utils.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class ReplayKitHandler implements IRecordingListener
{
    private static String TAG = "ReplayKitHandler";

    /**
     * Created lazily by getInstance. The constructor captures UnityPlayer.currentActivity, so the
     * instance stays bound to whichever activity was current at the first call.
     */
    private static ReplayKitHandler INSTANCE;
    private IReplayKitListener mListener;
    private Context mContext;
    /**
     * Path of the last finished recording. onRecordingAvailable sets it; onRecordingFailed and
     * discardRecording clear it.
     */
    private String mRecordingPath;
    /**
     * Notification text passed to the controller only when recording actually starts, after both
     * permission steps.
     */
    private String mRecordingServiceMessage;
    private boolean mMicrophoneEnabled;
    private boolean mPrioritiseAppAudioWhenUsingMicrophone;

    //Services
    private ScreenRecorderController screenRecorderController;

    //components
    private ScreenRecorderPermissionFragment screenRecorderPermissionFragment;
    /**
     * Screen-capture consent Intent cached after the first grant, so later recordings skip the
     * consent fragment.
     */
    private Intent screenRecordingPermissionIntentData;

    //Methods begin here
    public static ReplayKitHandler getInstance()
    {
        if(INSTANCE == null)
            INSTANCE = new ReplayKitHandler();
        return INSTANCE;
    }

    public void setListener(IReplayKitListener listener)
    {
        mListener = listener;
    }

    private ReplayKitHandler()
    {
        this.mContext = UnityPlayer.currentActivity;

        // Unity receives the events by default; setListener can replace this.
        setListener(new UnityReplayKitListener());
        // The controller gets this handler as its IRecordingListener, so its events arrive through
        // the on... methods below.
        screenRecorderController = new ScreenRecorderController(mContext, this);
    }

    public void initialise()
    {
        // No setup is done; success is reported straight away.
        onInitialiseSuccess();
    }

    public boolean showCameraPreviewAt(int x, int y)
    {
        return false;
    }

    public void hideCameraPreview()
    {
    }

    public void setIsAppAudioPriorityOverMicrophone(boolean value)
    {
        mPrioritiseAppAudioWhenUsingMicrophone = value;
    }

    public boolean isRecordingApiAvailable()
    {
        // Requires API level 21 (LOLLIPOP) or higher. Below that, startRecording, stopRecording,
        // previewRecording and discardRecording all fail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return true;
        else
            return false;
    }

    public void setMicrophoneStatus(boolean enabled)
    {
        mMicrophoneEnabled = enabled;
    }

    public void setRecordingUIVisibility(boolean visible)
    {
        String printMessage = "Not yet implemented on Android";
        Log.e(TAG, printMessage);
    }

    public void startRecording(int desiredQuality, float sizeFactor)
    {
        // Uses the microphone flag from setMicrophoneStatus, which is false until set.
        startRecording(mMicrophoneEnabled, desiredQuality, sizeFactor, "Recording is in progress");
    }

    public void startRecording(boolean microphoneEnabled,int desiredQuality,float sizeFactor)
    {
        startRecording(microphoneEnabled,desiredQuality,sizeFactor,"Recording is in progress");
    }

    public void startRecording(final boolean microphoneEnabled,final int desiredQuality, final float sizeFactor,
                               String notificationMessage)
    {
        // A second start while recording is ignored with only a log line; no listener event is
        // sent.
        if (isRecording())
        {
            String printMessage = "Already recording in progress!";
            Log.d(TAG, printMessage);
            return;
        }

        Log.d(TAG, "Start Recording");

        if (isRecordingApiAvailable())
        {
            // Stored now but read only when consent is granted, inside
            // onPermissionGrantForRecording.
            mRecordingServiceMessage = notificationMessage;

            // The previous recording is deleted on another thread, so deletion may still be
            // running while permissions are requested. That thread also clears mRecordingPath.
            discardRecordingAsync();
            // With the microphone off the list is empty; with it on, the list holds only
            // RECORD_AUDIO.
            final ArrayList<String> permissions = getRequiredPermissions(microphoneEnabled);

            PermissionRequestFragment.requestPermissions(mContext, permissions, new IPermissionRequestCallback()
            {
                @Override
                public void onPermissionGrant()
                {
                    onPermissionGrantForRecording(microphoneEnabled,desiredQuality,sizeFactor);
                }

                @Override
                public void onPermissionDeny()
                {
                    // A denial maps to MICROPHONE_PERMISSION_UNAVAILABLE when audio was requested,
                    // otherwise to UNKNOWN. It goes through onRecordingFailed, so mRecordingPath
                    // is cleared too.
                    String message = getPermissionDeniedForRecordingMessage(microphoneEnabled);
                    onRecordingFailed(message);
                }

            });
        } else
        {
            // Reported through onRecordingFailed, which also clears mRecordingPath.
            onRecordingFailed("API_UNAVAILABLE");
        }
    }

    public void stopRecording()
    {
        Log.d(TAG, "Stop Recording");

        if (isRecordingApiAvailable())
        {
            if (screenRecorderController != null)
            {
                screenRecorderController.stopRecording();
            }
        } else
        {
            if (mListener != null)
            {
                // Unlike startRecording, this reports to the listener directly, so mRecordingPath
                // is left as it was.
                mListener.onRecordingFailed("API_UNAVAILABLE");
            }
        }
    }

    public boolean isRecording()
    {
        if (screenRecorderController != null)
        {
            return screenRecorderController.isRecording();
        }

        return false;
    }

    public boolean isPreviewAvailable()
    {
        boolean loadSuccess = false;

        // Any non-null path counts, including an empty string; the file itself is not checked.
        if (mRecordingPath != null)
        {
            loadSuccess = true;
        }

        return loadSuccess;
    }

    public boolean previewRecording()
    {
        boolean loadSuccess = false;

        if (!isRecordingApiAvailable())
        {
            return loadSuccess;
        }

        if (mRecordingPath != null)
        {
            final Context context = mContext;
            File media = new File(this.mRecordingPath);

            // A FileProvider content URI is used instead of a file path, and the read-grant flag
            // below lets the viewing app open it.
            Uri uri = FileProvider.getUriForFile(mContext, Helper.getFileProviderAuthoityName(mContext),media);
            final Intent intentPlay = new Intent(Intent.ACTION_VIEW);
            intentPlay.setDataAndType(uri, "video/mp4");
            intentPlay.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Asks the player to stay open when the video ends.
            intentPlay.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, false);

            // startActivity is posted to the UI thread so previewRecording can be called from any
            // thread. true is returned once the action is posted, before the viewer opens.
            Runnable actionToPerform = new Runnable()
            {
                @Override
                public void run()
                {
                    context.startActivity(intentPlay);
                }
            };

            ((Activity) context).runOnUiThread(actionToPerform);

            loadSuccess = true;
        }else
        {
            Log.e(TAG,"No recording found!");
        }

        return loadSuccess;
    }

    public boolean discardRecording()
    {
        if (!isRecordingApiAvailable())
        {
            return false;
        }

        if (mRecordingPath != null)
        {
            File file = new File(mRecordingPath);
            // Paths containing the external storage root go through MediaStore deletion. For
            // example, with root /storage/emulated/0, the path /storage/emulated/0/Movies/a.mp4
            // takes this branch, while any other path is deleted directly if it exists.
            if (mRecordingPath.contains(Environment.getExternalStorageDirectory().getAbsolutePath()))
                Helper.deleteFileFromMediaStore(mContext, file);
            else if (file.exists())
                file.delete();

            // Returns true whenever a path was set, whether or not a file was actually deleted.
            mRecordingPath = null;
            return true;
        }
        return false;
    }

    public String getRecordingPath()
    {
        return mRecordingPath;
    }

    private void discardRecordingAsync()
    {
        // Runs discardRecording off the caller's thread, and its return value is dropped.
        Thread th = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                discardRecording();

            }
        });
        th.start();
    }

    private void requestScreenRecordingPermissionFragment(IScreenRecorderPermissionRequestCallback screenRecorderPermissionRequestCallback)
    {
        // On the first request, a ScreenRecorderPermissionFragment is added over the activity
        // content to obtain consent. The listener is set before commit, which only schedules the
        // transaction, so it is in place when the fragment attaches.
        if (screenRecordingPermissionIntentData == null)
        {
            //Initialise the screen recording permission data here
            screenRecorderPermissionFragment = new ScreenRecorderPermissionFragment();
            FragmentManager fragmentManager = ((Activity) mContext).getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(android.R.id.content, screenRecorderPermissionFragment);
            screenRecorderPermissionFragment.setListener(screenRecorderPermissionRequestCallback);
            transaction.commit();
        } else
        {
            if (screenRecorderPermissionRequestCallback != null)
            {
                // A clone is passed so the cached Intent stays unchanged by whoever receives it.
                // With a null callback, nothing happens on this path.
                final Intent clonedInstanceOfScreenRecordingPermissionIntent = (Intent) screenRecordingPermissionIntentData.clone();
                screenRecorderPermissionRequestCallback.onScreenRecordingPermissionGranted(clonedInstanceOfScreenRecordingPermissionIntent);
            }
        }
    }

    public void onInitialiseSuccess()
    {
        if (mListener != null)
        {
            mListener.onInitialiseSuccess();
        }
    }

    public void onInitialiseFailed(String error)
    {
        if (mListener != null)
        {
            mListener.onInitialiseFailed(error);
        }
    }

    public void onRecordingStarted()
    {
        Log.d("ReplayKitHandler", "On recording started.");
        if (mListener != null)
        {
            mListener.onRecordingStarted();
        }
    }

    public void onRecordingStopped()
    {
        Log.d("ReplayKitHandler", "On recording stopped.");
        if (mListener != null)
        {
            mListener.onRecordingStopped();
        }
    }

    public void onRecordingAvailable(String recordingPath)
    {
        Log.d("ReplayKitHandler", "onRecordingAvailable : " + recordingPath);
        // The path is stored before listeners hear of it, so they can call previewRecording or
        // savePreviewRecordingToGallery right away.
        mRecordingPath = recordingPath;
        if (mListener != null)
        {
            mListener.onRecordingAvailable(recordingPath);
        }
    }

    public void onRecordingFailed(String error)
    {
        String printMessage = "onRecordingFailed : " + error;
        Log.d("ReplayKitHandler", printMessage);
        // Clearing the path makes isPreviewAvailable return false after any failure.
        mRecordingPath = null;
        if (mListener != null)
        {
            mListener.onRecordingFailed(error);
        }
    }

    public void onPreviewSaveSuccess()
    {
        Log.d("ReplayKitHandler", "On preview save success : ");
        if (mListener != null)
        {
            mListener.onPreviewSaveSuccess();
        }
    }

    public void onPreviewSaveFailed(String error)
    {
        Log.d("ReplayKitHandler", "On preview save failed : ");
        if (mListener != null)
        {
            mListener.onPreviewSaveFailed(error);
        }
    }

    public void savePreviewRecordingToGallery(String filename)
    {
        // Needs a non-empty recording path; otherwise only PREVIEW_UNAVAILABLE is reported.
        if (mRecordingPath != null && !mRecordingPath.equals(""))
        {
            if (filename == null || filename.equals(""))
            {
                // A null or empty name becomes the current time in milliseconds: a string of
                // digits with no extension.
                filename = System.currentTimeMillis() + "";
            }

            final Context context = mContext;
            final String updatedFileName = filename;

            // From API 29 (Android 10) the file is written through MediaStore into Movies/<app
            // name>. Older versions copy it into a folder after asking for WRITE_EXTERNAL_STORAGE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // Add a specific media item.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.TITLE, filename);
                values.put(MediaStore.Video.Media.DISPLAY_NAME, filename);
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                // IS_PENDING set to 1 keeps the new item hidden from other apps until the finally
                // block sets it back to 0.
                values.put(MediaStore.Video.Media.IS_PENDING, 1);
                values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/" + Helper.getApplicationName(mContext));

                ContentResolver resolver = mContext.getContentResolver();
                Uri volContentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                Uri itemContentUri = resolver.insert(volContentUri, values);

                File file = new File(mRecordingPath);
                // The streams and the descriptor are closed whether or not the copy succeeds.
                try (InputStream inputStream = new FileInputStream(file);
                     ParcelFileDescriptor pfd = mContext.getContentResolver().openFileDescriptor(itemContentUri, "w");
                     FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor()))
                {
                    // Copies in 2048-byte chunks; read returns -1 at end of file, which ends the
                    // loop.
                    byte[] buf = new byte[2048];
                    int length;
                    while ((length = inputStream.read(buf)) > 0)
                    {
                        fileOutputStream.write(buf, 0, length);
                    }

                    onPreviewSaveSuccess();
                } catch (Exception e)
                {
                    // A broken copy is not left in the gallery.
                    resolver.delete(itemContentUri, null, null);
                    onPreviewSaveFailed("UNKNOWN");
                    e.printStackTrace();
                } finally
                {
                    // Runs after success and failure alike. values is reused holding only
                    // IS_PENDING 0, so the update touches no other column.
                    values.clear();
                    values.put(MediaStore.Video.Media.IS_PENDING, 0);
                    context.getContentResolver().update(itemContentUri, values, null , null);
                }
            } else
            {
                Helper.requestPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, "Need external storage access for saving video to gallery", new IPermissionRequestCallback()
                {
                    @Override
                    public void onPermissionGrant()
                    {
                        // The folder and file names are built inside the callback; for example,
                        // the name clip gives <folder>/clip.mp4. mkdirs does nothing if the folder
                        // already exists.
                        String folderName = Helper.getRecordingsFolder(context, true);
                        File parentFile = new File(folderName);
                        parentFile.mkdirs();

                        File file = new File(mRecordingPath);
                        File dest = new File(folderName + "/" + updatedFileName + ".mp4");

                        Helper.copyFile(file, dest);

                        Helper.scanMedia(context, dest.getAbsolutePath());

                        onPreviewSaveSuccess();
                    }

                    @Override
                    public void onPermissionDeny()
                    {
                        String msg = "Need external storage permission for saving video to gallery : STORAGE_PERMISSION_UNAVAILABLE";
                        // The user sees a toast, and the caller receives
                        // STORAGE_PERMISSION_UNAVAILABLE.
                        showMessage(msg);
                        onPreviewSaveFailed("STORAGE_PERMISSION_UNAVAILABLE");
                    }
                });
            }
        } else
        {
            onPreviewSaveFailed("PREVIEW_UNAVAILABLE");
        }


    }

    public void sharePreviewRecording(String message, String subject)
    {
        if (mRecordingPath != null && !mRecordingPath.equals(""))
        {
            // Does nothing, and reports nothing, when there is no recording.
            Helper.shareVideo(mContext, mRecordingPath, message, subject);
        }
    }

    public void showMessage(final String message)
    {
        Log.w(TAG, message);

        final Activity activity = (Activity) mContext;

        {
            if (activity != null)
            {
                // The toast is posted through runOnUiThread, so showMessage can be called from
                // permission callbacks or other threads.
                Runnable action = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                };
                activity.runOnUiThread(action);
            }
        }
    }

    //Helper methods
    private ArrayList<String> getRequiredPermissions(final boolean microphoneEnabled)
    {
        // Only RECORD_AUDIO can be added; screen-capture consent is handled separately by the
        // fragment.
        ArrayList<String> permissions = new ArrayList<String>();

        if (microphoneEnabled)
        {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        return permissions;
    }

    private void onPermissionGrantForRecording(final boolean microphoneEnabled, final int desiredQuality, final float sizeFactor)
    {
        requestScreenRecordingPermissionFragment(new IScreenRecorderPermissionRequestCallback()
        {
            @Override
            public void onScreenRecordingPermissionGranted(Intent data)
            {
                // Caching the consent Intent here is what lets
                // requestScreenRecordingPermissionFragment skip the fragment next time.
                screenRecordingPermissionIntentData = data;
                // The app-audio priority flag and the notification text are read now, at grant
                // time, so changes made after startRecording still apply.
                screenRecorderController.startRecording(microphoneEnabled,desiredQuality,sizeFactor,
                        screenRecordingPermissionIntentData,
                        mPrioritiseAppAudioWhenUsingMicrophone,
                        mRecordingServiceMessage);
            }

            @Override
            public void onScreenRecordingPermissionDenied(String message)
            {
                onRecordingFailed(message);
            }
        });
    }

    private String getPermissionDeniedForRecordingMessage(boolean microphoneEnabled)
    {
        // The fallback covers a denial when no microphone permission was requested.
        String message = "UNKNOWN";

        if (microphoneEnabled)
        {
            message = "MICROPHONE_PERMISSION_UNAVAILABLE";
        }

        return message;
    }
}
