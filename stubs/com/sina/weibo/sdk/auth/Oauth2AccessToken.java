// Stand-in for the Weibo SDK's Oauth2AccessToken: the token a Weibo sign-in gives, read from the
// sign-in result Bundle ("uid", "access_token", "expires_in" in seconds from now).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {

	private String uid;
	private String token;
	private long expiresTime;

	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		if (values == null)
			return null;
		Oauth2AccessToken accessToken = new Oauth2AccessToken();
		accessToken.uid = values.getString("uid");
		accessToken.token = values.getString("access_token");
		String expiresIn = values.getString("expires_in");
		if (!TextUtils.isEmpty(expiresIn))
			accessToken.expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		return accessToken;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresTime;
	}

	public String getToken() {
		return token;
	}

	public String getUid() {
		return uid;
	}

	/** When the token expires, in milliseconds since the epoch. */
	public long getExpiresTime() {
		return expiresTime;
	}
}
