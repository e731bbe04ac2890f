package com.lorvimex.androidplugin.audiorecorder;

import android.annotation.TargetApi;
import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Records AAC audio in a 3GPP file with MediaRecorder and plays it back through a SoundPool. The
 * flags isRecording, plays and loaded block repeated starts and stops.
 */
public class MicRecorder {
	
	private MediaRecorder myRecorder = null;
    private String outputFile = null;
	private boolean isRecording = false;
	
	private Activity activity ;
	
	private SoundPool soundPool = null;
	private int soundID;
	private int streamID;
	private boolean plays = false, loaded = false;
	private float volume;
	
	public MicRecorder(Activity activity){
		this.activity = activity;
		volume  = 1;
	}
	
	public void loadSoundPool(){
		// Cleared before loading so playAudioRecord waits for the load-complete callback of this
		// new pool.
		loaded = false;
		// The earlier pool is released before a fresh one replaces it.
		if(soundPool != null)
			soundPool.release();
		createOldSoundPool();
		
		// outputFile must already be set by initAudioRecorder.
		soundID = soundPool.load(outputFile, 1);
	}
	
	@SuppressWarnings("deprecation")
	protected void createOldSoundPool(){
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				loaded = true;
			}
		});
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void createNewSoundPool(){
		AudioAttributes attributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
				.build();
		soundPool = new SoundPool.Builder()
				.setAudioAttributes(attributes)
				.build();
	}
    
    public void initAudioRecorder(String dir, String filename, boolean usePersistentPath){
    	if(!usePersistentPath){
    		// Relative dir is placed under external storage and created if missing; with a
    		// persistent path, dir is used as given and must already exist.
    		String externalDir 	= Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dir;
    		File dirFolder 	= new File(externalDir);
    		if(!dirFolder.exists())
    			dirFolder.mkdirs();
    		outputFile = externalDir + "/" + filename + ".3gpp";
    	}
    	else outputFile = dir + "/" + filename + ".3gpp";
    	
    }
    
    public void startAudioRecord(){
    	
    	if(!isRecording){
    		myRecorder = new MediaRecorder();
    		try{
    			myRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    			myRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
    			myRecorder.setOutputFile(outputFile);
    			myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
	            try {
					myRecorder.prepare();
					myRecorder.start();
					// Set only after start() succeeds, so a failed prepare leaves the recorder
					// able to retry.
					isRecording = true;
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	        catch(RuntimeException e){e.printStackTrace();}
    	}
    }
    
    public void stopAudioRecord(){
    	if(isRecording){
	        // Stops and frees the recorder; a stop that throws, as right after the start, still
	        // frees it for the next start.
	        releaseRecorder();
    	}
    }
    /**
     * Like stopAudioRecord but ignores isRecording; stopping a recorder that never started throws,
     * which is caught here, and the recorder is released either way.
     */
    private void releaseRecorder(){
    	 try{
             if (myRecorder != null){
                 myRecorder.stop();
             }
         }
         catch(IllegalStateException e){e.printStackTrace();}
         catch(RuntimeException e){e.printStackTrace();}
    	 if (myRecorder != null){
    		 myRecorder.release();
    		 myRecorder = null;
    	 }
    	 isRecording = false;
    }
    
    public void releaseAudio(){
    	releaseRecorder();
    	stopAudioRecordPlay();
    	if(soundPool != null){
    		soundPool.release();
    		soundPool = null;
    		loaded = false;
    	}
    }
	
    
    public void playAudioRecord(float pitch){
    	if(loaded && !plays){
    		float rate = pitch;
    		// Pitch is used as the SoundPool rate, which only goes up to 2.0; values from 2.0 up
    		// are limited to 1.9.
    		if(pitch >= 2.0f){
    			rate = 1.9f;
    		}
	    	if(soundPool != null)
	    		streamID = soundPool.play(soundID, volume, volume, 1, 0, rate);
    		// Set even when there is no pool, so a later stop or pause resets it.
    		plays = true;
    	}
    }
    
    public void stopAudioRecordPlay(){
    	if(plays){
    		if(soundPool != null){
        		soundPool.stop(streamID);
        		// The file is loaded again after stopping; the next play waits until it is ready.
        		loaded = false;
        		soundID = soundPool.load(outputFile, 1);
        	}
    		plays = false;
    	}
    	
    }
    
    public void pauseAudioRecordPlay(){
    	
    	if(plays){
    		if(soundPool != null){
        		soundPool.pause(streamID);
        		// Pause also reloads and clears plays, so playback cannot resume from the pause
        		// point; the next play starts over once the reload is ready.
        		loaded = false;
        		soundID = soundPool.load(outputFile, 1);
        	}
    		plays = false;
    	}
    }
    
    
	
    public void setVolume(float volume){
    	this.volume = volume;
    }
}
