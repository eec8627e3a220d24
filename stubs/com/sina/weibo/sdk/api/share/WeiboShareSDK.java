// Stand-in for the Weibo SDK's WeiboShareSDK: there is no Weibo client, so a share succeeds at
// once. As the Weibo client does, the result comes back to the sharing activity (the context the
// API was created with) as a new Intent (FLAG_ACTIVITY_SINGLE_TOP, so a running activity gets
// onNewIntent), which handleWeiboResponse turns into a BaseResponse for the app's handler.
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;

public class WeiboShareSDK {

	public static final String EXTRA_ERR_CODE = "com.sina.weibo.sdk.extra.ERR_CODE";
	public static final String EXTRA_ERR_MSG = "com.sina.weibo.sdk.extra.ERR_MSG";

	public static IWeiboShareAPI createWeiboAPI(final Context context, String appKey) {
		return new IWeiboShareAPI() {

			@Override
			public boolean registerApp() {
				return true;
			}

			@Override
			public boolean sendRequest(SendMultiMessageToWeiboRequest request) {
				Intent result = new Intent(context, context.getClass());
				result.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				result.putExtra(EXTRA_ERR_CODE, 0);
				context.startActivity(result);
				return true;
			}

			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE))
					return false;
				BaseResponse response = new BaseResponse();
				response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
				response.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
				handler.onResponse(response);
				return true;
			}
		};
	}
}
