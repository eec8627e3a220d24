/*
 * Reacts to content changes by searching the SMS inbox for a message that contains a fixed
 * verification phrase. It posts the newest match to the given Handler as MSG_RX, with the full
 * message body as the message object. The Handler is also passed to ContentObserver, so onChange
 * runs on that Handler's thread.
 */
package com.brilarix.jahl.view;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

public class SMSDBObserver extends ContentObserver {

	private Context mContext;
	private Handler mHandler;
	private static String TAG = "SMSDBObserver";
	public static final int MSG_RX = 1;
	
	public static final String SMS_URI_ALL = "content://sms/";
	public static final String SMS_URI_INBOX = "content://sms/inbox";
	public static final String SMS_URI_SEND = "content://sms/sent";
	public static final String SMS_URI_DRAFT = "content://sms/draft";
	public static final String SMS_URI_OUTBOX = "content://sms/outbox";
	public static final String SMS_URI_FAILED = "content://sms/failed";
	public static final String SMS_URI_QUEUED = "content://sms/queued";
	
	public interface VerifyCodeCallback {
		public void onSuccess(String VerificationCode);
	}
	
	/**
	 * 
	 * @param handler
	 *            一个处理该observer事件的handler function
	 */
	public SMSDBObserver(Context c, Handler handler) {
		super(handler);
		mContext = c;
		mHandler = handler;
	}

	/**
	 * 建议：尽量重写带参数的这个方法,因为API版本的不同
	 */
	@Override
	public void onChange(boolean selfUpdate) {
		Cursor c = null;
		String verifyMessage = null;
		Uri uri = Uri.parse(SMS_URI_INBOX);
		try {
			// Rows are sorted by date descending, so the first matching row is the newest. A
			// failed query leaves c null, and that change is then ignored.
			c = mContext.getContentResolver().query(uri, null, null,
					null, "date desc");
		} catch (Exception e) {
		}
		if (c != null) {
			Log.i(TAG, "the number of rx is " + c.getCount());
			while(c.moveToNext()){
				String body = c.getString(c.getColumnIndex("body"));
				if (body != null && body.contains("将爱网请您在将爱中认证自己的手机，验证码:")){
					verifyMessage = body;
					break;
				}
			}
			// Every change rescans the whole inbox, so the same message can be posted again on a
			// later change.
			if (verifyMessage != null) {
				mHandler.obtainMessage(MSG_RX, verifyMessage).sendToTarget();
			}
			
			try {
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

}
