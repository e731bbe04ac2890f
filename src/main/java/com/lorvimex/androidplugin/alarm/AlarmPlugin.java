/*
 * A static bridge lets a Unity script schedule, cancel and sound alarms. Each method posts a
 * runnable onto the current Unity activity's UI thread, and that runnable forwards the call to one
 * shared AlarmController. The scheduling and playAlarm calls also pass along the sound and vibrate
 * flags held here. Runnables posted from one thread run in the order they were posted, so a caller
 * must construct the class, then call init, and only then use the other methods; otherwise
 * activity or alarmController is still null when it is used.
 */
package com.lorvimex.androidplugin.alarm;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class AlarmPlugin {

    /**
     * Starts true, so every call shows a toast until SetDebug(0) has run.
     */
    private static boolean isDebug = true;
    /**
     * Assigned only inside init's runnable; every forwarding method dereferences it.
     */
    private static AlarmController alarmController;
    /**
     * Both flags are read inside each runnable when it runs on the UI thread, so
     * enableVibrate(false) followed by setAlarm(...) from the same thread schedules the alarm
     * without vibration.
     */
    private static boolean hasVibrate = true;
    private static boolean hasSound = true;
    /**
     * Static, yet set only by the constructor; every static method calls activity.runOnUiThread,
     * so an instance must be created first.
     */
    private static Activity activity;


    /**
     * Each construction overwrites the shared activity with whatever UnityPlayer.currentActivity
     * is at that moment.
     */
    public AlarmPlugin()
    {
        activity = UnityPlayer.currentActivity;
    }

    /**
     * Any nonzero value enables debugging: SetDebug(2) sets isDebug and toasts "enable debug 2".
     * SetDebug(0) disables it silently.
     */
    public static void SetDebug(int val)
    {
        // The flag is written on the UI thread, where every other runnable reads it, so its change
        // is ordered with the calls around it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(val==0)
                {
                    isDebug = false;
                }
                else
                {
                    isDebug = true;
                    Toast.makeText(activity,
                            "[AlarmPlugin] enable debug "+val,
                            Toast.LENGTH_SHORT).show();
                }

            }
        });


    }

    /**
     * With debugging on, the toast shows the value just stored.
     */
    public static void enableSound(boolean val)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hasSound  = val;
                if(isDebug)
                    Toast.makeText(activity,
                            "[AlarmPlugin] set sound "+hasSound,
                            Toast.LENGTH_SHORT).show();
            }
        });
    }
    public static void enableVibrate(boolean val)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hasVibrate = val;
                if(isDebug)
                    Toast.makeText(activity,
                            "[AlarmPlugin] set vibrate "+hasVibrate,
                            Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * The controller is added as a fragment tagged "notificationController". Calling init again
     * adds another fragment and replaces the field with the new controller.
     */
    public static void init()
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The field is assigned before the transaction is committed, so runnables queued
                // after this one find a controller.
                alarmController = new AlarmController();
                activity.getFragmentManager().beginTransaction().add(alarmController, "notificationController").commit();
                if(isDebug)
                    Toast.makeText(activity,
                            "[AlarmPlugin] init",
                            Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The listener is handed straight to the controller; IAlarmCallback reports a JSON string on
     * success or a bare failure.
     */
    public static void setAlarmCallbackListener(final IAlarmCallback iAlarmCallback)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alarmController.setAlarmCallBackListener(iAlarmCallback);
                if(isDebug)
                    Toast.makeText(activity,
                            "[AlarmPlugin] setAlarmCallbackListener",
                            Toast.LENGTH_SHORT).show();
            }
        });


    }

    public static void loadAlarms()
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alarmController.loadAlarms();
                if(isDebug)
                    Toast.makeText(activity,
                            "[AlarmPlugin] loadAlarms",
                            Toast.LENGTH_SHORT).show();
            }
        });


    }


    /**
     * The time arrives as hour, minute, sec and amOrPm, and requestCode is the key that
     * cancelAlarm takes to cancel it.
     */
    public static void setAlarm(final int  requestCode,final int hour,final int minute,final int sec,
                                 final int amOrPm,final String alarmTitle,final String alarmMessage,final String  alarmTickerMessage )
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The current flags are appended as the last two arguments, after the caller's
                // values.
                alarmController.setAlarm( requestCode, hour,minute, sec,
                        amOrPm,alarmTitle, alarmMessage,alarmTickerMessage,hasVibrate,hasSound);

                if(isDebug)
                    Toast.makeText(activity,
                            "[AlarmPlugin] setAlarm ",
                            Toast.LENGTH_SHORT).show();
            }
        });


    }
    /**
     * Unlike the other scheduling calls, the debug toast here spells out every argument.
     */
    public static void setExactAlarm(final int  requestCode,final int hour,final int minute,final int sec,final int amOrPm,
                                      final String alarmTitle,final String alarmMessage,final String  alarmTickerMessage )
    {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alarmController.setExactAlarm( requestCode, hour,minute, sec,   amOrPm,
                        alarmTitle, alarmMessage,alarmTickerMessage,hasVibrate,hasSound);

                if(isDebug)
                    Toast.makeText(activity,
                            "[AlarmPlugin] setExactAlarm "+"requestCode "+requestCode+" hour "+hour+" minute "+minute+" sec "+sec+"  amOrPm "+amOrPm
                            +" alarmTitle  "+alarmTitle+ " alarmMessage "+alarmMessage+" alarmTickerMessage " +alarmTickerMessage,
                            Toast.LENGTH_SHORT).show();
            }
        });


    }
    /**
     * The delay is a long passed through untouched; the controller decides its unit and meaning.
     */
    public static void setRepeatingAlarm(final int  requestCode,final int hour,final int minute,final int sec,
                                           final int amOrPm,final long delay,final String alarmTitle,final String alarmMessage,final String  alarmTickerMessage )
    {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alarmController.setRepeatingAlarm(  requestCode, hour, minute, sec,
                        amOrPm, delay, alarmTitle, alarmMessage, alarmTickerMessage,hasVibrate,hasSound);

                if(isDebug)
                    Toast.makeText(activity,
                            "[AlarmPlugin] setRepeatingAlarm ",
                            Toast.LENGTH_SHORT).show();
            }
        });


    }

    public static void  setInExactRepeatingAlarm(final int  requestCode,final int hour,final int minute,final int sec,
                                                  final int amOrPm,final long delay,final String alarmTitle,final String alarmMessage,final String  alarmTickerMessage )
    {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alarmController.setInExactRepeatingAlarm(  requestCode, hour, minute, sec,
                        amOrPm, delay, alarmTitle, alarmMessage, alarmTickerMessage,hasVibrate,hasSound);

                if(isDebug)
                    Toast.makeText(activity,
                            "[AlarmPlugin] setInExactRepeatingAlarm ",
                            Toast.LENGTH_SHORT).show();
            }
        });


    }

    /**
     * This per-day variant is the only repeating call without a delay argument.
     */
    public static void  setInExactPerDayRepeatingAlarm(final int  requestCode,final int hour,final int minute,final int sec,
                                                final int amOrPm,final String alarmTitle,final String alarmMessage,final String  alarmTickerMessage )
    {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alarmController.setInExactPerDayRepeatingAlarm(  requestCode, hour, minute, sec,
                        amOrPm, alarmTitle, alarmMessage, alarmTickerMessage,hasVibrate,hasSound);

                if(isDebug)
                    Toast.makeText(activity,
                            "[AlarmPlugin] setInExactPerDayRepeatingAlarm ",
                            Toast.LENGTH_SHORT).show();
            }
        });


    }

    public static void setInExactRepeatingAlarmElapseRealTimeWakeUp(final int  requestCode,final int hour,final int minute,final int sec,
                                                  final int amOrPm,final long delay,final String alarmTitle,final String alarmMessage,final String  alarmTickerMessage )
    {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alarmController.setInExactRepeatingAlarmElapseRealTimeWakeUp(  requestCode, hour, minute, sec,
                        amOrPm, delay, alarmTitle, alarmMessage, alarmTickerMessage,hasVibrate,hasSound);

                if(isDebug)
                    Toast.makeText(activity,
                            "[AlarmPlugin] setInExactRepeatingAlarmElapseRealTimeWakeUp ",
                            Toast.LENGTH_SHORT).show();
            }
        });


    }


    /**
     * Takes the same requestCode that was given when the alarm was scheduled.
     */
    public static void cancelAlarm(final int  requestCode )
    {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alarmController.cancelAlarm( requestCode );
                if(isDebug)
                    Toast.makeText(activity,
                            "[AlarmPlugin] cancelAlarm ",
                            Toast.LENGTH_SHORT).show();
            }
        });


    }

    /**
     * Takes no request code; the whole effect is left to the controller.
     */
    public static void stopAlarm()
    {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alarmController.stopAlarm();
                if(isDebug)
                    Toast.makeText(activity,
                            "[AlarmPlugin] stopAlarm ",
                            Toast.LENGTH_SHORT).show();
            }
        });


    }

    public static void removeAllSaveAlarm()
    {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alarmController.removeAllSaveAlarm();
                if(isDebug)
                    Toast.makeText(activity,
                            "[AlarmPlugin] removeAllSaveAlarm ",
                            Toast.LENGTH_SHORT).show();
            }
        });


    }

    /**
     * The only call that passes the flags without scheduling anything.
     */
    public static void playAlarm()
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alarmController.playAlarm(hasVibrate,hasSound);
                if(isDebug)
                    Toast.makeText(activity,
                            "[AlarmPlugin] playAlarm ",
                            Toast.LENGTH_SHORT).show();
            }
        });
    }





}
