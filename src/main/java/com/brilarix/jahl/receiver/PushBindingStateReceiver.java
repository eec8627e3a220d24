/*
 * Stores the push app, user and channel ids that the push receiver rebroadcasts after a successful
 * bind. The ids are first cleared, and they are saved again only once the server has accepted the
 * new user and channel through updatePushInfo, so the stored values never describe a binding the
 * server has not confirmed.
 */
package com.brilarix.jahl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.utils.SettingUtils;

public class PushBindingStateReceiver extends BroadcastReceiver {

	private static final String TAG = PushBindingStateReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive");
		String action = intent.getAction();
		if("com.brilarix.intent.action.pushBinding".equals(action)) {
			// The three extras are put in place by PushMessageReceiver2.onBind; they are final
			// because the response callback below reads them.
			final String appId = intent.getStringExtra("app_id");
			final String userId = intent.getStringExtra("user_id");
			final String channelId = intent.getStringExtra("channel_id");
			// A partial reply leaves all three settings blank, with channel id 0, so no stale
			// binding is kept.
			if(appId == null || userId == null || channelId == null) {
				Log.e(TAG, "Rx error binding response.");
				SettingUtils.getInstance().savePushChannelId(0L);
				SettingUtils.getInstance().savePushUserId("");
				SettingUtils.getInstance().savePushAppId("");
				return;
			}
			// Cleared before the request so that a failed or unanswered update also leaves the
			// settings blank; only onResponseSuccess writes them back.
			SettingUtils.getInstance().savePushChannelId(0L);
			SettingUtils.getInstance().savePushUserId("");
			SettingUtils.getInstance().savePushAppId("");
			JApi.sharedAPI().updatePushInfo(
					JApplication.mContext, 
					userId, 
					Long.parseLong(channelId), 
					new JApi.JApiResponse() {

						@Override
						public void onResponseSuccess(String jsonReply) {
							Log.d(TAG, "update success.");
							// Also records which logged-in user the binding was made for.
							SettingUtils.getInstance().savePushCurrUser(JApi.sharedAPI().getUserId());
							SettingUtils.getInstance().savePushAppId(appId);
							SettingUtils.getInstance().savePushChannelId(Long.parseLong(channelId));
							SettingUtils.getInstance().savePushUserId(userId);
						}

						@Override
						public void onResponseFail(String jsonReply, int ret, String errorMessage) {}

						@Override
						public void onRequestFailed(String jsonReply) {}

						@Override
						public void onHit(String jsonReply) {}

					}
			);
		}	
	}

}
