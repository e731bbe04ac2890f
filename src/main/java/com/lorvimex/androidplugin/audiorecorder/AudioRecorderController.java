/*
 * Records raw 16-bit stereo PCM from the microphone at 44100 Hz into a fixed file on external
 * storage, then plays that file back through an AudioTrack. startAudioRecord sets the volatile
 * recording flag and starts a worker thread that runs record(). stopAudioRecord clears the flag,
 * which ends the worker's read loop; the worker then stops the AudioRecord and closes the file.
 * playAudioRecord reads the whole file into memory as shorts and streams them out.
 */
package com.lorvimex.androidplugin.audiorecorder;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AudioRecorderController implements IAudioRecorder{
	
	/**
	 * Volatile so that the worker thread sees the false written by stopAudioRecord on another
	 * thread.
	 */
	private volatile Boolean recording;
	/**
	 * Sample rate in Hz, used for both capture and playback so the two match.
	 */
	private Integer freqset = 44100;
	private Activity activity ;
	String outputPath = null;
	
	private float volume = 1.0f;
	
	public AudioRecorderController(Activity activity){
		this.activity = activity;
	}
	
	@Override
	public void setVolume(float volume) {
		this.volume = volume;
	}
	
	public void initAudioRecorder(String path, String filename, boolean usePersistentPath) {
		
	}

	@Override
	public void loadSoundPool() {
		
		
	}

	@Override
	public void startAudioRecord(String name, String folderName, boolean append) {
		// The flag is set before the worker starts, so a stopAudioRecord() that comes first still
		// ends the read loop.
		recording = true;
		new Thread(new Runnable() {
			public void run() {
				record();
			}
		}).start();
		
	}
	
	private void record(){
		// The file name is fixed, and FileOutputStream opens without append, so each recording
		// replaces the previous one.
		File file = new File(Environment.getExternalStorageDirectory(), "test.pcm");
		final String prompt = "startAudioRecord()" + '\n' + file.getAbsolutePath() + '\n' +freqset;
    	// record runs on the worker, so the toast is posted to the UI thread.
    	activity.runOnUiThread(new Runnable() {  
            public void run() {
            	Toast.makeText(activity, prompt, Toast.LENGTH_LONG).show();
            }
        });
		try {
			file.createNewFile();
			OutputStream os = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(os);
			DataOutputStream dos = new DataOutputStream(bos);
			int bufferSize = AudioRecord.getMinBufferSize(freqset, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
			short[] buffer = new short[bufferSize];
			AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, freqset,AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			audioRecord.startRecording();
			while (recording) {
					// read returns how many shorts it actually filled, and that count, not the
					// buffer length, bounds the write loop.
					int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
					// DataOutputStream writes each short as two big-endian bytes, so the file
					// holds bare interleaved samples with no header.
					for (int i = 0; i < bufferReadResult; i++) 
						dos.writeShort(buffer[i]);
			    }
				// Reached only after the flag goes false; closing flushes the buffered stream to
				// the file.
				audioRecord.stop();
				dos.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
	}
	
	public void stopAudioRecord() {
		// The worker may still finish the read already in progress and write that buffer before it
		// sees this.
		recording = false;
		activity.runOnUiThread(new Runnable() {  
            public void run() {
            	Toast.makeText(activity, "stopAudioRecord", Toast.LENGTH_LONG).show();
            }
        });
	}

	public void playAudioRecord() {
		
		File file = new File(Environment.getExternalStorageDirectory(), "test.pcm");
		// 16 bits / 8 bits = 2 bytes per sample.
		int shortSizeInBytes = Short.SIZE/Byte.SIZE;
		// A count of samples: a 88200-byte file gives 44100 shorts, one half second of stereo at
		// 44100 Hz.
		int sampleCount = (int)(file.length()/shortSizeInBytes);
		short[] audioData = new short[sampleCount];
		try {
			InputStream inputStream = new FileInputStream(file);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
			DataInputStream dataInputStream = new DataInputStream(bufferedInputStream);
			int i = 0;
			// Reads until the local file is exhausted, so i stops at sampleCount.
			while(dataInputStream.available()>0){
				audioData[i] = dataInputStream.readShort();
				i++;
			}
			dataInputStream.close();
			String prompt = "PlayAudioRecord()" + '\n' +
					file.getAbsolutePath() + '\n' +
					 freqset;
			Toast.makeText(activity, prompt, Toast.LENGTH_LONG).show();
			AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, freqset, AudioFormat.CHANNEL_IN_STEREO, 
					AudioFormat.ENCODING_PCM_16BIT, sampleCount, AudioTrack.MODE_STREAM);
			audioTrack.play();
			// In stream mode this write blocks the calling thread until every sample has been
			// handed to the track.
			audioTrack.write(audioData, 0, sampleCount);
			
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
	}

	@Override
	public void releaseAudio() {
		
	}

	@Override
	public void playAudioRecord(float pitch) {
		
	}

	@Override
	public void stopAudioRecordPlay() {
		
	}

	@Override
	public void stopAudioRecordPlay(float pitch) {
		
	}
	

}
