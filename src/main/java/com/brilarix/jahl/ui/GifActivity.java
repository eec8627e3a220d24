/*
 * onCreate builds a full URL from the "url" extra, prefixing the picture server path when it does
 * not start with "http", then starts GifLoadTask on the address JApi.local returns. The task reads
 * the whole response into memory off the main thread and hands the bytes to the GifView in
 * onPostExecute, which runs on the main thread; a null result means the download failed.
 */
package com.brilarix.jahl.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.R;
import com.brilarix.jahl.view.GifView.GifView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Full-screen GIF viewer. Extra "url" is a full URL or a file name on the picture server; the bytes
 * are fetched in the background and played by the GifView. A tap closes the screen.
 */
public class GifActivity extends BaseActivity {
	private static final String TAG = GifActivity.class.getSimpleName();

	private GifView mGifView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_gif);
		mGifView = (GifView) findViewById(R.id.gif);
		mGifView.setLoopAnimation();
		findViewById(R.id.window).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String url = getIntent().getStringExtra("url");
		// Any value starting with "http", which includes "https", is kept as is; everything else
		// is taken as a file name on the picture server.
		if (!url.startsWith("http")) {
			url = "http://server1.images.example/pics/" + url;
		}
		new GifLoadTask().execute(JApi.local(url));
	}

	private class GifLoadTask extends AsyncTask<String, Void, byte[]> {
		@Override
		protected byte[] doInBackground(String... urls) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Reads in 4096-byte chunks until read returns -1, so the array ends up holding
				// the full body whatever its size.
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				in.close();
				conn.disconnect();
				return out.toByteArray();
			} catch (IOException e) {
				// Any IOException, including one getInputStream throws for an error status, yields
				// null, which onPostExecute turns into a toast.
				Log.e(TAG, "load " + urls[0], e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(byte[] gif) {
			if (gif == null) {
				Toast.makeText(GifActivity.this, "图片加载失败", Toast.LENGTH_SHORT).show();
				return;
			}
			mGifView.setGifImage(gif);
		}
	}
}
