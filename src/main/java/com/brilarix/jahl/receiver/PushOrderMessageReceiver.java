/*
 * Shows a system notification for each ordered push-message broadcast whose admin code is below
 * 100, with a fixed label in place of the text for voice or image messages.
 */
package com.brilarix.jahl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brilarix.jahl.JApplication;

public class PushOrderMessageReceiver extends BroadcastReceiver {
	
	private static final String TAG = PushOrderMessageReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "BroadcastReceiver_ja: " + context.getPackageName());
		String message = null;
		String action = intent.getAction();
		// Other actions fall through to the log line with message still null.
		if(action.equals("com.brilarix.intent.action.push_message")) {
			message = intent.getStringExtra("extra.message");
			String senderName = intent.getStringExtra("extra.user.name");
			long senderId = intent.getLongExtra("extra.user.id", 0);
			intent.getLongExtra("extra.message.time", 0);
			int admin = intent.getIntExtra("extra.admin", 0);
			int len = intent.getIntExtra("extra.voice.len", 0);
			// Admin codes from 100 up produce no notification; the ordinary chat code 0 and the
			// lower admin codes all pass.
			if(admin < 100) {
				String showMessage = message;
				// The voice-length extra carries the message type: above 0 means voice, below 0
				// means image, and 0 shows the text itself.
				if(len > 0)
					showMessage = "语音消息";
				else if(len < 0)
					showMessage = "图片消息";
				JApplication.mApp.showNotification(senderId, senderName, showMessage);
			}
		}
		Log.v("baidu", "PushOrderMessageReceiver收到百度发送的有序广播广播：" + message);
	}

}
