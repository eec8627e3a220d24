// Stand-in for the 56.com video SDK's Video (com.wole56.sdk): asks the video service's replacement
// (/video/address) for the thumbnail and address it holds for a video id, and plays an address.
package com.wole56.sdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brilarix.jahl.JApi;

public class Video {

	static String server() {
		return JApi.local("http://server1.video.example/video/");
	}

	/** {"info":{"bimg":thumbnail,"rfiles":[{"url":...},{"url":...}]}}, {"err":...}, or null when unreachable. */
	public static JSONObject getVideoAddress(Context context, String videoId) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(server() + "address?id="
					+ URLEncoder.encode(videoId, "UTF-8")).openConnection();
			conn.setConnectTimeout(5000);
			return new JSONObject(read(conn.getInputStream()));
		} catch (Exception e) {
			return null;
		}
	}

	public static void play(Context context, String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse(url), "video/*");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
		in.close();
		return out.toString("UTF-8");
	}
}
