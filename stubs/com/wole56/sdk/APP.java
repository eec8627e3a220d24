// Stand-in for the 56.com video SDK's APP (com.wole56.sdk): keeps the app id and secret given at start-up.
package com.wole56.sdk;

import android.content.Context;

public class APP {
	static Context context;
	static String appId, appSecret;

	public static void init(Context c, String id, String secret) {
		context = c.getApplicationContext();
		appId = id;
		appSecret = secret;
	}
}
