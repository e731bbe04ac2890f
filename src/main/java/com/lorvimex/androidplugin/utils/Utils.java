/*
 * Helpers bound to one Activity: connectivity checks, walking a view tree, alert and progress
 * dialogs, hiding and showing the system bars, opening a URL, public external storage folders, and
 * the always-finish-activities developer setting. The constructor captures the activity and the
 * API level, and every API gate compares against that stored level. hideSystemUI sets
 * isImmersiveMode and showSystemUI clears it. showNativeLoading creates mProgress for
 * hideNativeLoading to dismiss, so those two must be called in that order.
 */
package com.lorvimex.androidplugin.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class Utils {
    public final String LOG_TAG = "AndroidPluginUtils";
    private Activity activity;
    /**
     * Read once from SDK_INT; the version checks below compare against this stored value.
     */
    public int currentApiVersion;
    /**
     * Holds the last answer of hasActiveInternetConnection.
     */
    private boolean isConnectedToInternet = false;
    public boolean isImmersiveMode = false;
    private ProgressDialog mProgress;

    public Utils(Activity pActivity) {
        activity = pActivity;
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Reports only that an active network is connected, not that anything beyond it answers;
     * reading it needs the ACCESS_NETWORK_STATE permission.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Works in two steps: the device must report a connected active network, and then
     * CheckInternetConnectionTask must report success. A failure in either step gives false, and
     * so does interruption or an exception inside the task.
     */
    public boolean hasActiveInternetConnection() {

        if (isNetworkAvailable()) {

            // The check runs off the UI thread, and this call waits for its answer, so the value
            // returned below is this check's; the callback stores the same answer.
            IFinishCheckInternet interfaceFinish = new IFinishCheckInternet() {

                @Override
                public void checkInternetComplete(boolean isSuccess) {

                    if (isSuccess) {
                        isConnectedToInternet = true;
                    } else {
                        isConnectedToInternet = false;
                    }
                }
            };
            try {
                // The string is handed to the task's execute, and get() returns the task's Boolean
                // result.
                isConnectedToInternet = new CheckInternetConnectionTask(activity, interfaceFinish)
                        .execute("http://www.google.com").get();
            } catch (InterruptedException | ExecutionException e) {
                isConnectedToInternet = false;
            }

            return isConnectedToInternet;
        }
        // With no network there is no internet, and an earlier check's answer no longer holds.
        isConnectedToInternet = false;
        return false;
    }

    /**
     * Does a pre-order depth-first walk. A group G holding view A and group H, where H holds B,
     * gives [G, A, H, B]; a view that is not a group gives a list holding only itself.
     */
    public static ArrayList<View> getAllChildrenOfView(View v) {

        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        ArrayList<View> result = new ArrayList<View>();

        // A group is listed once, before its children's subtrees; a childless group lists itself.
        result.add(v);

        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {

            View child = vg.getChildAt(i);

            result.addAll(getAllChildrenOfView(child));
        }
        return result;
    }

    public void showNativePopup(String title, String desc) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(title);
        alertDialog.setMessage(desc);

        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    // The listener does nothing because AlertDialog buttons close the dialog
                    // themselves.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.create().show();
    }

    public void showRatePopup(String title, String desc, final String url) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(title);
        alertDialog.setMessage(desc);

        alertDialog.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only Yes acts, passing the activity as context to openUrl; No and Cancel
                        // just close the dialog.
                        openUrl(activity, url);
                    }
                });

        alertDialog.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        alertDialog.setNeutralButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.create().show();
    }

    /**
     * delay is in milliseconds; the bars hide only after it elapses, not when this method returns.
     */
    public void immerseMode(int delay) {
        delayHideSystemUI(delay);
    }

    private void delayHideSystemUI(int delay) {
        // new Handler() binds to the calling thread's Looper and throws if that thread has none,
        // so call immerseMode from the main thread.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                hideSystemUI();
            }
        }, delay);
    }

    /**
     * Below KitKat nothing changes, and isImmersiveMode keeps its old value.
     */
    @SuppressLint("InlinedApi")
    private void hideSystemUI() {
        // Set the IMMERSIVE flag.
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            // IMMERSIVE_STICKY lets a swipe bring the bars back briefly over the content, after
            // which they hide again.
            activity.getWindow().getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide
                                                                          // nav
                                                                          // bar
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide
                                                                     // status
                                                                     // bar
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            isImmersiveMode = true;
        }
    }

    /**
     * Keeps the three layout flags and drops the hide and immersive flags, so the bars come back
     * while the content stays laid out under them and does not resize.
     */
    public void showSystemUI() {
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            isImmersiveMode = false;
        }
    }

    /**
     * requestWindowFeature must run before the activity's setContentView, or Android throws, so
     * call this early in onCreate.
     */
    public void fullScreenMode() {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void openUrl(Context context, String url) {
        Uri myUri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, myUri);
        // If no app can view the URI, startActivity throws ActivityNotFoundException, which is not
        // caught here.
        context.startActivity(i);
    }

    public void showNativeLoading(Context context, String message,
            boolean cancelable) {

        // Each call replaces mProgress. A dialog still showing from an earlier call is no longer
        // referenced, so hideNativeLoading can dismiss only the newest one.
        mProgress = new ProgressDialog(context);
        mProgress.setCancelable(cancelable);
        mProgress.setMessage(message);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Show ProgressBar Dialog
        mProgress.show();
    }

    public void hideNativeLoading() {
        // Throws NullPointerException if showNativeLoading was never called.
        mProgress.dismiss();
    }

    /**
     * Type 1 picks the public DCIM directory, and 0 or any other value picks Pictures. For
     * example, createFolder("Shots", 1) returns the absolute path of DCIM/Shots, creating it and
     * any missing parents first. A path that already exists is returned as is, and "" means mkdirs
     * failed.
     */
    public String createFolder(String childName, int type) {
        String folderName = "";

        switch (type) {
        case 0:
            folderName = Environment.DIRECTORY_PICTURES;
            break;

        case 1:
            folderName = Environment.DIRECTORY_DCIM;
            break;

        default:
            folderName = Environment.DIRECTORY_PICTURES;
            break;
        }

        File image = new File(Environment.getExternalStoragePublicDirectory(folderName),
                childName);

        if (!image.exists()) {

            if (image.mkdirs()) {
                return image.getAbsolutePath();
            } else {
                Log.d("CameraController", "failed to create directory");
                return "";
            }
        }
        return image.getAbsolutePath();
    }

    public String getPicturePath() {
        File externalPath = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String pathAbsolute = externalPath.getAbsolutePath();
        // Returns getPath of the public directory File; the absolute form is only logged.
        String pathFile = externalPath.getPath();

        Log.d("DeviceInfoController", " getPicturePath " + pathFile + " abs "
                + pathAbsolute);

        return pathFile;
    }

    public String getDCIMPath() {
        File externalPath = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        String pathAbsolute = externalPath.getAbsolutePath();
        String pathFile = externalPath.getPath();

        Log.d("DeviceInfoController", " getDCIMPath " + pathFile + " abs "
                + pathAbsolute);

        return pathFile;
    }

    // dev option setting
    public int getAlwaysFinishActivity() {

        int stat = 0;

        // From API 17 the setting is in the global table.
        if (currentApiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            // Reads 0 when the setting is unset; a non-zero value means activities are destroyed
            // as soon as the user leaves them.
            stat = Settings.Global.getInt(activity.getContentResolver(),
                    Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
        } else {
            stat = Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);
        }

        return stat;
    }

    public void setAlwaysFinishAcitivity(int stat) {
        if (currentApiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            // Writing to Settings.Global requires WRITE_SECURE_SETTINGS, which only adb can grant;
            // without it the call throws and the setting stays as it was.
            try {
                Settings.Global.putInt(activity.getContentResolver(),
                        Settings.Global.ALWAYS_FINISH_ACTIVITIES, stat);
            } catch (SecurityException e) {
                Log.w(LOG_TAG, "setAlwaysFinishActivity needs WRITE_SECURE_SETTINGS", e);
            }
        } else {
            // Below API 17 the write is not wrapped in a try block, so a SecurityException reaches
            // the caller.
            Settings.System.putInt(activity.getContentResolver(),
                    Settings.System.ALWAYS_FINISH_ACTIVITIES, stat);
        }
    }
}
