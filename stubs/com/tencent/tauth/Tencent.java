// Stand-in for the Tencent QQ SDK's Tencent: there is no QQ client or server. login() signs in at
// once as one fixed local QQ identity and gives the listener the sign-in answer (ret, openid,
// access_token, expires_in); shareToQQ() reports success (ret 0).
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQAuth;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	public static final String LOCAL_OPENID = "LOCALQQOPENID0000000000000000001";
	public static final String LOCAL_ACCESS_TOKEN = "local-qq-token";
	/** 30 days, in seconds. */
	public static final long LOCAL_EXPIRES_IN = 2592000;

	private final QQAuth auth;

	private Tencent(QQAuth auth) {
		this.auth = auth;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(QQAuth.createInstance(appId, context));
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		auth.setAccessToken(LOCAL_OPENID, LOCAL_ACCESS_TOKEN, LOCAL_EXPIRES_IN);
		try {
			JSONObject values = new JSONObject();
			values.put("ret", 0);
			values.put("openid", LOCAL_OPENID);
			values.put("access_token", LOCAL_ACCESS_TOKEN);
			values.put("expires_in", LOCAL_EXPIRES_IN);
			listener.onComplete(values);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		try {
			listener.onComplete(new JSONObject().put("ret", 0));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
