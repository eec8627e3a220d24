// Stand-in for the 56.com video SDK's Uploader (com.wole56.sdk): uploads a video file to the video
// service's replacement (/video/upload, file in part "file", the info fields as parts) on a background
// thread and hands its reply {"videoId":...} to the callback.
package com.wole56.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONObject;

import android.content.Context;

public class Uploader {

	public interface UploadCallback {
		void onSuccess(String info);
		void onFail(String info);
		void onProgress(int progress);
	}

	public static void uploadVideo(Context context, final String filePath, final JSONObject info, final UploadCallback callback) {
		new Thread() {
			public void run() {
				try {
					String boundary = "----56Upload" + System.currentTimeMillis();
					HttpURLConnection conn = (HttpURLConnection) new URL(Video.server() + "upload").openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					OutputStream out = conn.getOutputStream();
					for (Iterator<String> it = info.keys(); it.hasNext();) {
						String k = it.next();
						out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + k + "\"\r\n\r\n"
								+ info.get(k) + "\r\n").getBytes("UTF-8"));
					}
					File file = new File(filePath);
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
							+ file.getName() + "\"\r\nContent-Type: video/mp4\r\n\r\n").getBytes("UTF-8"));
					InputStream in = new FileInputStream(file);
					byte[] buf = new byte[8192];
					long sent = 0, total = Math.max(1, file.length());
					for (int n; (n = in.read(buf)) != -1;) {
						out.write(buf, 0, n);
						sent += n;
						callback.onProgress((int) (sent * 100 / total));
					}
					in.close();
					out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
					out.close();
					if (conn.getResponseCode() != 200) {
						callback.onFail("HTTP " + conn.getResponseCode());
						return;
					}
					callback.onSuccess(Video.read(conn.getInputStream()));
				} catch (Exception e) {
					callback.onFail(e.toString());
				}
			}
		}.start();
	}
}
