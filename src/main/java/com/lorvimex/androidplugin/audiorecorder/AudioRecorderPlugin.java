/*
 * Static bridge that Unity code calls by name. The constructor takes Unity's current activity and
 * creates one shared MicRecorder, and it must run before any static method, since each one uses
 * activity. Each static method posts its work to the activity's UI thread, so calls take effect
 * later, in the order they were posted. isDebug decides whether a call also shows a short toast.
 */
package com.lorvimex.androidplugin.audiorecorder;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class AudioRecorderPlugin {
	
	/**
	 * Starts true, so toasts appear until SetDebug(0) runs.
	 */
	private static  boolean isDebug = true;
	private static Activity activity;
	
	/**
	 * Shared by every static method; each new construction replaces it.
	 */
	private static MicRecorder micRecorder;
	
	public AudioRecorderPlugin(){
		activity = UnityPlayer.currentActivity;
		micRecorder = new MicRecorder(activity);
	}
	
	/**
	 * val 0 turns debug off, and any other value, such as 1 or -1, turns it on.
	 */
	public static void SetDebug(final int val){
		activity.runOnUiThread(new Runnable() {
            public void run() {
            	if(val==0)
            		isDebug =false;
            	else{
            		isDebug =true;
            		Toast.makeText(activity, "[AudioRecorderPlugin] enable debug " + val, Toast.LENGTH_SHORT).show();
            	}
            }
        });
		
	}
	
	/**
	 * With usePersistentPath false, outputPath names a folder under the external storage root,
	 * which MicRecorder creates if needed; either way the file gets a .3gpp suffix.
	 */
	public static void initAudioRecorder(final String outputPath, final String filename, final boolean usePersistentPath) {
		activity.runOnUiThread(new Runnable() {
            public void run() {
            	micRecorder.initAudioRecorder(outputPath, filename, usePersistentPath);
            	if(isDebug){
            		Toast.makeText(activity, "[AudioRecorderPlugin] initAudioRecorder" + " outputPath " + outputPath + " filename  " + filename + " usePersistentPath " + usePersistentPath, Toast.LENGTH_SHORT).show();
            		Toast.makeText(activity, "[AudioRecorderPlugin] initAudioRecorder", Toast.LENGTH_SHORT).show();
            	}
            }
        });
	}
	
	/**
	 * The value is stored and takes effect on the next play.
	 */
	public static void setVolume(final float volume) {
		activity.runOnUiThread(new Runnable() {
            public void run() {
            	if(isDebug)
            		Toast.makeText(activity, "[AudioRecorderPlugin] setVolume" + " volume " + volume, Toast.LENGTH_SHORT).show();
            	micRecorder.setVolume(volume);
            }
        });
	}
	
	/**
	 * The recording goes to the path set by an earlier initAudioRecorder call.
	 */
	public static void startAudioRecord() {
		activity.runOnUiThread(new Runnable() {
            public void run() {
            	micRecorder.startAudioRecord();
            	if(isDebug)
            		Toast.makeText(activity, "[AudioRecorderPlugin] start audio recordin", Toast.LENGTH_SHORT).show();
            }
        });
	
	}
	
	/**
	 * Loading finishes asynchronously, and a play request is ignored until it completes.
	 */
	public static void loadRecordedAudio() {
		activity.runOnUiThread(new Runnable() {
            public void run() {
            	micRecorder.loadSoundPool();
            	if(isDebug)
            		Toast.makeText(activity, "[AudioRecorderPlugin] loadRecordedAudio", Toast.LENGTH_SHORT).show();
            }
        });
		
	}
	
	public static void stopAudioRecord() {
		activity.runOnUiThread(new Runnable() {
            public void run() {
            	if(isDebug)
            		Toast.makeText(activity, "[AudioRecorderPlugin] stop audio recording", Toast.LENGTH_SHORT).show();
            	micRecorder.stopAudioRecord();
            }
        });
	}
	
	/**
	 * pitch becomes the playback rate; values of 2.0 or more are lowered to 1.9, so 2.5 plays at
	 * 1.9.
	 */
	public static void playAudioRecord(final float pitch) {
		activity.runOnUiThread(new Runnable() {
            public void run() {
            	if(isDebug)
            		Toast.makeText(activity, "[AudioRecorderPlugin] play audio record, pitch: " + pitch, Toast.LENGTH_SHORT).show();
            	
            	micRecorder.playAudioRecord(pitch);
            }
        });
	}
	
	public static void stopAudioRecordPlay() {
		activity.runOnUiThread(new Runnable() {
            public void run() {
            	if(isDebug)
            		Toast.makeText(activity, "[AudioRecorderPlugin] stop audio record play", Toast.LENGTH_SHORT).show();
            	micRecorder.stopAudioRecordPlay();
            }
        });
	
	}
	
	/**
	 * Pausing also reloads the file, so the next play starts again from the beginning.
	 */
	public static void pauseAudioRecordPlay() {
		activity.runOnUiThread(new Runnable() {
            public void run() {
            	if(isDebug)
            		Toast.makeText(activity, "[AudioRecorderPlugin] pause AudioRecord Play", Toast.LENGTH_SHORT).show();
            	micRecorder.pauseAudioRecordPlay();
            }
        });
	}
	
	/**
	 * Frees the recorder and the sound pool, so loadRecordedAudio must run again before anything
	 * can play.
	 */
	public static void releaseAudio() {
		activity.runOnUiThread(new Runnable() {
            public void run() {
            	micRecorder.releaseAudio();
            	if(isDebug)
            		Toast.makeText(activity, "[AudioRecorderPlugin] releaseAudio", Toast.LENGTH_SHORT).show();
            }
        });
	}
	
}
