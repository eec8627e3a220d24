// Stand-in for the Weibo SDK's WeiboAuth: the app's Weibo registration (app key, redirect URL,
// scope) that an SsoHandler signs in with. The stand-in sign-in needs none of it.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}
}
