package com.lorvimex.androidplugin.tts;

/**
 * Text to speech events; Init and onSetLocale report 1 for success and 0 for failure.
 */
public interface TTSCallback {
	public void Init(int status);
	/**
	 * utteranceId tells which speak request the event belongs to.
	 */
	public void onStartSpeech(String utteranceId);
	public void onDoneSpeech(String utteranceId);
	public void onErrorSpeech(String utteranceId);
	public void onGetLocaleCountry(String localeCountry);
	public void onSetLocale(int status);
}
