/*
 * Handles callbacks from the push service: a successful bind is passed on as an app broadcast, and
 * each incoming message is parsed as JSON. A message whose admin code is above zero changes
 * account settings in handleAdmin and is sent on as an ordered app message. Code 8 also signs the
 * user out and opens the login screen. A message with admin code 0 becomes an ordered chat message
 * from its sender. All other callbacks are left empty.
 */
package com.brilarix.jahl.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.ui.LoginActivity;
import com.brilarix.jahl.utils.SettingUtils;
import com.brilarix.jahl.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver2 extends FrontiaPushMessageReceiver {

	public static final String TAG = PushMessageReceiver2.class.getSimpleName();
	
	@Override
	public void onBind(Context context, int error, String appid, String userId, String channelId, String requestId) {
		Log.d(TAG, "onBind errorCode " + error + ",appId " + appid + ",userId "+ userId + ",channelId " + channelId + ",requestId " + requestId);
		// Only a bind with error 0 is forwarded; PushBindingStateReceiver listens for this action
		// and reads the three extras.
		if(error == 0) {
			Intent intent = new Intent();
			intent.setAction("com.brilarix.intent.action.pushBinding");
			intent.putExtra("app_id", appid);
			intent.putExtra("user_id", userId);
			intent.putExtra("channel_id", channelId);
			context.sendBroadcast(intent);
		}
	}
	
	@Override
	public void onUnbind(Context context, int error, String requestId) {
		
	}
	
	@Override
	public void onSetTags(Context context, int error, List<String> sucessTags,
			List<String> failTags, String requestId) {
		
	}

	@Override
	public void onDelTags(Context context, int error, List<String> sucessTags,
			List<String> failTags, String requestId) {
		
	}

	@Override
	public void onListTags(Context context, int error, List<String> tags,
			String requestId) {
		
	}

	@Override
	public void onMessage(Context context, String message,
			String customContentString) {
		Log.d(TAG, "onMessage " + message + ",customContentString " + customContentString);
		// Null or empty payloads are dropped before JSON parsing.
		if(message == null || "".equals(message))
			return;
		String mMessage = null;
		String mSenderName = null;
		long mSenderId = 0;
		int mVoiceLength = 0;
		long mMessageTime = 0L;
		try {
			JSONObject rxJsonObject = new JSONObject(message);
			// Stays 0 when key "4" is missing, which marks the payload as an ordinary chat
			// message.
			int admin = 0;
			if(rxJsonObject.has("4")) {
				admin = rxJsonObject.getInt("4");
				String adminMsg = null;
				if(admin > 0) {
					if (rxJsonObject.has("5"))
						mMessageTime = rxJsonObject.getLong("5");
					if (rxJsonObject.has("0"))
						adminMsg = rxJsonObject.getString("0");
					// Settings are updated before the broadcast, so receivers of the ordered
					// message already see the changed flags.
					handleAdmin(admin);
					// Admin notices are sent with a fixed sender name, sender id 999 and voice
					// length 0; adminMsg stays null if key "0" is absent.
					JApplication.mApp.broadcastOrderedMessage(admin, adminMsg, "客服小艾", 999, 0, mMessageTime); 
				}
				// Code 8 is above zero, so it has already gone through handleAdmin and been
				// broadcast before the sign-out.
				if(admin == 8) {
					// signed out remotely: clear credentials and go back to the login screen
					SettingUtils.getInstance().saveMobile("");
					SettingUtils.getInstance().deletePassword();
					Utils.autoSignOff(JApplication.mContext);
						
					Intent mIntent = new Intent(JApplication.mContext, LoginActivity.class);
					mIntent.putExtra("isAutoLogout", true);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					JApplication.mContext.startActivity(mIntent);
				}
			}
			// Any non-zero code, including a negative one, stops here, so only code 0 reaches the
			// chat path.
			if(admin != 0)
				return;
			// A chat message needs the text, sender name and sender id; without all three it is
			// silently ignored, while voice length and time fall back to 0.
			if(rxJsonObject.has("0") && rxJsonObject.has("2") && rxJsonObject.has("1")) {
				mMessage = rxJsonObject.getString("0");
				mSenderName = rxJsonObject.getString("2");
				mSenderId = rxJsonObject.getLong("1");
				if(rxJsonObject.has("3"))
					mVoiceLength = rxJsonObject.getInt("3");
				if (rxJsonObject.has("5"))
					mMessageTime = rxJsonObject.getLong("5");
				JApplication.mApp.broadcastOrderedMessage(0, mMessage, mSenderName, mSenderId, mVoiceLength, mMessageTime);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			MobclickAgent.reportError(JApplication.mContext, "服务器和客户端之间私聊接口发现错误。");
		}
	}

	@Override
	public void onNotificationClicked(Context context, String title, String description, String customContentString) {
		
	}
	
	/**
	 * Applies one admin code to the stored account settings; codes it has no case for change
	 * nothing, and the return value is always null.
	 */
	private String handleAdmin(int adminCode) {
		switch (adminCode) {
		case 1:
			SettingUtils.getInstance().saveMobileVerified(true);
			// Code 1 marks the mobile as verified, and grants VIP only when the stored gender is
			// 0.
			if(SettingUtils.getInstance().getMyGender() == 0)
				SettingUtils.getInstance().saveMyVip(true);
			break;
		case 2:
			 Toast.makeText(JApplication.mContext, "您的设备和账号将被禁止登陆将爱!", Toast.LENGTH_SHORT).show();
			 Utils.signOff(JApplication.mContext);
			 SettingUtils.getInstance().saveMobile("");
			 SettingUtils.getInstance().deletePassword();
			 break;
		case 3:
			 SettingUtils.getInstance().saveMyVip(false);
			 break;
		case 4:
			SettingUtils.getInstance().saveHeadPhotoPass(4);
			break;
		case 5:
			// Example: a stored value of 2 becomes 1, while 3 or more becomes 4, the same value
			// code 4 sets.
			if(SettingUtils.getInstance().getHeadPhotoPass() <= 2) 
				SettingUtils.getInstance().saveHeadPhotoPass(1);
			else
				SettingUtils.getInstance().saveHeadPhotoPass(4);
			break;
		// Codes 9 and 13 both grant VIP.
		case 9:
		case 13:
			SettingUtils.getInstance().saveMyVip(true);
			break;
		}
		return null;
	}
	
}
