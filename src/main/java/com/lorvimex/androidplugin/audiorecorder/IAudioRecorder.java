/*
 * Operations for recording from the microphone, preparing and playing back the recording, stopping
 * playback, setting volume and releasing audio resources.
 */
package com.lorvimex.androidplugin.audiorecorder;

public interface IAudioRecorder {
	
	public void startAudioRecord(String name, String folderName, boolean append);
	
	public void stopAudioRecord();

	public void loadSoundPool();
	
	public void playAudioRecord(float pitch);

	public void stopAudioRecordPlay();
	
	public void stopAudioRecordPlay(float pitch);
	
	public void releaseAudio();
	
	public void playAudioRecord();
	
	public void setVolume(float volume);

}
