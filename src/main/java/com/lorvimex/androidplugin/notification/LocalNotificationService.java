/*
 * Service that only logs its lifecycle. Start requests return START_NOT_STICKY, so the system does
 * not recreate it after killing it. Bound clients receive a MyBinder whose getService hands back
 * this instance.
 */
package com.lorvimex.androidplugin.notification;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class LocalNotificationService extends Service{


    private final IBinder mBinder = new MyBinder();
    @Override
    public void onCreate(){
        super.onCreate();
        Log.i("LcalNotfcationService","OnCreate");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("LcalNotfcationService","onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LcalNotfcationService","onStartCommand");
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class MyBinder extends Binder {
        /**
         * Package-private, so only classes in this package can reach the service instance through
         * the binder.
         */
        LocalNotificationService getService() {
            return LocalNotificationService.this;
        }
    }


}
