/*
 * Wraps a single MediaPlayer created with the object; setDataSource resets it before each file so
 * the same player can be reused, and release ends its use for good.
 */
package com.brilarix.jahl.utils;

import java.io.IOException;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * A MediaPlayer for one sound file at a time: setDataSource loads (and prepares) the file, so
 * getDuration and start can follow directly.
 */
public class MusicPlayer {

	private static final String TAG = MusicPlayer.class.getSimpleName();

	private MediaPlayer mPlayer = new MediaPlayer();

	public void setDataSource(String path) {
		try {
			// reset returns the player to the idle state setDataSource requires, even when a file
			// is playing or already loaded.
			mPlayer.reset();
			mPlayer.setDataSource(path);
			mPlayer.prepare();
		} catch (IOException e) {
			// On failure the error is logged and the player is left unprepared.
			Log.e(TAG, "cannot play " + path, e);
		}
	}

	public boolean isPlaying() {
		return mPlayer.isPlaying();
	}

	public void start() {
		mPlayer.start();
	}

	public void stop() {
		mPlayer.stop();
	}

	public void release() {
		mPlayer.release();
	}

	public int getDuration() {
		return mPlayer.getDuration();
	}

	public int getCurrentPosition() {
		return mPlayer.getCurrentPosition();
	}

	public void seekTo(int msec) {
		mPlayer.seekTo(msec);
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mPlayer.setOnCompletionListener(listener);
	}

	public void setCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mPlayer.setOnCompletionListener(listener);
	}
}
