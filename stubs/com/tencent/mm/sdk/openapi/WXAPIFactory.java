// Stand-in for the WeChat SDK's WXAPIFactory: there is no WeChat client, so a request succeeds at
// once. As WeChat does, the answer comes back as an Intent to the app's <package>.wxapi.WXEntryActivity
// (FLAG_ACTIVITY_SINGLE_TOP, so a running one gets onNewIntent), which handleIntent turns into a
// BaseResp (errCode ERR_OK) for the app's handler.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {

	public static final String EXTRA_ERR_CODE = "com.tencent.mm.sdk.openapi.extra.ERR_CODE";

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {

			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				Intent answer = new Intent();
				answer.setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
				answer.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				answer.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
				context.startActivity(answer);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE))
					return false;
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
