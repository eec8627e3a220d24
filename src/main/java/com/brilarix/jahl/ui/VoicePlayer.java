/*
 * Plays one voice clip at a time, given either a file path (anything containing a separator) or a
 * cache key; a key that is not yet cached is downloaded through the CacheManager and played when
 * the download finishes. While a clip plays with a SeekBar, DelayThread posts a message every 200
 * ms and the handler copies the playback position into the bar, and releasing a drag seeks. stop()
 * clears mPath, ends the thread and resets the bar; release() stops and then releases the player.
 */
package com.brilarix.jahl.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.SeekBar;

import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.cache.CacheManager;
import com.brilarix.jahl.utils.MusicPlayer;

import java.io.File;

public class VoicePlayer {
	private static final String TAG = VoicePlayer.class.getSimpleName();
	private Context mContext;
	private MusicPlayer mPlayer;
	private String mPath;
	private SeekBar mSeekBar;
	private VoicePlayerCompletionListener mVoicePlayerCompletionListener;
	/**
	 * Bound to the looper of the thread that builds the VoicePlayer, so construction needs a
	 * looper thread, and the bar is updated on that thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mPlayer != null && mSeekBar != null) {
				mSeekBar.setProgress(mPlayer.getCurrentPosition());
			}
		}
	};

	public void setCompletionListener(VoicePlayerCompletionListener listener) {
		mVoicePlayerCompletionListener = listener;
	}

	public interface VoicePlayerCompletionListener {
		public void onComplete();
	}

	public VoicePlayer(Context context) {
		this.mContext = context;
		mPlayer = new MusicPlayer();
	}

	public void play(String path, SeekBar seekBar) {
		if (path == null)
			return;

		// stop() also resets and drops the previous SeekBar before the new one is stored.
		if (mPlayer.isPlaying())
			stop();

		this.mSeekBar = seekBar;
		mPath = path;
		File voiceFile = null;
		// Example: a path such as dir/a.amr is read directly and, if absent, nothing plays; a bare
		// key is looked up in the cache and downloaded when missing, leaving playback to
		// download().
		if (mPath.contains(File.separator)) {
			voiceFile = new File(mPath);
		} else {
			voiceFile = JApplication.mApp.getCacheManager().getCacheFile(mPath);
			if (voiceFile == null || !voiceFile.exists()) {
				download(mPath);
			}
		}

		if (voiceFile != null && voiceFile.exists()) {
			start(voiceFile.getAbsolutePath());
		}
	}

	private void download(final String path) {
		JApplication.mApp.getCacheManager().downloadVoice(mContext, path, new CacheManager.DownloadListener() {

			@Override
			public void onComplete(byte[] data) {
				Log.d(TAG, "complete");

				// Plays only if this path is still the one asked for: stop() or a later play()
				// in between drops it.
				File voiceFile = JApplication.mApp.getCacheManager().getCacheFile(path);
				if (path.equals(mPath) && voiceFile != null && voiceFile.exists()) {
					start(voiceFile.getAbsolutePath());
				}
			}
			@Override
			public void onFailure() {
				Log.d(TAG, "onFailure");
			}
		});
	}

	private void start(String path) {
		mPlayer.setDataSource(path);
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				Log.d(TAG, "complete");
				if (mDelayThread != null)
					mDelayThread.setStop();
				if (mVoicePlayerCompletionListener != null)
					mVoicePlayerCompletionListener.onComplete();
			}
		});
		if (mSeekBar != null) {
			// The bar's range matches the player's duration, so values from getCurrentPosition map
			// straight onto it.
			mSeekBar.setMax(mPlayer.getDuration());
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Seeks only when a drag is released, and only while playing.
					if (mPlayer != null && mPlayer.isPlaying())
						mPlayer.seekTo(seekBar.getProgress());
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
				}
			});
			mDelayThread = new DelayThread(200);
			mDelayThread.start();
		}
		mPlayer.start();
	}

	public void stop() {
		mPath = null;
		if (mPlayer.isPlaying())
			mPlayer.stop();
		if (mDelayThread != null) {
			mDelayThread.setStop();
			mDelayThread = null;
		}
		// Dropping the reference makes later handler messages skip the update.
		if (mSeekBar != null) {
			mSeekBar.setMax(0);
			mSeekBar.setProgress(0);
			mSeekBar = null;
		}
	}

	public void release() {
		stop();
		mPlayer.release();
	}

	public boolean isPlaying(String path) {
		// Checks both, so it is true only for the clip passed to the latest play.
		return (mPlayer.isPlaying() && mPath.equals(path));
	}

	public boolean isPlaying() {
		return mPlayer.isPlaying();
	}

	public int getDuration() {
		return mPlayer.getDuration();
	}

	public void seekTo(int progress) {
		mPlayer.seekTo(progress);
	}

	public int getCurrentPosition(){
		return mPlayer.getCurrentPosition();
	}
	private DelayThread mDelayThread;

	class DelayThread extends Thread {
		int milliseconds;
		boolean stop = false;

		public DelayThread(int i) {
			milliseconds = i;
		}

		/**
		 * The run loop sees the flag only after its current sleep, so one more message can still
		 * arrive; handleMessage then does nothing if mSeekBar is null.
		 */
		public void setStop() {
			stop = true;
			handler.removeCallbacks(this);
		}

		@Override
		public void run() {
			while (!stop) {
				try {
					sleep(milliseconds);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(0);
			}
		}
	}
}
