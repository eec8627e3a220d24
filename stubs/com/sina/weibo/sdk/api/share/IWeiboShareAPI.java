// Stand-in for the Weibo SDK's IWeiboShareAPI: share to Weibo, and read the result that comes back
// to the sharing activity as a new Intent.
package com.sina.weibo.sdk.api.share;

import android.content.Intent;

public interface IWeiboShareAPI {

	boolean registerApp();

	boolean sendRequest(SendMultiMessageToWeiboRequest request);

	/** Passes the share result the intent carries, if any, to handler; false if it carries none. */
	boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
