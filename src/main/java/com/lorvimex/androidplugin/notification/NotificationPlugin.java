/*
 * Static bridge that a Unity script calls into. The constructor captures the current Unity
 * activity, and every other method posts its work to that activity's UI thread, where it reaches
 * the NotificationController fragment added by init. The working order is constructor, then init,
 * then the other calls, because each method dereferences the static activity and controller. A
 * shared isDebug flag decides whether toasts appear and whether 1 or 0 is passed down as the debug
 * flag. Only isOpenUsingNotification returns a value, which it gets by waiting on a task run on
 * the UI thread.
 */
package com.lorvimex.androidplugin.notification;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class NotificationPlugin {
	
	private static Activity activity;
	/**
	 * Starts true, so toasts show until SetDebug(0) runs.
	 */
	private static boolean isDebug = true;
	private static NotificationController notificationController;
	
	/**
	 * Any value other than 0 enables debug. The change is posted, so it takes effect only after
	 * work already queued on the UI thread.
	 */
	public static void SetDebug(final int val) {
		
		activity.runOnUiThread(new Runnable() {
			
    		@Override
            public void run() {
    			
    			if (val == 0) {
    				isDebug = false;
    			} else {
    				isDebug = true;
    				Toast.makeText(activity, "[NotificationPlugin] enable debug " + val, Toast.LENGTH_SHORT).show();
    			}
    		}
    	});
		
	}
	
	
	public NotificationPlugin () {
		
		// A static field set from an instance constructor, so each new instance replaces the
		// activity used by all static methods.
		activity = UnityPlayer.currentActivity;
		
	}
	
	public static void init() {
		activity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
    			
    			notificationController = new NotificationController();
    			
    			// notification controller attach to my fregment for passing activity and saving field
    			activity.getFragmentManager().beginTransaction()
				.add(notificationController, "notificationController").commit();
    			
    			if (isDebug) {
	    			Toast.makeText(activity, "[NotificationPlugin] init", Toast.LENGTH_SHORT).show();
    			}
    	    	
    		}
    	});
	}
	
	
	public static void loadNotification() {
		
		activity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
    			
    			// Results arrive through the callback set with setNotificationCallbackListener, so
    			// that callback should be set first.
    			notificationController.loadAlarms();
    			
    			if (isDebug) {
	    			Toast.makeText(activity, "[NotificationPlugin] load notifications", Toast.LENGTH_SHORT).show();
    			}
    		}
    	});
		
	}
	
	public static void setNotificationCallbackListener(final INotificationCallback notificationCallback) {
		
		activity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
    			
    			notificationController.setNotificationCallback(notificationCallback);
    			
    			if (isDebug) {
	    			Toast.makeText(activity, "[NotificationPlugin] setNotificationCallback", Toast.LENGTH_SHORT).show();
    			}
    	    	
    		}
    	});
	}
	
	
	
	public static void scheduleNotification(
			final String notificationTitle, 
			final String notificationMessage, 
			final String notificationTickerMessage,
			final int delay,
			final boolean enableVibrate,
			final boolean enableSound,
			final int requestCode) {
		
		activity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
    			
    			if (isDebug) {
    				// delay is a number of minutes from now.
    				notificationController.scheduleNotification(notificationTitle, requestCode, notificationMessage, notificationTickerMessage, enableVibrate, enableSound, delay, 1);
    			} else {
    				notificationController.scheduleNotification(notificationTitle, requestCode, notificationMessage, notificationTickerMessage, enableVibrate, enableSound, delay, 0);
    			}
    	    	
    	    	if (isDebug) {
	    			Toast.makeText(activity, "start scheduleNotification intent notificationTitle" + notificationTitle
	    					+ " notificationMessage  "+ notificationMessage
	    					+ " notificationTickerMessage " + notificationTickerMessage + " delay " + delay, Toast.LENGTH_SHORT).show();
    			}	
    		}
    	});
		
	}
	
	
	public static void scheduleSpecificNotification(
			final String notificationTitle,
			final int requestCode,
			final int hour,
			final int minute,
			final int sec,
			final int amOrPm,
			final String notificationMessage,
			final String notificationTickerMessage,
			final boolean enableVibrate,
			final boolean enableSound) {
		
		activity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
    			
    			if (isDebug) {
    				// amOrPm is passed through unchanged to the controller and on to CalendarUtil.
    				notificationController.scheduleNotification(notificationTitle, requestCode, hour, minute, sec, amOrPm, notificationMessage, notificationTickerMessage, enableVibrate, enableSound, 1);
    			} else {
    				notificationController.scheduleNotification(notificationTitle, requestCode, hour, minute, sec, amOrPm, notificationMessage, notificationTickerMessage, enableVibrate, enableSound, 0);
    			}
    	    	
    	    	if (isDebug) {
	    			Toast.makeText(activity, "start scheduleNotification intent notificationTitle" + notificationTitle
	    					+ " notificationMessage  "+ notificationMessage
	    					+ " notificationTickerMessage " + notificationTickerMessage 
	    					+ " hour " + hour + " minute " + minute + " sec " + sec + " am or pm " + amOrPm, Toast.LENGTH_SHORT).show();
    			}	
		
    		}
    	});
		
	}
	
	
	
	public static void cancelScheduledNotification(final int requestCode) {
		
		activity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
    			
    			// The toast here comes before the cancel; the controller then shows its own
    			// success toast when the flag is 1.
    			int isDebugFlag = 0;
    			
    			if (isDebug) {
    				isDebugFlag = 1;
	    			Toast.makeText(activity, "LocalNotification: canceling Notification requestCode " + requestCode,
	    					Toast.LENGTH_SHORT).show();
    			}
    			
    			notificationController.cancelScheduledNotification(requestCode, isDebugFlag);
    		}
    	});
		
	}
	
	
	public static void clearAllScheduledNotification() {
		
		activity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
    			
    			notificationController.removeAllSaveAlarm();
    			
    			if (isDebug) {
	    			Toast.makeText(activity, "LocalNotificationPlugin: clearAllScheduledNotification", Toast.LENGTH_SHORT).show();
    			}
    	    	
    		}
    	});
		
	}
	
	
	public static int isOpenUsingNotification() {
		
		FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				return notificationController.GetExtra();
			}
		});
		
		// When called on the UI thread itself, runOnUiThread runs the task at once and get returns
		// without waiting. From any other thread, get blocks until the UI thread has run it.
		activity.runOnUiThread(task);
		
		try {
			return task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		// An interruption or a failure inside GetExtra falls through to 0, the same result as a
		// launch not made from a notification.
		return 0;
	}
	
	
	

}
