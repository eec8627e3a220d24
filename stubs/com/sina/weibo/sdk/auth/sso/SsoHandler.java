// Stand-in for the Weibo SDK's SsoHandler: there is no Weibo client or server, so authorize()
// signs in at once as one fixed local Weibo identity and hands its token to the listener.
// authorizeCallBack has no pending request to finish.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {

	public static final String LOCAL_UID = "1000000001";
	public static final String LOCAL_ACCESS_TOKEN = "local-weibo-token";
	/** 30 days, in seconds. */
	public static final String LOCAL_EXPIRES_IN = "2592000";

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
	}

	public void authorize(WeiboAuthListener listener) {
		Bundle values = new Bundle();
		values.putString("uid", LOCAL_UID);
		values.putString("access_token", LOCAL_ACCESS_TOKEN);
		values.putString("expires_in", LOCAL_EXPIRES_IN);
		listener.onComplete(values);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
