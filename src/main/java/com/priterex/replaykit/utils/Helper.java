/*
 * Static utilities the screen recorder uses around a recording. A recording goes either into a
 * private folder under the app's files directory, shared through a FileProvider content URI whose
 * authority comes from the package name, or into a public Movies folder named after the app, where
 * scanMedia makes it visible to the media store. Permission requests grant at once when the
 * permission is held; otherwise they show a toast and go through PermissionRequestFragment.
 */
package com.priterex.replaykit.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.priterex.replaykit.interfaces.IPermissionRequestCallback;
import com.priterex.replaykit.internal.PermissionRequestFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Static helpers for the screen recorder: files and folders, screen facts, permissions, sharing.
 */
public class Helper {
    private static final String TAG = "ReplayKitHelper";

    /**
     * The authority of the FileProvider that the manifest declares for recordings.
     */
    public static String getFileProviderAuthoityName(Context context) {
        // The package name plus a fixed suffix; for example, "com.example.game" gives
        // "com.example.game.replaykit.fileprovider". It must match the declared provider for
        // getUriForFile in shareVideo to accept it.
        return context.getPackageName() + ".replaykit.fileprovider";
    }

    /**
     * getRealSize includes the system bars, so this is the full display in its current rotation.
     */
    public static Point getRawScreenSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Drops the file's entry from the media store, then the file itself if it is still there.
     */
    public static void deleteFileFromMediaStore(Context context, File file) {
        // Deletes the rows of the external files table whose DATA column equals the absolute path,
        // so the gallery no longer lists the file even if it is already gone.
        context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        if (file.exists()) {
            file.delete();
        }
    }

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Grants at once when the permission is held; otherwise shows the rationale and asks.
     */
    public static void requestPermission(Context context, String permission, String rationale, IPermissionRequestCallback callback) {
        // A permission that is already held calls back synchronously, before this method returns.
        if (hasPermissions(context, permission)) {
            callback.onPermissionGrant();
            return;
        }
        Toast.makeText(context, rationale, Toast.LENGTH_LONG).show();
        // The single permission is wrapped in a mutable list, and the callback is handed to
        // PermissionRequestFragment with it.
        PermissionRequestFragment.requestPermissions(context, new ArrayList<String>(Collections.singletonList(permission)), callback);
    }

    /**
     * forGallery false: the app's own recordings folder, which the FileProvider paths cover; true:
     * the public Movies/&lt;app name&gt; folder.
     */
    public static String getRecordingsFolder(Context context, boolean forGallery) {
        File folder = forGallery
                ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), getApplicationName(context))
                : new File(context.getFilesDir(), "recordings");
        // mkdirs runs on every call; its result is ignored, and an existing folder is left as is.
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public static void copyFile(File source, File destination) {
        // try-with-resources closes both streams even when the copy fails; a failure is only
        // logged, not thrown.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } catch (IOException e) {
            Log.e(TAG, "copy failed: " + source + " -> " + destination, e);
        }
    }

    public static void scanMedia(Context context, String path) {
        // Scanning with the video/mp4 type adds the file to the media store; no completion
        // callback is given.
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{"video/mp4"}, null);
    }

    public static void shareVideo(Context context, String path, String message, String subject) {
        // The file must lie under a path the provider's configuration covers, such as the private
        // recordings folder.
        Uri uri = FileProvider.getUriForFile(context, getFileProviderAuthoityName(context), new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The read grant lets the chosen app open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The subject also serves as the chooser's title.
        context.startActivity(Intent.createChooser(intent, subject));
    }

    /**
     * Returns true only when every named permission is granted, so an empty argument list gives
     * true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
