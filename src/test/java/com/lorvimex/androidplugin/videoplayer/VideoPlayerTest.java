/*
 * Drives VideoPlayerController and VideoPlayerActivity through Robolectric. It first starts the
 * player for the raw resource named "kitkat", then builds the started activity from that Intent.
 * It checks that a loading dialog stays up until the VideoView reports it is prepared. The
 * playback position must survive an activity recreation, and the close button must finish the
 * activity. videoOf and the close-button lookup rely on a fixed child order in the player's
 * layout.
 */
package com.lorvimex.androidplugin.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.VideoView;

import com.lorvimex.androidplugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

	/**
	 * The player's layout root is the first child of the content view; index 2 of that root is the
	 * VideoView, and index 1 is the close button.
	 */
	private static VideoView videoOf(Activity activity) {
		ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return (VideoView) root.getChildAt(2);
	}

	@Test
	public void namedRawVideoPlaysOnceLoadedAndKeepsItsPosition() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// with no video view yet there is nothing to load, and no dialog stays up
		new VideoPlayerController(host).playVideo();
		// Whatever dialog was created last is expected to be dismissed again when there is no
		// video view to play in.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		new VideoPlayerController(host).startVideoPlayerIntent("kitkat");
		Intent open = shadowOf(host).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), open.getComponent().getClassName());

		ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, open).setup();
		VideoView video = videoOf(player.get());
		// The video URI is built from the package name and the resource id of R.raw.kitkat, which
		// the name "kitkat" resolved to.
		assertEquals("android.resource://com.lorvimex.androidplugin/" + R.raw.kitkat, shadowOf(video).getVideoURIString());
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// Calling the prepared listener by hand stands for the media player finishing its load;
		// that is what dismisses the loading dialog and starts playback.
		shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
		assertFalse(loading.isShowing());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

		video.seekTo(1200);
		// After recreation the 1200 ms position must be restored on the new VideoView, so the
		// activity saves and reapplies it.
		player.recreate();
		assertEquals(1200, videoOf(player.get()).getCurrentPosition());

		Button close = (Button) ((ViewGroup) ((ViewGroup) player.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		assertEquals("CloseMe", close.getText());
		close.performClick();
		assertTrue(player.get().isFinishing());
	}
}
