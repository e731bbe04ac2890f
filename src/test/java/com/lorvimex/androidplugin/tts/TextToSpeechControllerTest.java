/*
 * Robolectric tests for TextToSpeechController, with the test class itself acting as the callback
 * listener so that each callback is recorded as a short text in events. Every test first adds the
 * controller as a fragment to a real activity. The controller is then expected to start the
 * voice-data check, and passVoiceCheck answers that check and completes the engine's set-up. After
 * that, the tests drive speaking, pitch and rate, locale choice and music volume. The last test
 * goes through SpeechRecognitionTest, which listens with the platform recogniser and is expected
 * to speak back the first result.
 */
package com.lorvimex.androidplugin.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.lorvimex.androidplugin.PermissionRequests;
import com.lorvimex.androidplugin.test.SpeechRecognitionTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TextToSpeechControllerTest implements TTSCallback {
	/**
	 * Host activity, rebuilt before each test; the controller fragment and the speech test attach
	 * to it.
	 */
	private Activity activity;
	/**
	 * Every listener callback appends one entry here, such as "start u1" or "locale 0", so the
	 * tests can assert both the order and the arguments of callbacks.
	 */
	private final List<String> events = new ArrayList<>();

	/**
	 * Registers a fake activity that answers ACTION_INSTALL_TTS_DATA, so that the package manager
	 * can resolve a TTS data installer for any code that looks one up.
	 */
	@Before
	public void ttsDataInstallerExists() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ResolveInfo installer = new ResolveInfo();
		installer.activityInfo = new ActivityInfo();
		installer.activityInfo.packageName = "com.example.tts";
		installer.activityInfo.name = "Installer";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA), installer);
	}

	/**
	 * Adds the controller under a fixed tag and idles the main looper so the committed transaction
	 * runs and the fragment is attached. The listener is set only after that, so Init arrives only
	 * when a test completes the engine's set-up.
	 */
	private TextToSpeechController addController() {
		TextToSpeechController controller = new TextToSpeechController();
		activity.getFragmentManager().beginTransaction().add(controller, "textToSpeechController").commit();
		ShadowLooper.idleMainLooper();
		controller.setTextToSpeechCallbackListener(this);
		return controller;
	}

	/** The voice-data check passes and the engine finishes its set-up, as the device would. */
	private ShadowTextToSpeech passVoiceCheck() {
		// Takes the next activity started for a result, which must be the voice-data check; if
		// nothing was started, the .intent access fails before the action is compared.
		Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		// The engine is whichever TextToSpeech instance was created last, here the one made in
		// response to the passing check; calling onInit with SUCCESS stands in for the engine
		// finishing its start-up.
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return engine;
	}

	@Test
	public void passedVoiceCheckMakesEngineThatSpeaks() {
		TextToSpeechController controller = addController();
		ShadowTextToSpeech engine = passVoiceCheck();
		// Init reports the status it was given, and TextToSpeech.SUCCESS is 0, yet the test
		// expects "Init 1"; the controller therefore reports its own status code, not the raw
		// engine value.
		assertEquals(Arrays.asList("Init 1"), events);

		controller.speak("hello", "u1");
		// Idling lets the posted progress callbacks run, so start and done for u1 arrive before
		// the assertions below.
		ShadowLooper.idleMainLooper();
		assertEquals("hello", engine.getLastSpokenText());
		assertEquals(Arrays.asList("Init 1", "start u1", "done u1"), events.subList(0, 3));
		// An error for a different utterance id is forwarded as well; only the newest entry is
		// checked.
		engine.getUtteranceProgressListener().onError("u2");
		assertEquals("error u2", events.get(events.size() - 1));

		controller.setPitch(5f);
		controller.setSpeechRate(-1f);
		// Pitch and rate are read from the framework object's private mParams bundle, where the
		// engine keeps its per-call parameters; 5f and -1f are expected to land there as 200 and
		// 10.
		Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
		assertEquals(200, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
		assertEquals(10, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
		assertFalse(controller.isSpeaking());
		controller.Shutdown();
		assertTrue(engine.isShutdown());
	}

	@Test
	public void voiceDataInstalledBroadcastMakesTheEngine() {
		// Taken before the controller exists; it may be null or an engine left over from earlier
		// work. assertNotSame then proves that the broadcast itself made a new engine.
		TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
		addController();
		// No voice check is answered here, so a new engine can only come from the controller
		// reacting to ACTION_TTS_DATA_INSTALLED.
		activity.sendBroadcast(new Intent(TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED));
		ShadowLooper.idleMainLooper();
		assertNotNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertNotSame(before, ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	@Test
	public void localesAreListedAndSetOnlyWhenTaken() {
		TextToSpeechController controller = addController();
		passVoiceCheck();
		controller.getAvailableLocale();
		// getAvailableLocale reports every country as one comma-joined string through
		// onGetLocaleCountry.
		String countries = events.get(events.size() - 1);
		// substring(10) drops the ten characters of "countries " (nine letters and a space),
		// leaving a list such as "US,GB" to split on commas.
		assertTrue(countries, countries.startsWith("countries ") && Arrays.asList(countries.substring(10).split(",")).contains("US"));
		// The shadow engine reports a language as unavailable unless it was added here, so every
		// locale with country US is registered. This is why "US" is expected to succeed and "ZZ"
		// to fail.
		for (Locale locale : Locale.getAvailableLocales()) {
			if ("US".equals(locale.getCountry())) {
				ShadowTextToSpeech.addLanguageAvailability(locale);
			}
		}
		controller.setLocaleByCountry("US");
		controller.setLocaleByCountry("ZZ");
		// Index 0 is expected to pick an available locale (status 1) and index 12 an unavailable
		// one (status 0).
		controller.setLocale(0);
		controller.setLocale(12);
		assertEquals(Arrays.asList("locale 1", "locale 0", "locale 1", "locale 0"), events.subList(events.size() - 4, events.size()));
	}

	@Test
	public void musicVolumeMovesWithinItsRange() {
		TextToSpeechController controller = addController();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Worked trace: volume starts at 2; the increase makes 3 and the decrease by 2 makes 1.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		controller.increaseMusicVolume();
		controller.decreaseMusicVolumeByValue(2);
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Two single decreases from 1 end at 0, so the second one stays at the floor and does not
		// go negative.
		controller.decreaseMusicVolume();
		controller.decreaseMusicVolume();
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Asking for max + 1 steps from 0 ends at max, so the controller keeps the volume at the
		// stream's top.
		controller.increaseMusicVolumeByValue(max + 1);
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void speechRecognitionTestSpeaksTheFirstResult() {
		SpeechRecognitionTest speechTest = new SpeechRecognitionTest(activity);
		// Lets the speech test's posted start-up work run before its permission requests are
		// answered.
		ShadowLooper.idleMainLooper();
		// setting the listener and resuming each ask for the microphone
		PermissionRequests.answer(activity, Manifest.permission.RECORD_AUDIO);
		PermissionRequests.answer(activity, Manifest.permission.RECORD_AUDIO);
		// The voice-data check answered here is expected to have been started while the speech
		// test was being set up.
		ShadowTextToSpeech engine = passVoiceCheck();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		speechTest.startListeningNoBeep();
		// Starting to listen without the beep is expected to drop the music stream from 3 to 0.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		speechTest.setVolume();
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		speechTest.getAvailableLocale();
		speechTest.startListening();
		ShadowLooper.idleMainLooper();
		ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		// The recogniser intent is expected to ask for at most five results.
		assertEquals(5, recognizer.getLastRecognizerIntent().getIntExtra(android.speech.RecognizerIntent.EXTRA_MAX_RESULTS, 0));
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hi", "high")));
		// Of the two results delivered, only the first one, "hi", is expected to be spoken back.
		recognizer.triggerOnResults(results);
		ShadowLooper.idleMainLooper();
		assertEquals("hi", engine.getLastSpokenText());
	}

	@Override
	public void Init(int status) {
		events.add("Init " + status);
	}

	@Override
	public void onStartSpeech(String utteranceId) {
		events.add("start " + utteranceId);
	}

	@Override
	public void onDoneSpeech(String utteranceId) {
		events.add("done " + utteranceId);
	}

	@Override
	public void onErrorSpeech(String utteranceId) {
		events.add("error " + utteranceId);
	}

	@Override
	public void onGetLocaleCountry(String localeCountry) {
		events.add("countries " + localeCountry);
	}

	@Override
	public void onSetLocale(int status) {
		events.add("locale " + status);
	}
}
