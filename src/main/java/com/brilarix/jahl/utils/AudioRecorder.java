/*
 * Each start creates a fresh MediaRecorder writing to the one file fixed in the constructor, and
 * stop releases it and clears the field, so start must precede stop and getAmplitude reads 0 when
 * not recording.
 */
package com.brilarix.jahl.utils;

import java.io.File;
import java.io.IOException;

import android.media.MediaRecorder;

import com.brilarix.jahl.JApplication;

/**
 * Records the microphone as AMR into &lt;cache folder&gt;/&lt;name&gt;.amr.
 */
public class AudioRecorder {

	private File mFile;

	private MediaRecorder mRecorder;

	/**
	 * @param name path of the recording under the cache folder, without the ".amr" extension
	 */
	public AudioRecorder(String name) {
		mFile = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), name + ".amr");
	}

	public void start() throws IOException {
		// The name may contain folders, so missing parent folders are created before recording.
		mFile.getParentFile().mkdirs();
		// MediaRecorder needs this order: source, output format, encoder, output file, then
		// prepare and start; changing it makes the calls throw IllegalStateException.
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(mFile.getAbsolutePath());
		mRecorder.prepare();
		mRecorder.start();
	}

	/**
	 * A recording stopped before any sound was taken (MediaRecorder throws then) gives an
	 * IOException.
	 */
	public void stop() throws IOException {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				throw new IOException(e);
			} finally {
				// Released in finally so the recorder is freed even when stop throws, and nulled
				// so a second stop does nothing.
				mRecorder.release();
				mRecorder = null;
			}
		}
	}

	/** The highest amplitude (0..32767) since the last call. */
	public double getAmplitude() {
		return mRecorder != null ? mRecorder.getMaxAmplitude() : 0;
	}
}
