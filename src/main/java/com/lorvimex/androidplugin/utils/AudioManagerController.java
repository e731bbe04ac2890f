/*
 * Wraps the system AudioManager for STREAM_MUSIC. The maximum is read once at construction, and
 * every change, absolute or relative, goes through setMusicStreamVolume, which clamps it.
 */
package com.lorvimex.androidplugin.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

/**
 * Reads and moves the music stream's volume, kept within 0..musicMaxVol.
 */
public class AudioManagerController {
	public int musicMaxVol;
	private AudioManager audioManager;

	public AudioManagerController(Activity activity) {
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		musicMaxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	public int getCurrentMusicVolume() {
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public void setMusicStreamVolume(int volume) {
		// Clamps to 0..musicMaxVol: with a maximum of 15, 20 becomes 15 and -3 becomes 0. Flag 0
		// shows no volume UI.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(musicMaxVol, volume)), 0);
	}

	public void increaseMusicVolume() {
		increaseMusicVolumeByValue(1);
	}

	public void decreaseMusicVolume() {
		decreaseMusicVolumeByValue(1);
	}

	public void increaseMusicVolumeByValue(int value) {
		// The step is added to the current volume first, so the clamp applies to the sum; for
		// example, current 14 plus 5 with a maximum of 15 sets 15.
		setMusicStreamVolume(getCurrentMusicVolume() + value);
	}

	public void decreaseMusicVolumeByValue(int value) {
		setMusicStreamVolume(getCurrentMusicVolume() - value);
	}
}
