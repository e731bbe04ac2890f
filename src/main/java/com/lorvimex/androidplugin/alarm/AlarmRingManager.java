/*
 * A process-wide singleton plays the device's default alarm sound, falling back to the
 * notification sound. Before playing, it raises the ring stream to full volume when that stream is
 * below half. The ringtone object is kept so that stop can silence it later.
 */
package com.lorvimex.androidplugin.alarm;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class AlarmRingManager {

    private Ringtone ringtone;
    private static AlarmRingManager instance;
    private AudioManager audioManager;

    public static AlarmRingManager getInstance(){

        if(instance == null){
            instance = new AlarmRingManager();
        }

        return instance;
    }


    public void play(Context context){
        if(audioManager == null){
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

        // The cast happens before the division so it isn't integer division: at 3 of 7 the ratio
        // is 0.43, which raises the volume to 7, while 4 of 7 gives 0.57 and stays unchanged.
        float volumnRatio = (float) currentVolume/maxVolume;
        if(volumnRatio<0.5) {
            audioManager.setStreamVolume(AudioManager.STREAM_RING, maxVolume,
                    AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);
        }

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if(notification==null)
        {
            notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        // Created once and reused, so a later context or a changed default sound is not picked up.
        if(ringtone == null){
            ringtone = RingtoneManager.getRingtone(context, notification);
        }
        ringtone.play();
    }


    /**
     * Does nothing when play has never run.
     */
    public void stop(){
        if(ringtone!=null)
            ringtone.stop();

    }



}
