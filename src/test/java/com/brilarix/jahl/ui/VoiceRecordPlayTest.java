/*
 * Records a voice clip with MyVoiceRecorder, driven by taps on an ImageView, then plays it with
 * VoicePlayer and seeks through a SeekBar. Microphone shadows MediaRecorder so one start can be
 * made to fail, and ShadowMediaPlayer reports every source as 5000 ms long. The listener copies
 * its values into one-element arrays, which is how the anonymous class writes results back to the
 * test's final locals.
 */
package com.brilarix.jahl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaRecorder;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import com.brilarix.jahl.ChatServerTestCase;

public class VoiceRecordPlayTest extends ChatServerTestCase {

	/** The microphone, which cannot be prepared while another app holds it. */
	@Implements(MediaRecorder.class)
	public static class Microphone {
		/**
		 * busy is static and shared by every shadowed recorder. The test sets it back to false,
		 * otherwise every later prepare would fail.
		 */
		static boolean busy;

		@Implementation
		protected void prepare() throws IOException {
			if (busy) throw new IOException("busy");
		}
	}

	@Test
	@Config(shadows = Microphone.class)
	public void clickToRecordThenPlayWithTheSeekBar() throws Exception {
		// Every data source reports a 5000 ms duration and no preparation delay, which is why the
		// bar's max becomes 5000.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final String[] done = { null };
		final int[] seconds = { -1 };
		final float[] progress = { 0 };
		MyVoiceRecorder recorder = new MyVoiceRecorder(activity, new MyVoiceRecorderListener() {
			public void onStart() { progress[0] = 0; }
			public void onProgress(float s) { progress[0] = s; }
			public void onComplete(String path, int len) { done[0] = path; seconds[0] = len; }
		});
		ImageView record = new ImageView(activity);
		record.setOnClickListener(recorder);
		record.performClick();
		// The output file is reached by reflection and given AMR-headed bytes, because the
		// shadowed recorder writes nothing to it.
		File amr = ReflectionHelpers.getField(ReflectionHelpers.getField(recorder, "mAudioRecorder"), "mFile");
		Files.write(amr.toPath(), "#!AMR\n voice".getBytes("UTF-8"));
		// Sleeping 1.3 s lets more than a second of recording pass before the second tap, so the
		// reported length is at least 1.
		Thread.sleep(1300);
		waitFor(() -> progress[0] >= 1.0f);
		record.performClick();
		assertEquals(amr.getAbsolutePath(), done[0]);
		assertTrue(seconds[0] >= 1);
		// a start that fails leaves the recorder idle: the next tap starts, it does not report a recording
		Microphone.busy = true;
		record.performClick();
		Microphone.busy = false;
		record.performClick();
		// done still holds the first recording's path: neither the failed start nor the start that
		// followed it reported a recording.
		assertEquals(amr.getAbsolutePath(), done[0]);
		waitFor(() -> progress[0] > 0);
		// stop() ends the second recording directly, with no tap.
		recorder.stop();

		VoicePlayer player = new VoicePlayer(activity);
		SeekBar bar = new SeekBar(activity);
		player.play(done[0], bar);
		assertTrue(player.isPlaying(done[0]));
		assertEquals(5000, bar.getMax());
		// Setting the bar to 2500 and firing onStopTrackingTouch imitates releasing the thumb
		// halfway, which must move playback to at least 2500 ms. stop then resets the bar's max to
		// 0.
		bar.setProgress(2500);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		waitFor(() -> player.getCurrentPosition() >= 2500);
		player.stop();
		assertEquals(0, bar.getMax());
	}
}
