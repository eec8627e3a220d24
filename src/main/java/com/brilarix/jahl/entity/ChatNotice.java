/*
 * Holds one notice parsed from a JSON object in the constructor and exposes its fields read-only;
 * nothing changes them after parsing.
 */
package com.brilarix.jahl.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of the notices list (getNewNotice "usrs"): who did something, what, and when
 * ("time" is readable yyyyMMddHHmmss or millis). A missing or null "headPhotoUrl" gives null.
 */
public class ChatNotice {

	private long userId;
	private String headPhotoUrl;
	private String username;
	private String content;
	private long time;

	public ChatNotice(JSONObject obj) throws JSONException {
		// getLong throws JSONException when "userId" is absent, so a notice without a user fails
		// as a whole, while optString and optLong fall back to an empty string and 0.
		userId = obj.getLong("userId");
		headPhotoUrl = obj.isNull("headPhotoUrl") ? null : obj.getString("headPhotoUrl");
		username = obj.optString("username");
		content = obj.optString("content");
		time = obj.optLong("time");
	}

	public long getUserId() {
		return userId;
	}

	public String getHeadPhotoUrl() {
		return headPhotoUrl;
	}

	public String getUsername() {
		return username;
	}

	public String getContent() {
		return content;
	}

	public long getTime() {
		return time;
	}
}
