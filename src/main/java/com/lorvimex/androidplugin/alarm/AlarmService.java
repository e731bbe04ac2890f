/*
 * A started service rings and vibrates for a fired alarm, as directed by the integer flags in its
 * intent. Vibration repeats and the ringtone plays until the service is destroyed, when onDestroy
 * stops both.
 */
package com.lorvimex.androidplugin.alarm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

public class AlarmService extends Service {
    private Vibrator vibrator;
    private int hasVibrate;
    private int hasSound;


    public AlarmService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The flags are re-read on every start; only the value 1 turns a feature on.
        hasSound = intent.getIntExtra(AlarmConstants.ACTION.ALARM_HAS_SOUND,0);
        hasVibrate = intent.getIntExtra(AlarmConstants.ACTION.ALARM_HAS_VIBRATE,0);
        Log.d("service: ","[AlarmPlugin] hasSound "+hasSound+" hasVibrate "+hasVibrate);
        if (hasVibrate ==1) {
            if(vibrator == null){
                vibrator = (Vibrator)getApplicationContext().getSystemService(Service.VIBRATOR_SERVICE);
            }
            // The first value is the delay before vibrating; then on and off times in milliseconds
            // alternate: 500 on, 500 off, 600 on, and so on. Repeat index 0 loops the whole
            // pattern until cancel.
            long[] mVibratePattern = {0L, 500L, 500L, 600L, 400L, 200L, 400L, 200L};
            vibrator.vibrate(mVibratePattern, 0);
        }
        if(hasSound == 1)
        {
            AlarmRingManager.getInstance().play(this);
        }
        // If the process is killed, the service is not recreated, so a killed alarm stays silent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Any start that vibrated or rang is stopped, even if a later start turned both off;
        // stopping a ringtone that never played does nothing.
        if (vibrator != null)
        {
            vibrator.cancel();
        }
        AlarmRingManager.getInstance().stop();

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
