// Stand-in for the Baidu push SDK's PushSettings: the stand-in push service has no debug log to
// switch on, so enableDebugMode does nothing.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushSettings {

	public static void enableDebugMode(Context context, boolean debugEnabled) {
	}
}
