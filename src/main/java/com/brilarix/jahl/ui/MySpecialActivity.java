/*
 * Shows the signed-in user's account page. On creation it finds the views, then requests the
 * account record and fills in phone, nickname, avatar, badge icons and membership expiry from
 * whichever JSON fields are present. Tapping one of the three purchase rows stores a level code
 * and opens PayActivity for a result, and a successful result lights the VIP badge without
 * refetching. The avatar opens the profile screen, and the Weibo and mobile badges open
 * VerificationActivity with this activity's own extras forwarded. If the launching intent carries
 * a bind or verify extra, the matching badge is clicked automatically once the account data has
 * arrived.
 */
package com.brilarix.jahl.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.utils.Crypto;
import com.brilarix.jahl.utils.SettingUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class MySpecialActivity extends BaseActivity implements View.OnClickListener{

	private static final String TAG = MySpecialActivity.class.getSimpleName();

	/**
	 * Request code given to PayActivity; onActivityResult reacts only to results that carry it.
	 */
	private static final int REQ_PAY = 3;

	private ImageView mUserHeader;
	private TextView mNickName;
	private TextView mPhoneTv;
	private TextView mVipTimeTv;
	private ImageView mMobileImg;
	private ImageView mVipImg;
	private ImageView mIdImg;
	private ImageView mSinaImg;
	/**
	 * Carried across recreation through the saved-instance bundle; in this class it is written
	 * only on restore.
	 */
	protected String mTransNumber;
	private long mUserId;
	/**
	 * Level code handed to PayActivity: 10, 11 or 12 for the buy_60, buy_90 and buy_150 rows, set
	 * just before sendRequest.
	 */
	private int mVipLevel;
	private RelativeLayout buy60Layout;
	private RelativeLayout buy90Layout;
	private RelativeLayout buy150Layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_my_special);
		// Read up front so the parse-error report in getUserInfo can include the id.
		mUserId = JApi.sharedAPI().getUserId();
		initView();
		
		// Must follow initView, because the response callback writes into the views it finds.
		getUserInfo();
	}

	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		Log.d(TAG,"onSaveInstanceState");
		// Only a non-null number is saved, so restoring from a bundle without the key gives null
		// again.
		if( mTransNumber != null)
			savedInstanceState.putString("mTransNumber",mTransNumber);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(TAG,"onRestoreInstanceState");
		mTransNumber = savedInstanceState.getString("mTransNumber");
	}
	
	private void initView(){
		this.mUserHeader = (ImageView) findViewById(R.id.userHeader);
		mNickName = (TextView) findViewById(R.id.userName);
		mPhoneTv = (TextView) findViewById(R.id.userPhone);
		mVipTimeTv = (TextView) findViewById(R.id.vipTime);
		mMobileImg = (ImageView) findViewById(R.id.brilarix_special_mobile);
		mVipImg = (ImageView) findViewById(R.id.brilarix_special_vip);
		mIdImg = (ImageView) findViewById(R.id.brilarix_special_id);
		mSinaImg = (ImageView) findViewById(R.id.brilarix_special_sina);
		this.buy60Layout = (RelativeLayout)findViewById(R.id.buy_60_layout);
		this.buy90Layout = (RelativeLayout)findViewById(R.id.buy_90_layout);
		this.buy150Layout = (RelativeLayout)findViewById(R.id.buy_150_layout);
		this.buy60Layout.setOnClickListener(this);
		this.buy90Layout.setOnClickListener(this);
		this.buy150Layout.setOnClickListener(this);
		mUserHeader.setOnClickListener(this);
		mSinaImg.setOnClickListener(this);
		mMobileImg.setOnClickListener(this);
	}
	
	/**
	 * Each field is applied only when present, so a partial reply leaves the other views as the
	 * layout set them. Badges are only ever switched to their true image here. The failure
	 * callbacks are empty, so a failed request leaves the page unfilled.
	 */
	private void getUserInfo() {
		JApi.sharedAPI().getMyAccount(this, new JApi.JApiResponse() {
			
			@Override
			@SuppressLint("SimpleDateFormat")
			public void onResponseSuccess(String jsonReply) {
				JSONObject response;
				try {
					response = new JSONObject(jsonReply);
					if (response != null) {
						// The decrypt step has its own catch, so a bad phone value only skips the
						// phone line and the rest of the reply is still applied.
						try {
							if(response.has("encryptMobile")){
								mPhoneTv.setText("帐号："+Crypto.decrypt("YOUR_CRYPTO_KEY", response.getString("encryptMobile")));
							}
						} catch (Exception e) {
							e.printStackTrace();
						} 
						if(response.has("vip")){
							// Persisted in settings as well as driving the VIP badge further down.
							SettingUtils.getInstance().saveMyVip(response.getBoolean("vip"));
						}
						if(response.has("nickname")){
							mNickName.setText(response.getString("nickname"));
						}
						if(response.has("headPhotoUrl")){
							String hpurl = response.getString("headPhotoUrl");
							JApplication.mApp.displayImage(hpurl,mUserHeader);
						} else {
							// Without a photo URL a placeholder is picked by the stored gender: 1
							// gets one drawable, any other value gets the other.
							if (SettingUtils.getInstance().getMyGender() == 1) {
								mUserHeader.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
							} else {
								mUserHeader.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
							}
						}
						if(response.has("personalId")){
							String personalId = response.getString("personalId");
							// An empty id string is treated the same as an absent one.
							if(personalId!=null&&!personalId.equals("")){
								mIdImg.setBackgroundResource(R.drawable.brilarix_auth_person_true);
							}
						}
						if(response.has("weibo")){
							String weibo = response.getString("weibo");
							if(weibo!=null&&!weibo.equals("")){
								mSinaImg.setBackgroundResource(R.drawable.brilarix_auth_sina_true);
							}
						}
						if(response.has("vip")){
							if(response.getBoolean("vip")){
								mVipImg.setBackgroundResource(R.drawable.brilarix_auth_vip_true);
							}
						}
						if(response.has("mobileVerify")){
							if(response.getBoolean("mobileVerify")){
								mMobileImg.setBackgroundResource(R.drawable.brilarix_auth_mobile_true);
							}
						}
						if(response.has("memberServiceExpire")){
							// The value is a millisecond epoch time formatted as year/month/day in
							// the device's default time zone; 0 means no membership.
							if(response.getLong("memberServiceExpire")!=0){
								SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
								mVipTimeTv.setText("会员期限："+dateFormat.format(response.getLong("memberServiceExpire")));
							}else{
								mVipTimeTv.setText("会员期限：您暂未开通会员");
							}
						}
						// Runs after the views are filled; the click goes through onClick, which
						// forwards the same extras. Weibo binding wins when both extras are
						// present.
						if (getIntent().hasExtra("bindWeiboAtonce")) {
							mSinaImg.performClick();
						}else if (getIntent().hasExtra("mobileVerify")) {
							mMobileImg.performClick();
						}
					} 
				} catch (JSONException e1) {
					e1.printStackTrace();
					// Malformed replies are reported to analytics together with the user id.
					MobclickAgent.reportError(MySpecialActivity.this, "MySpecialActivity个人基本资料数据格式出错! Id:" + mUserId);
				}
			}
			
			@Override
			public void onResponseFail(String jsonReply, int ret, String errorMessage) {
			}
			
			@Override
			public void onRequestFailed(String jsonReply) {
			}
			
			@Override
			public void onHit(String jsonReply) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.userHeader:
			MyInfoActivity.startMe(this);
			break;
		case R.id.buy_60_layout:
			mVipLevel = 10;
			sendRequest();
			break;
		case R.id.buy_90_layout:
			mVipLevel = 11;
			sendRequest();
			break;
		case R.id.buy_150_layout:
			mVipLevel = 12;
			sendRequest();
			break;
		case R.id.brilarix_special_sina:
		case R.id.brilarix_special_mobile:
			// The bind and verify forms are VerificationActivity's, which takes the same extras.
			startActivity(new Intent(this, VerificationActivity.class).putExtras(getIntent()));
			break;

		default:
			break;
		}
	}

	private void sendRequest(){
		Intent i = new Intent(this,PayActivity.class);
		i.putExtra("mVipLevel", mVipLevel);
		startActivityForResult(i, REQ_PAY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only the badge changes; mVipTimeTv keeps the old expiry until the account is fetched
		// again.
		if(requestCode == REQ_PAY && resultCode == RESULT_OK){
			mVipImg.setBackgroundResource(R.drawable.brilarix_auth_vip_true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Paired with onPause so the analytics library can time this page.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
