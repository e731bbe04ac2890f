/*
 * Wires speech recognition to text-to-speech: both controller fragments are attached to the
 * activity, and this object registers itself as the recognition listener. When Results arrives,
 * the first comma-separated field is spoken back if the TTS controller reports it is ready. The
 * other callbacks do nothing. Both listening methods pass the same 5, and startListeningNoBeep
 * adds a further flag.
 */
package com.lorvimex.androidplugin.test;

import android.app.Activity;
import android.app.FragmentManager;

import com.lorvimex.androidplugin.speech.ISpeech;
import com.lorvimex.androidplugin.speech.SpeechController;
import com.lorvimex.androidplugin.tts.TextToSpeechController;

public class SpeechRecognitionTest implements ISpeech {
	
	private SpeechController speechController;
	private Activity activity;
	
	public SpeechRecognitionTest(Activity _activity) {
		this.activity = _activity;
		
		FragmentManager fragmentManager = this.activity.getFragmentManager();
		//Setup TTS
		textToSpeechController = new TextToSpeechController();
        fragmentManager.beginTransaction().add(textToSpeechController, "textToSpeechController").commit();
		//Setup Speech Recognition
		
		this.speechController = new SpeechController();
		fragmentManager.beginTransaction().add(speechController, "speechController").commit();
		// Attach both now, so that the listener below is set on an attached fragment.
		fragmentManager.executePendingTransactions();
		this.speechController.setSpeechEventListener(this);
	}
	
	public void startListeningNoBeep() {
		//make beep off
		speechController.startListeningNoBeep(5, true, true);
	}
	
	public void startListening() {
		speechController.startListening(5, true);
	}
	/**
	 * Assigned in the constructor, so it is non-null before any method below runs.
	 */
	private TextToSpeechController textToSpeechController;
	public void getAvailableLocale() {
		// The TTS controller's own check guards this call, in the same way it guards speaking in
		// Results.
		if (this.textToSpeechController.checkTTSActivity()){
			this.textToSpeechController.getAvailableLocale();
		}
	}
	public void setVolume() {
		this.textToSpeechController.increaseMusicVolumeByValue(50);
	}
	
	@Override
	public void BeginningOfSpeech(String params) {
		
	}

	@Override
	public void EndOfSpeech(String params) {
	}

	@Override
	public void Error(int msg) {
	}

	@Override
	public void PartialResults(String line) {

	}

	@Override
	public void ReadyForSpeech(String params) {
		
	}

	@Override
	public void ShowExtraSupportedLanguage(String params) {
		
	}
	
	@Override
	public void Results(String matchIndexScore) {
		// The text is split only after checkTTSActivity passes, so nothing is spoken while TTS is
		// unavailable.
		if(this.textToSpeechController != null) {
			if (this.textToSpeechController.checkTTSActivity()){
				//speak what has been recognized
				String[] params = matchIndexScore.split(",");

				// split keeps the whole string when there is no comma. For example, "hello,0,0.9"
				// speaks "hello", and "hello" also speaks "hello".
				this.textToSpeechController.speak(params[0], "textToSpeechTest");
			}
		}
	}

}
