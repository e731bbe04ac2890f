/*
 * Exposes static entry points that forward device and UI requests to a shared Utils helper on the
 * UI thread of UnityPlayer.currentActivity. Constructing an instance stores that activity and a
 * new Utils in static fields that every method reads, so one instance must be built before any
 * static call. Fire-and-forget methods post a Runnable. Value-returning methods wrap the work in a
 * FutureTask, post it and block on get, returning a default such as "", false or 0 if the task
 * throws or the wait is interrupted. The static isDebug flag, set through SetDebug, adds short
 * toasts to most methods.
 */
package com.lorvimex.androidplugin.utils;

import android.app.Activity;
import android.os.Build;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class UtilsPlugin
{

  /**
   * Shared by every static method and null until the constructor runs.
   */
  private static Activity activity = null;
  private static boolean isDebug = true;
  /**
   * Does the native work behind each call; each construction replaces it with a new Utils bound to
   * the current activity.
   */
  private static Utils utils;

  /**
   * Each construction overwrites both static fields, so all later static calls use the latest
   * instance's activity.
   */
  public UtilsPlugin() {
    activity = UnityPlayer.currentActivity;
    utils = new Utils(activity);
  }

  /**
   * Any nonzero value enables debug toasts, e.g. SetDebug(2) shows "[UtilsPlugin] enable debug 2";
   * only 0 disables them. The flag changes on the UI thread, so Runnables queued before this one
   * still see the old value.
   */
  public static void SetDebug(final int val) {
    activity.runOnUiThread(new Runnable() {
      public void run() {
        if (val == 0) {
          isDebug = false;
        }
        else {
          isDebug = true;
          Toast.makeText(activity, "[UtilsPlugin] enable debug " + val, Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  /**
   * Runs the check through the UI thread and blocks the caller until it finishes. When called on
   * the UI thread itself, runOnUiThread runs the task at once, so get returns without waiting.
   */
  public static boolean hasActiveInternetConnection() {
    FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return utils.hasActiveInternetConnection();
      }
    });
    activity.runOnUiThread(task);
    // Fallback kept when get throws, so a failed or interrupted check reads as no connection.
    boolean value = false;
    try {
      value = task.get();
    } catch (InterruptedException e) {
      e.printStackTrace();
    } catch (ExecutionException e) {
      e.printStackTrace();
    }
    if (isDebug) {
      // posted, since the caller may be on a thread without a looper
      showToastMessage("hasInternetConnection" + value);
    }
    return value;
  }

  /**
   * Shows the message whether or not isDebug is set.
   */
  public static void showToastMessage(final String message) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * Checks the url with URLUtil.isValidUrl before handing off; a url that fails the check shows no
   * popup, only a toast when debugging.
   */
  public static void showRatePopup(final String title, final String  message, final String url) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (isDebug) {
          Toast.makeText(activity, "showRatePopup, title: " + title
                  + " message " + message
                  + " url " + url, Toast.LENGTH_SHORT).show();
        }

        if (URLUtil.isValidUrl(url) == false) {
          if (isDebug) {
            Toast.makeText(activity, "showRatePopup has invalid url please fix it! " + url, Toast.LENGTH_SHORT).show();
          }
        }
        else {
          utils.showRatePopup(title, message, url);
        }
      }
    });
  }

  /**
   * Unlike showRatePopup, the arguments reach Utils without any check.
   */
  public static void showNativePopup(final String title, final String message) {
    activity.runOnUiThread(new Runnable() {
      public void run() {
        if (isDebug) {
          Toast.makeText(activity, "showNativePopup, title: " + title
                  + " message " + message, Toast.LENGTH_SHORT).show();
        }
        utils.showNativePopup(title,message);
      }
    });
  }

  /**
   * Passes the activity explicitly, together with the message and whether the loading view can be
   * cancelled.
   */
  public static void showNativeLoading (final  String message, final boolean isCancelable) {
    activity.runOnUiThread(new Runnable() {
      public void run() {
        if (isDebug) {
          Toast.makeText(activity, "showNativeLoading, message: " + message, Toast.LENGTH_SHORT).show();
        }
        utils.showNativeLoading(activity, message, isCancelable);
      }
    });
  }

  /**
   * Both loading calls run on the UI thread in posting order, so a hide posted after a show runs
   * after it.
   */
  public static void hideNativeLoading () {
    activity.runOnUiThread(new Runnable() {
      public void run () {
        if (isDebug) {
          Toast.makeText(activity, "hideNativeLoading", Toast.LENGTH_SHORT).show();
        }
        utils.hideNativeLoading();
      }
    });
  }

  /**
   * The url goes to Utils without the validity check that showRatePopup applies.
   */
  public static void openUrl (final String url) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (isDebug) {
          Toast.makeText(activity, "openUrl" , Toast.LENGTH_SHORT).show();
        }
        utils.openUrl(activity, url);
      }
    });
  }

  /**
   * delay is forwarded unchanged to Utils.immerseMode.
   */
  public static void immersiveOn (final int delay) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (isDebug) {
          Toast.makeText(activity, "immerssiveOn, delay " + delay, Toast.LENGTH_SHORT).show();
        }
        utils.immerseMode(delay);
      }
    });
  }

  /**
   * Undoes immersiveOn by asking Utils to show the system UI again.
   */
  public static void immersiveOff() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (isDebug) {
          Toast.makeText(activity, "immerssiveOff", Toast.LENGTH_SHORT).show();
        }
        utils.showSystemUI();
      }
    });
  }

  /**
   * Posts the debug toast first and the lookup second, so both run on the UI thread in that order
   * before get returns. Returns "" if the lookup fails or the wait is interrupted.
   */
  public static String getPackageId() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (isDebug) {
          Toast.makeText(activity, "getting getPackageId...", Toast.LENGTH_SHORT).show();
        }
      }
    });

    String id = "";
    FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
      @Override
      public String call() throws Exception {
        return activity.getApplicationContext().getPackageName();
      }
    });
    activity.runOnUiThread(task);
    try{
      id = task.get();
    } catch(InterruptedException e){
      e.printStackTrace();
    } catch(ExecutionException e){
      e.printStackTrace();
    }
    return id;
  }

  /**
   * Build.VERSION.RELEASE is a constant, yet it is read through the same blocking FutureTask path;
   * the result is the user-visible version string, or "" on failure.
   */
  public static String getAndroidVersion () {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (isDebug) {
          Toast.makeText(activity, "getting android version...", Toast.LENGTH_SHORT).show();
        }
      }
    });

    String version = "";
    FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
      @Override
      public String call() throws Exception {
        return Build.VERSION.RELEASE;
      }
    });
    activity.runOnUiThread(task);
    try{
      version = task.get();
    } catch(InterruptedException e){
      e.printStackTrace();
    } catch(ExecutionException e){
      e.printStackTrace();
    }
    return version;
  }

  /**
   * Forwards folderName and dir to Utils on the UI thread and blocks for the path it returns; the
   * result is "" if the task fails or the wait is interrupted.
   */
  public static String createFolder(final String folderName, final int  dir) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (isDebug) {
          Toast.makeText(activity, "[UtilsPlugin] creating Folder...", Toast.LENGTH_SHORT).show();
        }
      }
    });

    String path = "";
    FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
      @Override
      public String call() throws Exception {
        return utils.createFolder(folderName, dir);
      }
    });
    activity.runOnUiThread(task);
    try{
      path = task.get();
    } catch(InterruptedException e){
      e.printStackTrace();
    } catch(ExecutionException e){
      e.printStackTrace();
    }
    return path;
  }

  /**
   * Same blocking pattern as createFolder: the path comes from Utils, or "" on failure.
   */
  public static String getDCIMPath () {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (isDebug) {
          Toast.makeText(activity, "getting DCIM Path...", Toast.LENGTH_SHORT).show();
        }
      }
    });

    String path = "";
    FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
      @Override
      public String call() throws Exception {
        return utils.getDCIMPath();
      }
    });
    activity.runOnUiThread(task);
    try{
      path = task.get();
    } catch(InterruptedException e){
      e.printStackTrace();
    } catch(ExecutionException e){
      e.printStackTrace();
    }
    return path;
  }

  /**
   * Same blocking pattern: the path comes from Utils, or "" if the task fails or the wait is
   * interrupted.
   */
  public static String getPicturePath () {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (isDebug) {
          Toast.makeText(activity, "getting Picture Path...", Toast.LENGTH_SHORT).show();
        }
      }
    });

    String path = "";
    FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
      @Override
      public String call() throws Exception {
        return utils.getPicturePath();
      }
    });
    activity.runOnUiThread(task);
    try{
      path = task.get();
    } catch(InterruptedException e){
      e.printStackTrace();
    } catch(ExecutionException e){
      e.printStackTrace();
    }
    return path;
  }

  /**
   * Unboxes the Integer that Utils returns; 0 is kept if the task fails or the wait is
   * interrupted.
   */
  public static int getAlwaysFinishActivity() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (isDebug) {
          Toast.makeText(activity, "getting Always Finish Activity", Toast.LENGTH_SHORT).show();
        }
      }
    });

    int val = 0;
    FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        return utils.getAlwaysFinishActivity();
      }
    });
    activity.runOnUiThread(task);
    try{
      val = task.get();
    } catch(InterruptedException e){
      e.printStackTrace();
    } catch(ExecutionException e){
      e.printStackTrace();
    }
    return val;
  }

  /**
   * The caller does not wait, but a getAlwaysFinishActivity issued afterwards from the same thread
   * still sees the new value, because UI-thread tasks run in posting order.
   */
  public static void setAlwaysFinishActivity (final int val) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        utils.setAlwaysFinishAcitivity(val);
        if (isDebug) {
          Toast.makeText(activity, "setting Always Finish Activity to " + val, Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

}
