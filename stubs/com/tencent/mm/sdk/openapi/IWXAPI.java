// Stand-in for the WeChat SDK's IWXAPI: send a request to WeChat, and read WeChat's answer from
// the Intent that brings it to the app's WXEntryActivity.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);

	/** Passes the answer the intent carries, if any, to handler; false if it carries none. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
