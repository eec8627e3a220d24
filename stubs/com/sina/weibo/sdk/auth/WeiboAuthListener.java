// Stand-in for the Weibo SDK's WeiboAuthListener: the outcome of a Weibo sign-in.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {

	/** values holds "uid", "access_token" and "expires_in" (seconds), as Oauth2AccessToken reads. */
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onCancel();
}
