/*
 * Chooses one base folder for cached files, either on external storage or in internal storage, and
 * downloads voice clips into its "voice" sub folder. downloadVoice runs on its own thread. It
 * reads the cache file if it exists, or else fetches the clip over HTTP and writes it to that
 * file. It then posts either the bytes or the failure to a Handler on the main looper.
 */
package com.brilarix.jahl.cache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brilarix.jahl.JApi;

/**
 * The app's cache folder: on the SD card (external storage), or in internal storage through an
 * InternalDiskCache. Callers keep their files in sub folders of getCacheBaseDir() ("image",
 * "ChatVoice", "UniversalImageLoader"); downloaded voices go to "voice".
 */
public class CacheManager {

	private static final String TAG = CacheManager.class.getSimpleName();

	/** Voice names without a scheme are files on the picture server. */
	private static final String FILE_SERVER = "http://server1.images.example/pics/";

	public interface DownloadListener {
		void onComplete(byte[] data);

		void onFailure();
	}

	private File mBaseDir;

	/**
	 * Bound to the main looper, so listener calls run on the UI thread no matter which thread
	 * created this manager.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Uses the SD card; throws IllegalStateException when it is not mounted.
	 */
	public CacheManager(Context ctx) {
		File dir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = ctx.getExternalCacheDir();
		}
		if (dir == null) {
			throw new IllegalStateException("external storage not mounted");
		}
		mBaseDir = dir;
		mBaseDir.mkdirs();
	}

	public CacheManager(Context ctx, InternalDiskCache cache) {
		mBaseDir = cache.getCacheDir(ctx);
		mBaseDir.mkdirs();
	}

	public File getCacheBaseDir() {
		return mBaseDir;
	}

	/**
	 * The file a voice url (or file name) is cached in; it may not exist yet.
	 */
	public File getCacheFile(String url) {
		// e.g. "a/b/c.amr" maps to voice/c.amr. A name without a slash is used whole, since
		// lastIndexOf returns -1. Two urls with the same last segment share one file.
		return new File(new File(mBaseDir, "voice"), url.substring(url.lastIndexOf('/') + 1));
	}

	/**
	 * Downloads the voice into its cache file (unless it is already there) on a background
	 * thread; the listener is called on the UI thread.
	 */
	public void downloadVoice(Context ctx, final String url, final DownloadListener listener) {
		new Thread() {
			@Override
			public void run() {
				byte[] data = null;
				try {
					File file = getCacheFile(url);
					if (file.exists()) {
						data = read(new FileInputStream(file));
					} else {
						// A name that does not start with "http" is resolved against FILE_SERVER,
						// and the address then goes through JApi.local before the connection
						// opens.
						String address = url.startsWith("http") ? url : FILE_SERVER + url;
						HttpURLConnection conn = (HttpURLConnection) new URL(JApi.local(address)).openConnection();
						try {
							if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
								throw new IOException("HTTP " + conn.getResponseCode());
							}
							data = read(conn.getInputStream());
						} finally {
							conn.disconnect();
						}
						// Reached only after a 200 response has been read in full, so a non-200
						// response or a failed read writes no file.
						file.getParentFile().mkdirs();
						FileOutputStream out = new FileOutputStream(file);
						out.write(data);
						out.close();
					}
				} catch (IOException e) {
					Log.e(TAG, "downloadVoice " + url, e);
					// Any read, HTTP or write error ends in onFailure.
					data = null;
				}
				final byte[] result = data;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							listener.onComplete(result);
						} else {
							listener.onFailure();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Deletes the picture files kept in the "image" folder.
	 */
	public void clearImageCache() {
		File[] files = new File(mBaseDir, "image").listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// Stops at the first read that returns 0 or -1; the finally block closes the stream in
			// every case.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
