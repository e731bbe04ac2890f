/*
 * A broadcast receiver handles a fired alarm. It posts the notification carried in the intent,
 * then starts AlarmService with the alarm's sound and vibrate flags.
 */
package com.lorvimex.androidplugin.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class AlarmReceiver extends WakefulBroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification = (Notification) intent.getParcelableExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION);
        int requestCode = intent.getIntExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION_ID, 0);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A missing ID extra reads as 0, so a notification is posted only when both extras are
        // present and the manager exists.
        if (notificationManager != null && notification != null && requestCode != 0)
        {
            notificationManager.notify(requestCode, notification);
        }


        // The alarm's sound and vibration flags travel on to AlarmService.
        Intent serviceIntent = new Intent(context, AlarmService.class);
        // A missing flag becomes 0, which AlarmService treats as off.
        serviceIntent.putExtra(AlarmConstants.ACTION.ALARM_HAS_SOUND, intent.getIntExtra(AlarmConstants.ACTION.ALARM_HAS_SOUND, 0));
        serviceIntent.putExtra(AlarmConstants.ACTION.ALARM_HAS_VIBRATE, intent.getIntExtra(AlarmConstants.ACTION.ALARM_HAS_VIBRATE, 0));
        // The service is started whether or not a notification was posted.
        context.startService(serviceIntent);

    }

}
