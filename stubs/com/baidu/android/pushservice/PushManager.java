// Stand-in for the Baidu push SDK's PushManager: there is no push server. startWork binds this
// device under fixed local ids and stopWork unbinds; each reports its result, as the SDK does, by a
// broadcast to the app's own push receiver (see FrontiaPushMessageReceiver).
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;

public class PushManager {

	public static final String LOCAL_APP_ID = "local-push-app";
	public static final String LOCAL_USER_ID = "local-push-user";
	/** Numeric, as the app parses it as a long. */
	public static final String LOCAL_CHANNEL_ID = "1";

	public static void startWork(Context context, int loginType, String apiKey) {
		Intent intent = result(context, FrontiaPushMessageReceiver.METHOD_BIND);
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_APP_ID, LOCAL_APP_ID);
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_USER_ID, LOCAL_USER_ID);
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_CHANNEL_ID, LOCAL_CHANNEL_ID);
		context.sendBroadcast(intent);
	}

	public static void stopWork(Context context) {
		context.sendBroadcast(result(context, FrontiaPushMessageReceiver.METHOD_UNBIND));
	}

	private static Intent result(Context context, String method) {
		Intent intent = new Intent(FrontiaPushMessageReceiver.ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_METHOD, method);
		// The error is always 0, so every bind and unbind reports success, whereas the real SDK
		// reports the push service's failures with a nonzero code.
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_ERROR, 0);
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_REQUEST_ID, String.valueOf(System.currentTimeMillis()));
		return intent;
	}
}
