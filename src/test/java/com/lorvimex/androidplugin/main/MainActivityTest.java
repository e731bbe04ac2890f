/*
 * Tests the plugin's demo activity, started through the full Robolectric lifecycle with microphone
 * and phone-state permissions already granted. It checks layout wiring (four buttons, each using
 * the activity as its click listener), the options menu, and nine controller fragments found by
 * tag. Button clicks schedule, stop and cancel a repeating test alarm whose request code is kept
 * in shared preferences. Speech recognition sends the requested result count, toasts the first
 * match, and is destroyed with the activity. The share calls open chooser intents wrapping
 * ACTION_SEND.
 */
package com.lorvimex.androidplugin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;

import com.lorvimex.androidplugin.R;
import com.lorvimex.androidplugin.alarm.AlarmService;
import com.lorvimex.androidplugin.utils.CalendarUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The controller is kept so a test can drive the activity on through pause, stop and destroy.
	 */
	private ActivityController<MainActivity> screen;
	private MainActivity activity;

	@Before
	public void start() {
		// granted on an earlier run, so the start asks for nothing
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_PHONE_STATE);
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		activity = screen.get();
		// Runs work that startup posted to the main thread, such as fragment transactions, before
		// any assertion.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void startShowsLayoutButtonsMenuAndControllers() {
		ViewGroup holder = activity.findViewById(R.id.uiHolder);
		// The uiHolder view is itself the content view, so its children are the top-level buttons.
		assertSame(holder, shadowOf(activity).getContentView());
		for (int i = 0; i < holder.getChildCount(); i++) {
			View child = holder.getChildAt(i);
			assertTrue(child instanceof Button);
			// Every child uses the activity itself as its click listener, so a single onClick in
			// the activity must tell the buttons apart by view.
			assertSame(activity, shadowOf(child).getOnClickListener());
		}
		// Checked after the loop because the loop alone would pass vacuously on an empty holder.
		assertEquals(4, holder.getChildCount());
		// The PopupMenu provides a real Menu to inflate into, with no action bar needed.
		Menu menu = new PopupMenu(activity, holder).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
		for (String tag : Arrays.asList("cameraController", "imageController", "textToSpeechController",
				"contactController", "customCameraController", "deviceInfoController", "internetChecker",
				"speechController", "notificationController")) {
			assertTrue(tag, activity.getFragmentManager().findFragmentByTag(tag).isAdded());
		}
	}

	@Test
	public void buttonsSetStopAndCancelTheTestAlarm() {
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Clicking this button schedules an RTC_WAKEUP alarm that repeats every 120000 ms (two
		// minutes). Its first trigger equals what CalendarUtil gives for 3:15:00 PM.
		activity.findViewById(R.id.notificationButton).performClick();
		ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(120000L, alarm.getIntervalMs());
		assertEquals(CalendarUtil.getCalendarAlarm(3, 15, 0, Calendar.PM).getTimeInMillis(), alarm.getTriggerAtMs());
		// The request code is stored as a string inside a string set under the "alarmRequestCode"
		// key.
		assertTrue(savedAlarmIds().contains("117"));

		activity.findViewById(R.id.showRateButton).performClick();
		// This click stops AlarmService, which the test detects as the next stopped service.
		assertEquals(new ComponentName(activity, AlarmService.class),
				shadowOf(activity.getApplication()).getNextStoppedService().getComponent());

		activity.findViewById(R.id.flashlightButton).performClick();
		// This click removes the scheduled alarm and also drops its code from the saved set.
		assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
		assertFalse(savedAlarmIds().contains("117"));
	}

	/**
	 * The lookup defaults to null, so the key must already exist. Both callers run after the first
	 * click has stored it.
	 */
	private Set<String> savedAlarmIds() {
		return activity.getSharedPreferences("alarmSharedPref", Context.MODE_PRIVATE)
				.getStringSet("alarmRequestCode", null);
	}

	@Test
	public void speechRecognitionListensAndToastsTheFirstResult() {
		activity.startSpeechRecognition(3);
		// Read by reflection using its field name, so renaming that field in the activity breaks
		// this test.
		SpeechRecognizer speechRecognizer = ReflectionHelpers.getField(activity, "speechRecognizer");
		ShadowSpeechRecognizer recognizer = shadowOf(speechRecognizer);
		// Idles so that any posted start-listening call has reached the recognizer before its last
		// intent is read.
		ShadowLooper.idleMainLooper();
		Intent intent = recognizer.getLastRecognizerIntent();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, intent.getAction());
		assertEquals(3, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello", "yellow")));
		recognizer.triggerOnResults(results);
		ShadowLooper.idleMainLooper();
		// Only the first candidate, "hello", is shown, with a fixed prefix. The second candidate
		// is ignored.
		assertEquals("[speech recognition got text]: hello", ShadowToast.getTextOfLatestToast());
		screen.pause().stop().destroy();
		// Destroying the activity must destroy the recognizer it created.
		assertTrue(recognizer.isDestroyed());
	}

	@Test
	public void shareUrlAndImageOpenChoosers() {
		// The arguments are subject, chooser title and shared text. The title lands on the
		// chooser, while the subject and text land on the wrapped ACTION_SEND intent.
		activity.shareURL("subject", "Share link", "http://example.org/");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share link", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://example.org/", send.getStringExtra(Intent.EXTRA_TEXT));

		activity.shareImage("img", "Share image", "/sdcard/DCIM/test/coin.png");
		send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", send.getType());
		assertEquals(Uri.fromFile(new File("/sdcard/DCIM/test/coin.png")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// Each share call starts exactly one activity, so no third intent is queued.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
