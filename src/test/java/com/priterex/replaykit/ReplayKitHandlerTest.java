/*
 * Robolectric tests for the ReplayKitHandler singleton, with the test class as its listener: each
 * listener callback is recorded in events as its name plus argument. Set-up resets the singleton,
 * binds a real ScreenRecordingService for the host, and registers an MPEG-4 surface encoder for
 * the handler to find. A recording starts through the screen-capture consent, which answerConsent
 * grants or refuses with a stub projection. record() then stops the recording and writes bytes to
 * the file, so the tests for preview, share, discard and gallery save have a real file to work on.
 * One test also covers a consent dialog that is left open across an activity recreation.
 */
package com.priterex.replaykit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.provider.MediaStore;

import com.lorvimex.androidplugin.FakeMediaProvider;
import com.priterex.replaykit.interfaces.IReplayKitListener;
import com.priterex.replaykit.internal.ScreenRecordingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReplayKitHandlerTest implements IReplayKitListener {
	/**
	 * Kept so a test can recreate the host as a rotation does.
	 */
	private ActivityController<Activity> host;
	private Activity activity;
	private ReplayKitHandler handler;
	/**
	 * Each listener callback appends one entry; tests mostly check the newest one or the last two.
	 */
	private final List<String> events = new ArrayList<>();

	@Before
	public void unityAndHost() {
		// Clearing the static INSTANCE makes getInstance build a new handler for each test, so no
		// recording, consent or path carries over from an earlier test.
		ReflectionHelpers.setStaticField(ReplayKitHandler.class, "INSTANCE", null);
		host = Robolectric.buildActivity(Activity.class).setup();
		activity = host.get();
		UnityPlayer.currentActivity = activity;
		// the host creates the recording service when it is bound
		ScreenRecordingService service = Robolectric.buildService(ScreenRecordingService.class).create().get();
		// bindService calls for ScreenRecordingService are answered with the binder of the service
		// created above.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(activity, ScreenRecordingService.class), service.onBind(new Intent()));
		// the device's MPEG-4 video encoder
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("video.mpeg4.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
						.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
						.setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_MPEG4, 1280, 720)).build())
				.build());
		handler = ReplayKitHandler.getInstance();
		handler.setListener(this);
	}

	/** The screen-capture consent dialog's answer; a granted one carries the projection. */
	private void answerConsent(int resultCode) {
		// The first idle lets the handler's posted start request launch the consent activity; the
		// second idle delivers the answer.
		ShadowLooper.idleMainLooper();
		IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
		Bundle extras = new Bundle();
		// The projection binder is put in the result whatever the result code is; a refusal must
		// be told apart by the code alone.
		extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Projection());
		shadowOf(activity).receiveResult(consent.intent, resultCode, new Intent().putExtras(extras));
		ShadowLooper.idleMainLooper();
	}

	private String record() throws IOException {
		// Records without the microphone; after consent, onRecordingStarted must have been
		// reported and isRecording must be true.
		handler.startRecording(false, 2, 0.5f);
		answerConsent(Activity.RESULT_OK);
		assertTrue(events.toString(), events.contains("onRecordingStarted"));
		assertTrue(handler.isRecording());
		handler.stopRecording();
		// The path must be available right after stopRecording, because the bytes are written to
		// it afterwards.
		String path = handler.getRecordingPath();
		// what the encoder wrote
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
		}
		return path;
	}

	@Test
	public void initialiseReachesUnityAndSettingsAreTaken() {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// UnityReplayKitListener's messages reach the Unity player, whose calls show up on
		// standard output here, so System.out is captured to check them.
		System.setOut(new PrintStream(printed, true));
		try {
			handler.setListener(new UnityReplayKitListener());
			handler.initialise();
		} finally {
			// Restored in finally so a failure inside initialise does not leave standard output
			// redirected for later tests.
			System.setOut(console);
		}
		assertTrue(printed.toString().contains("UnitySendMessage ReplayKitInternal OnReplayKitInitialiseSuccess"));
		assertTrue(handler.isRecordingApiAvailable());
		handler.setMicrophoneStatus(true);
		handler.setIsAppAudioPriorityOverMicrophone(true);
		// Read by reflection, since no getter for the microphone flag is used here.
		assertTrue(ReflectionHelpers.<Boolean>getField(handler, "mMicrophoneEnabled"));
	}

	@Test
	public void startStopRecordsAndMakesTheRecordingAvailable() throws IOException {
		String path = record();
		// Stopping reports onRecordingStopped and then onRecordingAvailable with the file path, in
		// that order.
		assertEquals("onRecordingStopped", events.get(events.size() - 2));
		assertEquals("onRecordingAvailable " + path, events.get(events.size() - 1));
		assertTrue(path.endsWith(".mp4"));
		assertFalse(handler.isRecording());

		// This overload starts again with no consent answer, which shows the projection from the
		// first consent is reused.
		handler.startRecording(1, 1f);
		ShadowLooper.idleMainLooper();
		assertTrue("the consent is reused", events.get(events.size() - 1).equals("onRecordingStarted"));
		events.clear();
		// A start while already recording must report nothing at all, neither started nor failed.
		handler.startRecording(false, 1, 1f);
		ShadowLooper.idleMainLooper();
		assertTrue("a second start while recording is ignored", events.isEmpty());
	}

	@Test
	public void aConsentDialogOpenAcrossARotationIsAskedOnceAndAnswered() {
		handler.startRecording(false, 0, 1f);
		ShadowLooper.idleMainLooper();
		IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
		// Recreating the host while the consent is still pending must not launch a second consent
		// request.
		Activity rotated = host.recreate().get();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(rotated).getNextStartedActivityForResult());
		// The refusal is delivered to the recreated activity, and the handler must still report
		// it.
		shadowOf(rotated).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
		ShadowLooper.idleMainLooper();
		assertEquals("onRecordingFailed SCREEN_RECORDING_PERMISSION_UNAVAILABLE", events.get(events.size() - 1));
	}

	@Test
	public void deniedConsentMicrophoneAndIdleStopFail() {
		handler.startRecording(false, 0, 1f);
		answerConsent(Activity.RESULT_CANCELED);
		assertEquals("onRecordingFailed SCREEN_RECORDING_PERMISSION_UNAVAILABLE", events.get(events.size() - 1));
		assertFalse(handler.isRecording());

		// Asking for the microphone first triggers the runtime permission request, which
		// Robolectric shows as an activity started for a result.
		handler.startRecording(true, 0, 1f);
		ShadowLooper.idleMainLooper();
		// the system's permission dialog: the user denies the microphone
		Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
		String[] asked = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
		// The denial comes back as a permissions result whose result array holds PERMISSION_DENIED
		// for RECORD_AUDIO.
		shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED}));
		ShadowLooper.idleMainLooper();
		assertEquals("onRecordingFailed MICROPHONE_PERMISSION_UNAVAILABLE", events.get(events.size() - 1));

		// Stopping when nothing is recording is reported as a failure; its message is not fixed by
		// this test.
		handler.stopRecording();
		assertTrue(events.get(events.size() - 1).startsWith("onRecordingFailed "));
	}

	@Test
	public void previewShareAndDiscardTheRecording() throws IOException {
		String path = record();
		assertTrue(handler.isPreviewAvailable());
		assertTrue(handler.previewRecording());
		ShadowLooper.idleMainLooper();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("video/mp4", view.getType());
		// Preview and share hand out a content URI from the replaykit FileProvider under
		// "recordings", not the file path.
		String uri = "content://com.lorvimex.androidplugin.replaykit.fileprovider/recordings/" + new File(path).getName();
		assertEquals(uri, view.getData().toString());

		handler.sharePreviewRecording("Look", "My clip");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share goes through a chooser; the wrapped intent carries the video type, the stream
		// URI and "Look" as its text.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("video/mp4", send.getType());
		assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));

		// Discarding deletes the file and clears the path, so preview is no longer available.
		assertTrue(handler.discardRecording());
		assertFalse(new File(path).exists());
		assertNull(handler.getRecordingPath());
		assertFalse(handler.isPreviewAvailable());
	}

	@Test
	public void savingPutsTheVideoInTheGalleryOrFailsWithoutOne() throws IOException {
		// With nothing recorded yet, saving fails with PREVIEW_UNAVAILABLE.
		handler.savePreviewRecordingToGallery("clip");
		assertEquals("onPreviewSaveFailed PREVIEW_UNAVAILABLE", events.get(events.size() - 1));

		// The fake media provider stores inserted rows and their files under the app's "media"
		// directory, so the test can inspect them.
		FakeMediaProvider media = FakeMediaProvider.install(activity.getDir("media", 0));
		String path = record();
		handler.savePreviewRecordingToGallery("clip");
		assertEquals("onPreviewSaveSuccess", events.get(events.size() - 1));
		ContentValues item = media.items.get(0);
		assertEquals("clip", item.getAsString(MediaStore.Video.Media.DISPLAY_NAME));
		assertEquals("Movies/AndroidPlugin", item.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
		// IS_PENDING 0 shows the item was published after its bytes were written.
		assertEquals(0, (int) item.getAsInteger(MediaStore.Video.Media.IS_PENDING));
		// The gallery copy must hold exactly the bytes written to the recording.
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(path).toPath()), Files.readAllBytes(media.fileOf(0).toPath())));
	}

	/** The projection that the consent hands over. */
	private static class Projection extends IMediaProjection.Stub {
		/**
		 * A projection that accepts every call and does nothing: video only, no audio, no secure
		 * video, display flags returned unchanged, and always valid.
		 */
		@Override public void start(IMediaProjectionCallback callback) { }
		@Override public void stop() { }
		@Override public boolean canProjectAudio() { return false; }
		@Override public boolean canProjectVideo() { return true; }
		@Override public boolean canProjectSecureVideo() { return false; }
		@Override public int applyVirtualDisplayFlags(int flags) { return flags; }
		@Override public void registerCallback(IMediaProjectionCallback callback) { }
		@Override public void unregisterCallback(IMediaProjectionCallback callback) { }
		@Override public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
		@Override public int getTaskId() { return -1; }
		@Override public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) { }
		@Override public void setTaskId(int taskId) { }
		@Override public boolean isValid() { return true; }
		@Override public void notifyVirtualDisplayCreated(int displayId) { }
	}

	/**
	 * Each override below records its callback in events.
	 */
	@Override public void onInitialiseSuccess() { events.add("onInitialiseSuccess"); }
	@Override public void onInitialiseFailed(String message) { events.add("onInitialiseFailed " + message); }
	@Override public void onRecordingStarted() { events.add("onRecordingStarted"); }
	@Override public void onRecordingStopped() { events.add("onRecordingStopped"); }
	@Override public void onPreviewSaveSuccess() { events.add("onPreviewSaveSuccess"); }
	@Override public void onPreviewSaveFailed(String message) { events.add("onPreviewSaveFailed " + message); }
	@Override public void onRecordingAvailable(String path) { events.add("onRecordingAvailable " + path); }
	@Override public void onRecordingFailed(String message) { events.add("onRecordingFailed " + message); }
	@Override public void onPreviewOpened() { events.add("onPreviewOpened"); }
	@Override public void onPreviewClosed() { events.add("onPreviewClosed"); }
	@Override public void onPreviewShared(boolean success) { events.add("onPreviewShared " + success); }
}
