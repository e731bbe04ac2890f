/*
 * Builds status-bar notifications with NotificationCompat.Builder, either returning the built
 * Notification for the caller to post or posting it at once through NotificationManager under the
 * caller's id. Each variant sets title, text, ticker, small icon, number, auto-cancel, optional
 * vibration and optional sound, and attaches a PendingIntent that opens an activity with the extra
 * isOpenByNotification set to 1 and a fixed action. The variants differ in how they find the icon
 * and sound, which activity they open, the PendingIntent request code, the intent flags, and
 * whether they set red lights. The two Big variants add an inbox style with three fixed lines, and
 * the class holds no state, so calls may come in any order.
 */
package com.lorvimex.androidplugin.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.lorvimex.androidplugin.R;
import com.lorvimex.androidplugin.main.MainActivity;

public class NotificationUtil {

    public NotificationUtil() {

    }


    /**
     * Returns the notification without posting it, so the caller must pass it to
     * NotificationManager.notify. Here id is only the PendingIntent request code, and a tap
     * reopens the caller's own activity class with no intent flags set.
     */
    public Notification createSimpleNotification(Activity activity, int id, String notificationTitle, String notificationMessage, String notificationTicker,
            boolean vibrate, boolean playSound,int numberOfId) {
        Notification notification;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(activity);
        mBuilder.setContentTitle(notificationTitle);
        mBuilder.setContentText(notificationMessage);
        mBuilder.setTicker(notificationTicker);

        Resources res = activity.getResources();
        // getIdentifier looks the icon up by name at run time and returns 0 when the package has
        // no drawable named ic_launcher.
        int resIc = res.getIdentifier("ic_launcher", "drawable", activity.getPackageName());

        // This is also a run-time lookup, returning 0 when no raw resource named alert exists; the
        // id serves only to build the sound URI below.
        int resSound = res.getIdentifier("alert", "raw", activity.getPackageName());

        mBuilder.setSmallIcon(resIc);

        mBuilder.setNumber(numberOfId);
        mBuilder.setAutoCancel(true);

        if (vibrate) {
            // The pattern alternates off and on times in milliseconds, starting with a pause: wait
            // 1 s, buzz 1 s, wait 1 s, buzz 1 s, wait 1 s, which gives two one-second buzzes over
            // five seconds.
            mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }

        // Red LED, on for 3000 ms and off for 3000 ms, set whatever the vibrate and playSound
        // flags are.
        mBuilder.setLights(Color.RED,3000,3000);

        if (playSound) {
            Uri uri = Uri.parse("android.resource://" + activity.getPackageName() + "/" + resSound);
            mBuilder.setSound(uri);
        }

        Intent mainActivityIntent = new Intent(activity, activity.getClass());
        mainActivityIntent.putExtra("isOpenByNotification", 1);
        mainActivityIntent.setAction("com.lorvimex.androidplugin.MainActivity");
        // With FLAG_UPDATE_CURRENT, a PendingIntent that already exists for the same request code
        // and an equal intent is reused and its extras are replaced; a different id gives a
        // separate PendingIntent.
        PendingIntent pendingMainActivity = PendingIntent.getActivity(activity, id, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT); // set pendingIntent
        mBuilder.setContentIntent(pendingMainActivity);

        notification = mBuilder.build();
        return notification;
    }

    /**
     * Builds the same notification as createSimpleNotification, but as a static method, with the
     * request code taken from startActivityIntentFlag and with task flags set on the intent.
     */
    public static Notification createSimpleNotification2(int startActivityIntentFlag, Activity activity, int id, String notificationTitle, String notificationMessage, String notificationTicker,
                                                        boolean vibrate, boolean playSound,int numberOfId) {
        Notification notification;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(activity);
        mBuilder.setContentTitle(notificationTitle);
        mBuilder.setContentText(notificationMessage);
        mBuilder.setTicker(notificationTicker);

        Resources res = activity.getResources();
        int resIc = res.getIdentifier("ic_launcher", "drawable", activity.getPackageName());

        int resSound = res.getIdentifier("alert", "raw", activity.getPackageName());

        mBuilder.setSmallIcon(resIc);

        mBuilder.setNumber(numberOfId);
        mBuilder.setAutoCancel(true);

        if (vibrate) {
            mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }

        mBuilder.setLights(Color.RED,3000,3000);

        if (playSound) {
            Uri uri = Uri.parse("android.resource://" + activity.getPackageName() + "/" + resSound);
            mBuilder.setSound(uri);
        }

        Intent mainActivityIntent = new Intent(activity, activity.getClass());
        mainActivityIntent.putExtra("isOpenByNotification", 1);
        mainActivityIntent.setAction("com.lorvimex.androidplugin.MainActivity");
        // setFlags replaces any flags already on the intent. NEW_TASK with CLEAR_TASK clears the
        // activity's existing task before starting it, so a tap starts the activity as the root of
        // a fresh task.
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingMainActivity = PendingIntent.getActivity(activity, startActivityIntentFlag, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT); // set pendingIntent
        mBuilder.setContentIntent(pendingMainActivity);

        notification = mBuilder.build();
        return notification;
    }


    /**
     * Builds and posts in one step. The icon comes straight from R.drawable, the sound is the
     * device's default notification sound, a tap opens MainActivity, and no lights are set.
     */
    public static void showSimpleNotification(Activity activity, int id, String notificationTitle, String notificationMessage, String notificationTicker,
                                              boolean vibrate, boolean playSound,int numberOfId) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                activity);
        mBuilder.setContentTitle(notificationTitle);
        mBuilder.setContentText(notificationMessage);
        mBuilder.setTicker(notificationTicker);


        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setNumber(numberOfId);
        mBuilder.setAutoCancel(true);

        if (vibrate) {
            mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }

        if (playSound) {
            // getDefaultUri gives the URI of whatever sound the user chose as the default
            // notification sound, not a fixed file.
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(alarmSound);
        }

        Intent mainActivityIntent = new Intent(activity, MainActivity.class);
        mainActivityIntent.putExtra("isOpenByNotification", 1);
        mainActivityIntent.setAction("com.lorvimex.androidplugin.MainActivity");
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // This method and the two Big variants all use request code 0 with equal intents (same
        // class and action), so they share one PendingIntent, and FLAG_UPDATE_CURRENT keeps its
        // extras at the latest values.
        PendingIntent pendingMainActivity = PendingIntent.getActivity(activity, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT); // set pendingIntent
        mBuilder.setContentIntent(pendingMainActivity);

        NotificationManager mNotifyMgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // notify keys the notification by id: posting again with the same id replaces the one
        // shown rather than adding a second.
        mNotifyMgr.notify(id, mBuilder.build());
    }

    /**
     * Posts an inbox-style notification with the given title, text and ticker; the three expanded
     * lines are fixed.
     */
    public static void showBigNotification(Activity activity, int id, String notificationTitle, String notificationMessage, String notificationTicker,
                                           boolean vibrate, boolean playSound,int numberOfId) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(activity);
        mBuilder.setContentTitle(notificationTitle);
        mBuilder.setContentText(notificationMessage);
        mBuilder.setTicker(notificationTicker);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);

        // The inbox style is the expanded view. Its big title and the three lines below are shown
        // in place of the title and text once the user expands the notification.
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        String[] events = new String[3];
        events[0] = new String("1) message1");
        events[1] = new String("2) message2");
        events[2] = new String("3) message3");

        inboxStyle.setBigContentTitle("More Details:");

        // The lines are added in array order, so they show as 1), 2), 3) from top to bottom.
        for (int i = 0; i < events.length; i++) {
            inboxStyle.addLine(events[i]);
        }
        mBuilder.setStyle(inboxStyle);
        mBuilder.setNumber(numberOfId);
        mBuilder.setAutoCancel(true);

        if (vibrate) {
            mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }

        if (playSound) {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(alarmSound);
        }

        Intent mainActivityIntent = new Intent(activity, MainActivity.class);
        mainActivityIntent.putExtra("isOpenByNotification", 1);
        mainActivityIntent.setAction("com.lorvimex.androidplugin.MainActivity");
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingMainActivity = PendingIntent.getActivity(activity,  0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT); // set pendingIntent
        mBuilder.setContentIntent(pendingMainActivity);

        NotificationManager mNotifyMgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // As in showSimpleNotification, an existing notification with this id is replaced.
        mNotifyMgr.notify(id, mBuilder.build());

    }

    /**
     * Builds the same inbox notification as showBigNotification, adds red lights, and returns it
     * unposted, so the caller chooses the notification id.
     */
    public static Notification createBigNotification(Activity activity, int id, String notificationTitle, String notificationMessage, String notificationTicker,
                                           boolean vibrate, boolean playSound,int numberOfId) {

        Notification notification;
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(activity);
        mBuilder.setContentTitle(notificationTitle);
        mBuilder.setContentText(notificationMessage);
        mBuilder.setTicker(notificationTicker);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        String[] events = new String[3];
        events[0] = new String("1) message1");
        events[1] = new String("2) message2");
        events[2] = new String("3) message3");

        inboxStyle.setBigContentTitle("More Details:");

        for (int i = 0; i < events.length; i++) {
            inboxStyle.addLine(events[i]);
        }
        mBuilder.setStyle(inboxStyle);
        mBuilder.setNumber(numberOfId);
        mBuilder.setAutoCancel(true);

        if (vibrate) {
            mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }

        mBuilder.setLights(Color.RED,3000,3000);

        if (playSound) {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(alarmSound);
        }

        Intent mainActivityIntent = new Intent(activity, MainActivity.class);
        mainActivityIntent.putExtra("isOpenByNotification", 1);
        mainActivityIntent.setAction("com.lorvimex.androidplugin.MainActivity");
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingMainActivity = PendingIntent.getActivity(activity, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT); // set pendingIntent
        mBuilder.setContentIntent(pendingMainActivity);

        notification = mBuilder.build();
        return notification;

    }



}
