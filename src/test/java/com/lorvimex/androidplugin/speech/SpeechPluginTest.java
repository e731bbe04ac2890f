/*
 * Tests a speech plugin that drives the platform SpeechRecognizer through a "speechController"
 * fragment and reports recognizer events to an ISpeech listener. Setup initialises the plugin,
 * registers the test as listener and answers the microphone request, keeping what was requested.
 * The listener records each event as a string in arrival order, so tests compare exact sequences.
 * Tests cover the extras each startListening variant adds to the recognizer intent, how setting
 * flags change the next intent and mute music during listening, stop and cancel leaving the
 * recognizer alive until destroy, language details arriving by ordered broadcast, and music volume
 * steps clamped to the stream's range.
 */
package com.lorvimex.androidplugin.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.lorvimex.androidplugin.PermissionRequests;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SpeechPluginTest implements ISpeech {
	private Activity activity;
	private AudioManager audio;
	private final ArrayList<String> events = new ArrayList<>();
	/**
	 * Holds the permissions the plugin asked for during init, as returned when the request is
	 * answered.
	 */
	private String[] requested;

	@Before
	public void unityInit() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		new SpeechPlugin();
		SpeechPlugin.SetDebug(0);
		SpeechPlugin.init();
		ShadowLooper.idleMainLooper();
		SpeechPlugin.setSpeechEventListener(this);
		// Answered in setup so that every test runs with the microphone granted.
		requested = PermissionRequests.answer(activity, Manifest.permission.RECORD_AUDIO);
	}

	@Test
	public void firstUseAsksForTheMicrophone() {
		assertTrue(Arrays.asList(requested).contains(Manifest.permission.RECORD_AUDIO));
		// Granting the permission shows this exact toast.
		assertEquals("Speech Recognizer Permission has been granted.", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Idles first so that recognizer calls the plugin posted have run. It then returns the newest
	 * recognizer's shadow, which picks up one created by a later start.
	 */
	private ShadowSpeechRecognizer recognizer() {
		ShadowLooper.idleMainLooper();
		return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
	}

	/**
	 * Packs the candidates under RESULTS_RECOGNITION, as a recognizer delivers them.
	 */
	private static Bundle results(String... candidates) {
		Bundle bundle = new Bundle();
		bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(candidates)));
		return bundle;
	}

	@Test
	public void listeningVariantsSendTheirExtrasAndEventsComeBack() {
		SpeechPlugin.startListening(2);
		Intent intent = recognizer().getLastRecognizerIntent();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, intent.getAction());
		assertEquals(2, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
		// The default passed here is true, so only an explicit false on the intent passes. Partial
		// results are off unless enabled.
		assertFalse(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true));

		recognizer().triggerOnReadyForSpeech(new Bundle());
		((SpeechController) activity.getFragmentManager().findFragmentByTag("speechController")).onBeginningOfSpeech();
		recognizer().triggerOnEndOfSpeech();
		recognizer().triggerOnResults(results("a", "b"));
		recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		ShadowLooper.idleMainLooper();
		// Ready, beginning and end events pass their parameter strings straight through. Results
		// arrive as candidates joined by commas.
		assertEquals(Arrays.asList("ReadyForSpeech", "BeginningOfSpeech", "EndOfSpeech", "Results a,b",
				"Error " + SpeechRecognizer.ERROR_NO_MATCH), events);

		SpeechPlugin.startListeningWithExtraSetting(3, 1000, 2000);
		intent = recognizer().getLastRecognizerIntent();
		// These extras are read by literal key strings, not by RecognizerIntent constants.
		assertEquals(1000, intent.getIntExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 0));
		assertEquals(2000, intent.getIntExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 0));
		SpeechPlugin.startListeningWithExtraLanguage(3, "fr-FR");
		assertEquals("fr-FR", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		SpeechPlugin.startListeningWithHackExtraLanguage(3, "ja-JP");
		// This variant puts the language into a string-array extra of additional languages, not
		// into EXTRA_LANGUAGE.
		assertArrayEquals(new String[] {"ja-JP"},
				recognizer().getLastRecognizerIntent().getStringArrayExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES"));
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		SpeechPlugin.startListeningNoBeep(4, true);
		assertEquals(4, recognizer().getLastRecognizerIntent().getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
		// With the no-beep flag set, starting to listen mutes the music stream from 5 to 0.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void settingsChangeTheNextIntentAndSupportIsChecked() {
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// These flags only take effect on the next startListening. There, beep off mutes music,
		// modal adds the "Say something!" prompt, and offline and partial add their boolean
		// extras.
		SpeechPlugin.enableBeep(false);
		SpeechPlugin.enableModal(true);
		SpeechPlugin.enableOffline(true);
		SpeechPlugin.enablePartialResult(true);
		SpeechPlugin.startListening(3);
		Intent intent = recognizer().getLastRecognizerIntent();
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("Say something!", intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
		assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false));
		assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
		recognizer().triggerOnPartialResults(results("a", "b"));
		ShadowLooper.idleMainLooper();
		// Only the partial event is recorded at this point, because final results have not been
		// triggered yet.
		assertEquals(Arrays.asList("PartialResults a,b"), events);
		recognizer().triggerOnResults(results("a"));
		// Final results bring music back to the volume of 5 it had before listening muted it.
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// This stays false until the package manager knows a service with an intent filter for the
		// RecognitionService interface.
		assertFalse(SpeechPlugin.checkSpeechRecognizer());
		ComponentName service = new ComponentName("com.example.recognizer", "com.example.recognizer.Service");
		shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
		assertTrue(SpeechPlugin.checkSpeechRecognizer());
	}

	@Test
	public void stopCancelAndDestroyReachTheRecognizer() {
		SpeechPlugin.startListening(1);
		ShadowSpeechRecognizer recognizer = recognizer();
		SpeechPlugin.stopListening();
		SpeechPlugin.cancel();
		SpeechPlugin.stopCancel();
		ShadowLooper.idleMainLooper();
		// Stop, cancel and stopCancel leave the recognizer alive. Only destroySpeechController
		// destroys it.
		assertFalse(recognizer.isDestroyed());
		SpeechPlugin.destroySpeechController();
		ShadowLooper.idleMainLooper();
		assertTrue(recognizer.isDestroyed());
	}

	@Test
	public void languageDetailsReachTheListener() {
		// This receiver answers the language-details broadcast by setting result extras. The
		// plugin lists those extras to the listener joined by ", ".
		activity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle details = new Bundle();
				details.putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, new ArrayList<>(Arrays.asList("en-US", "fr-FR")));
				setResultExtras(details);
			}
		}, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
		SpeechPlugin.checkLanguageDetails();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("ShowExtraSupportedLanguage en-US, fr-FR"), events);
	}

	@Test
	public void musicVolumeMovesWithinItsRange() {
		// The stream maximum is read from the audio service, so the clamping checks hold for
		// whatever range it reports.
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		SpeechPlugin.increaseMusicVolume();
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Raising by more than the range clamps at max rather than overshooting. Lowering by more
		// than the range clamps at 0.
		SpeechPlugin.increaseMusicVolumeByValue(max + 10);
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		SpeechPlugin.decreaseMusicVolume();
		assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		SpeechPlugin.decreaseMusicVolumeByValue(max + 10);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Override
	public void BeginningOfSpeech(String params) {
		events.add(params);
	}

	@Override
	public void EndOfSpeech(String params) {
		events.add(params);
	}

	@Override
	public void Error(int msg) {
		events.add("Error " + msg);
	}

	@Override
	public void PartialResults(String line) {
		events.add("PartialResults " + line);
	}

	@Override
	public void ReadyForSpeech(String params) {
		events.add(params);
	}

	@Override
	public void ShowExtraSupportedLanguage(String params) {
		events.add("ShowExtraSupportedLanguage " + params);
	}

	@Override
	public void Results(String matchIndexScore) {
		events.add("Results " + matchIndexScore);
	}
}
