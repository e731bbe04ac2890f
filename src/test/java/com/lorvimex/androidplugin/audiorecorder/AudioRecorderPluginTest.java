/*
 * Tests the audio recorder both through the plugin's static calls and through
 * AudioRecorderController directly, using Robolectric's media recorder, sound pool and audio
 * record shadows. The first test takes a 3gpp file from recording to SoundPool playback, reading
 * the plugin's private recorder and pool by reflection. The second records raw PCM on a worker
 * thread fed by a fake audio source and checks the file that the worker writes.
 */
package com.lorvimex.androidplugin.audiorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderPluginTest {

	@Test
	public void recordsToThe3gppFileAndPlaysItBack() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		new AudioRecorderPlugin();
		AudioRecorderPlugin.SetDebug(0);
		// The folder and name resolve under external storage to aup/audio/take1.3gpp, which is
		// checked against the recorder's output path.
		AudioRecorderPlugin.initAudioRecorder("aup/audio", "take1", false);
		String path = new File(Environment.getExternalStorageDirectory(), "aup/audio/take1.3gpp").getAbsolutePath();
		// The plugin holds its recorder in a static field; the test reads it to reach the
		// MediaRecorder and SoundPool inside.
		MicRecorder mic = ReflectionHelpers.getStaticField(AudioRecorderPlugin.class, "micRecorder");

		AudioRecorderPlugin.startAudioRecord();
		MediaRecorder recorder = ReflectionHelpers.getField(mic, "myRecorder");
		assertEquals(path, shadowOf(recorder).getOutputPath());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		AudioRecorderPlugin.stopAudioRecord();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());

		AudioRecorderPlugin.loadRecordedAudio();
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(mic, "soundPool"));
		// Fires the pool's load-complete callback for the recorded file, which each play below is
		// preceded by.
		pool.notifyPathLoaded(path, true);
		AudioRecorderPlugin.setVolume(0.5f);
		AudioRecorderPlugin.playAudioRecord(3f);
		assertTrue(pool.wasPathPlayed(path));
		assertEquals(0.5f, pool.getPathPlaybacks(path).get(0).leftVolume, 0);
		// A requested rate of 3 reaches the pool as 1.9.
		assertEquals(1.9f, pool.getPathPlaybacks(path).get(0).rate, 0);
		AudioRecorderPlugin.pauseAudioRecordPlay();
		// Clears the record of playbacks, so the count below covers only the two later plays.
		pool.clearPlayed();
		// The load is reported again before each later play, both after pause and after stop.
		pool.notifyPathLoaded(path, true);
		AudioRecorderPlugin.playAudioRecord(1f);
		AudioRecorderPlugin.stopAudioRecordPlay();
		pool.notifyPathLoaded(path, true);
		AudioRecorderPlugin.playAudioRecord(1f);
		// Both plays after the clear took effect: one following pause and one following stop.
		assertEquals(2, pool.getPathPlaybacks(path).size());
		AudioRecorderPlugin.releaseAudio();
		// releaseAudio drops the MediaRecorder reference.
		assertNull(ReflectionHelpers.getField(mic, "myRecorder"));

		// released while recording, the next start records again
		AudioRecorderPlugin.startAudioRecord();
		AudioRecorderPlugin.releaseAudio();
		AudioRecorderPlugin.startAudioRecord();
		recorder = ReflectionHelpers.getField(mic, "myRecorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
	}

	@Test
	public void rawPcmIsRecordedAndPlayedBack() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Acts as a fake microphone: every read fills the requested shorts with 0, 1, 2, ... and
		// reports them all as read, so the worker always gets a full buffer.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				for (int i = 0; i < sizeInShorts; i++) {
					audioData[offsetInShorts + i] = (short) i;
				}
				return sizeInShorts;
			}
		});
		AudioRecorderController controller = new AudioRecorderController(activity);
		// Robolectric sizes the minimum stereo 16-bit buffer as for mono (rate / 4 * 2 bytes), which
		// is frame-aligned only for a rate that is a multiple of 8: record at 48 kHz here.
		ReflectionHelpers.setField(controller, "freqset", 48000);
		File pcm = new File(Environment.getExternalStorageDirectory(), "test.pcm");
		controller.startAudioRecord("unused", "unused", false);
		// Polls every 10 ms for up to 200 tries, about 2 s, until at least 4096 bytes have reached
		// the file.
		for (int wait = 0; wait < 200 && pcm.length() < 4096; wait++) {
			Thread.sleep(10);
		}
		controller.stopAudioRecord();
		// Gives the worker time to finish writing after the stop.
		Thread.sleep(200);
		assertTrue(pcm.length() >= 4096);
		controller.playAudioRecord();
		// The toast shows the method, the file path and the sample rate that was set.
		assertEquals("PlayAudioRecord()\n" + pcm.getAbsolutePath() + "\n48000", ShadowToast.getTextOfLatestToast());

		// a stop that comes before the worker has started still ends the recording
		controller.startAudioRecord("unused", "unused", false);
		controller.stopAudioRecord();
		// Waits for the worker to start and end; a length that is unchanged 200 ms later shows
		// nothing is still writing.
		Thread.sleep(300);
		long stopped = pcm.length();
		Thread.sleep(200);
		assertEquals(stopped, pcm.length());
	}
}
