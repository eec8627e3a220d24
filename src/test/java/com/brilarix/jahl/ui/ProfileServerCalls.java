/*
 * Queries the test server over HTTP as a seeded account. Requests are form-encoded posts to
 * /AppServer/<name>.action under the base URL, which is read from the jahl.server system property
 * at every call, and each reply is parsed as JSON. user reads one account's profile through call,
 * and picture only fetches the response status of a path on the image server.
 */
package com.brilarix.jahl.ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** What the server replacement now holds, asked through its own API as the signed-in account. */
public class ProfileServerCalls {

	/**
	 * The id and a token built from it always come first; form is appended as is, so its values
	 * must already be URL-encoded.
	 */
	public static JSONObject call(String name, long myUserId, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("jahl.server") + "/AppServer/" + name
				+ ".action").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream os = c.getOutputStream()) {
			os.write(("myUserId=" + myUserId + "&token=seed" + myUserId + "&" + form).getBytes("UTF-8"));
		}
		return new JSONObject(read(c.getInputStream()));
	}

	/** The profile (getUserInfo "user") of account id. */
	public static JSONObject user(long id) throws Exception {
		return call("getUserInfo", id, "userId=" + id).getJSONObject("user");
	}

	/** HTTP status of a picture on the image server. */
	public static int picture(String name) throws Exception {
		return ((HttpURLConnection) new URL(System.getProperty("jahl.server") + "/pics/" + name).openConnection())
				.getResponseCode();
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
		in.close();
		return out.toString("UTF-8");
	}
}
