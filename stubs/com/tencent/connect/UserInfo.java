// Stand-in for the Tencent QQ SDK's UserInfo: the profile of the signed-in QQ user. The stand-in
// sign-in is one fixed local identity, so getUserInfo answers its nickname and gender.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

	public static final String LOCAL_NICKNAME = "本机QQ用户";
	public static final String LOCAL_GENDER = "男";

	public UserInfo(Context context, QQToken token) {
	}

	public void getUserInfo(IUiListener listener) {
		try {
			JSONObject values = new JSONObject();
			values.put("ret", 0);
			values.put("nickname", LOCAL_NICKNAME);
			values.put("gender", LOCAL_GENDER);
			listener.onComplete(values);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
