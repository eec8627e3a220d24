// Stand-in for the Tencent QQ SDK's QQAuth: the QQ sign-in state of an app id. All instances for
// one app id share one QQToken, so a sign-in made through Tencent.login shows here.
package com.tencent.connect.auth;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class QQAuth {

	private static final Map<String, QQToken> TOKENS = new HashMap<String, QQToken>();

	private final QQToken token;

	private QQAuth(QQToken token) {
		this.token = token;
	}

	public static synchronized QQAuth createInstance(String appId, Context context) {
		QQToken token = TOKENS.get(appId);
		if (token == null) {
			token = new QQToken();
			TOKENS.put(appId, token);
		}
		return new QQAuth(token);
	}

	public boolean isSessionValid() {
		return token.accessToken != null && System.currentTimeMillis() < token.expiresTime;
	}

	public QQToken getQQToken() {
		return token;
	}

	/** Records a completed sign-in (called by the Tencent stand-in); expiresIn in seconds. */
	public void setAccessToken(String openId, String accessToken, long expiresIn) {
		token.openId = openId;
		token.accessToken = accessToken;
		token.expiresTime = System.currentTimeMillis() + expiresIn * 1000;
	}
}
