/*
 * Lets a signed-in user verify a mobile number and bind a Weibo account, and shows which of
 * mobile, Weibo and VIP status are already done. On creation it wires the clicks and fetches the
 * account through JApi; the reply sets the isSina, isVip and isMobile flags and icons, then may
 * auto-click the Weibo or mobile icon depending on intent extras. Mobile binding needs getVeriNum
 * first: it stores the decrypted server code in mVerifyCode and starts a 120-second countdown, and
 * bindMobile compares the typed code against it before calling the server. Weibo binding runs SSO
 * authorization, then AuthListener hands the uid to bindSina, which checks whether the account is
 * already taken before bind posts it.
 */
package com.brilarix.jahl.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.AccessTokenKeeper;
import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.utils.Crypto;
import com.brilarix.jahl.utils.SettingUtils;
import com.brilarix.jahl.utils.Utils;
import com.brilarix.jahl.view.SMSDBObserver;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = VerificationActivity.class.getSimpleName();
	private ImageView mVipImg,mSinaImg,mMobileImg;//已认证，未认证图片
	private EditText mobileTv;//手机号码输入框
	private EditText veri_numTv;//验证码输入框
	private String mPhoneNumber;//手机号
	private ImageView getVeri;//获取验证码
	private TextView bindMobile;//验证
	/**
	 * Read on the countdown's background thread; bindMobile sets it true to stop the count, and
	 * the task's onPreExecute resets it to false.
	 */
	public boolean mStopFlag;//验证码计数停止FLAG
	private TextView mGetVerTv;//验证码计数
	/**
	 * Trimmed text of the code field captured by the last bindMobile call.
	 */
	private String codeEt;
	private TextView mShowBindMobileBtnTv;
	private LinearLayout bindMobileLayout;
	private RelativeLayout mobileTextLayout;
	private TextView mShowVipDetailTv;//查看更多特权
	/**
	 * isSina and isMobile come only from the account reply and from successful binds; onClick uses
	 * them to decide whether to start Weibo authorization or show the mobile form.
	 */
	private boolean isSina;
	private boolean isMobile;
	private boolean isVip;
	private TextView mShowWeiboTv;

	private ProgressDialog mProgressDialog;

	private WeiboAuth mWeiboAuth;
	private SsoHandler mSsoHandler;
	/**
	 * Copied from the token in AuthListener.onComplete; bindSina and bind both send it, so they
	 * must only run after authorization succeeds.
	 */
	private String uid;
	private Oauth2AccessToken mAccessToken;


	//验证码
	private String mVerifyCode;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_verification);


		// Built once and reused for every SsoHandler created in onClick.
		mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");

		// initView must run before getUserInfo because the account reply writes into the views it
		// looks up.
		initView();
		getUserInfo();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Log.d(TAG,"onSaveInstanceState");
	}
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(TAG,"onRestoreInstanceState");
	}
	//初始化控件
	private void initView() {
		mMobileImg = (ImageView) findViewById(R.id.brilarix_special_mobile);//手机图片
		mVipImg = (ImageView) findViewById(R.id.brilarix_special_vip);//VIP图
		mSinaImg = (ImageView) findViewById(R.id.brilarix_special_sina);//微博图
		bindMobileLayout = (LinearLayout) findViewById(R.id.bindMobile_layout);//手机输入布局
		mobileTextLayout = (RelativeLayout)findViewById(R.id.mobile_text_layout);//手机认证条目布局
		mobileTv = (EditText) findViewById(R.id.mobile_number);
		veri_numTv = (EditText) findViewById(R.id.veri_number);
		getVeri = (ImageView) findViewById(R.id.getVeri);
		bindMobile = (TextView) findViewById(R.id.bindMobile);
		mGetVerTv = (TextView) findViewById(R.id.auth_get_Ver_tv);
		mShowBindMobileBtnTv = (TextView) findViewById(R.id.show_bind_btn_tv);
		mShowVipDetailTv = (TextView) findViewById(R.id.show_vip_detail_tv);
		mShowWeiboTv = (TextView) findViewById(R.id.show_weibo_tv);
		mVipImg.setOnClickListener(this);
		mSinaImg.setOnClickListener(this);
		mMobileImg.setOnClickListener(this);
		getVeri.setOnClickListener(this);
		bindMobile.setOnClickListener(this);
		mShowBindMobileBtnTv.setOnClickListener(this);
		mShowVipDetailTv.setOnClickListener(this);
		mShowWeiboTv.setOnClickListener(this);
	}
	//获取用户信息
	private void getUserInfo(){
		// Only the success path is handled; on any failure the icons and flags keep their
		// defaults.
		JApi.sharedAPI().getMyAccount(this, new JApi.JApiResponse() {
			@Override
			public void onResponseSuccess(String jsonReply) {
				try {
					JSONObject response = new JSONObject(jsonReply);
					if (response != null) {
						if(response.has("vip")){
							// The VIP value is saved to settings separately from the icon update
							// further down.
							SettingUtils.getInstance().saveMyVip(response.getBoolean("vip"));
						}
						if(response.has("weibo")){
							String weibo = response.getString("weibo");
							// Any non-empty weibo value counts as bound; a missing key leaves
							// isSina at its default false.
							if(weibo!=null && !weibo.equals("")){
								mSinaImg.setBackgroundResource(R.drawable.brilarix_special_sina_down);
								isSina = true;
								mShowWeiboTv.setText("已绑定");
								mShowWeiboTv.setEnabled(false);
							}else{
								isSina = false;
							}
						}if (response.has("vip")) {//已经认证过VIP了
							if(response.getBoolean("vip")){
								mVipImg.setBackgroundResource(R.drawable.brilarix_special_vip_down);
								isVip = true;
							}else{
								isVip = false;
							}
						}if(response.has("mobileVerify")){//已经认过手机了
							if(response.getBoolean("mobileVerify")){
								mMobileImg.setBackgroundResource(R.drawable.brilarix_special_phone_down);
								isMobile = true;
								mShowBindMobileBtnTv.setText("已绑定");
							}else{
								isMobile = false;
								mShowBindMobileBtnTv.setText("绑定");
							}
						}
						// The click is simulated only after the flags are set, so onClick sees the
						// fetched state; for example, if isSina is already true, the Weibo click
						// does nothing. bindWeiboAtonce takes precedence over mobileVerify.
						if(getIntent().hasExtra("bindWeiboAtonce")){//如果从登录界面绑定微博过来的
                             mSinaImg.performClick();
						}
						else if(getIntent().hasExtra("mobileVerify")){//从个人中心过来的绑定手机的
                            mMobileImg.performClick();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// The report includes the current user id so a malformed reply can be traced.
					MobclickAgent.reportError(VerificationActivity.this,"VerificationActivity个人基本资料数据格式出错! Id:"+JApi.sharedAPI().getUserId());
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
		// Icons and their text labels share cases, so both trigger the same action.
		switch (v.getId()){
            case R.id.brilarix_special_vip:
            case R.id.show_vip_detail_tv:
				Intent intent = new Intent(this,MySpecialActivity.class);
				startActivity(intent);
	            break;
			case R.id.brilarix_special_sina://微博认证
			case R.id.show_weibo_tv:
				if(!isSina){
					mSsoHandler = new SsoHandler(this, mWeiboAuth);
					mSsoHandler.authorize(new AuthListener());
				}
				break;
			case R.id.getVeri://获取验证码
				// Drops any earlier SMS observer before getVeriNum registers a new one, so only
				// one callback fills the code field.
				JApplication.mApp.unregisterSMSDbObserver();
				getVeriNum();
				break;
			case R.id.brilarix_special_mobile:
			case R.id.show_bind_btn_tv://显示绑定手机界面
				    // Opening the form hides the mobile status row; an already verified number
				    // only gets a toast.
				    if(!isMobile){
					    mobileTextLayout.setVisibility(View.GONE);
					    bindMobileLayout.setVisibility(View.VISIBLE);
				    }else{
					    Toast.makeText(VerificationActivity.this, "请勿多次绑定手机号码.", Toast.LENGTH_SHORT).show();
				    }
				break;
			case R.id.bindMobile://验证手机号码
				bindMobile();
				break;

		}

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// SSO 授权回调
		// 重要：发起 SSO 登陆的Activity 必须重写 onActivityResult
		if (requestCode == 32973 && mSsoHandler != null)
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);//回调，一定要设置
	}

	//绑定手机号码
	private void bindMobile(){
		mPhoneNumber = mobileTv.getText().toString().trim();//输入的手机号
		codeEt = veri_numTv.getText().toString().trim();
		// An empty phone number is reported before an empty code, and either case returns without
		// stopping the countdown.
		if(mPhoneNumber == null || "".equals(mPhoneNumber)){
			Toast.makeText(this,"手机号不能为空", Toast.LENGTH_LONG).show();
			return;
		}else if(codeEt == null || "".equals(codeEt)){
			Toast.makeText(this,"验证码不能为空", Toast.LENGTH_LONG).show();
			return;
		}else{
			// The countdown stops whether or not the code matches. For example, typed "1234"
			// against a stored "1234" sends the request, while "1235" only shows the error toast.
			mStopFlag = true;//停止计数
			if (mVerifyCode != null){
				if(mVerifyCode.equals(codeEt)){//如果验证码输入的正确
					final ProgressDialog dialog = ProgressDialog.show(this, null, "正在验证", true, true);
					// Sends the stored password and the typed code, not the phone number.
					JApi.sharedAPI().bindMobile(VerificationActivity.this, SettingUtils.getInstance().getPassword(), codeEt, new JApi.JApiResponse() {
						@Override
						public void onResponseSuccess(String jsonReply) {

							if(dialog.isShowing()){
								dialog.dismiss();
							}
							// The verified flag is saved before encryption; if encryption throws,
							// the icon and isMobile stay unchanged, yet the success toast still
							// shows and the form is hidden.
							SettingUtils.getInstance().saveMobileVerified(true);
							try{
								String encryptNumber = Crypto.encrypt("YOUR_CRYPTO_KEY", mPhoneNumber);
								SettingUtils.getInstance().saveMobile(encryptNumber);
								mMobileImg.setBackgroundResource(R.drawable.brilarix_special_phone_down);
								isMobile = true;
							}catch(Exception e){
								e.printStackTrace();
							}
							Toast.makeText(VerificationActivity.this, "验证成功", Toast.LENGTH_SHORT).show();
							bindMobileLayout.setVisibility(View.GONE);
						}

						@Override
						public void onResponseFail(String jsonReply, int ret, String errorMessage) {
							if(dialog.isShowing()){
								dialog.dismiss();
							}
							//认证失败
							Toast.makeText(VerificationActivity.this, "验证失败", Toast.LENGTH_SHORT).show();

						}

						@Override
						public void onRequestFailed(String jsonReply) {
							if(dialog.isShowing()){
								dialog.dismiss();
							}
						}

						@Override
						public void onHit(String jsonReply) {

						}
					});
				}else{
					Toast.makeText(this, "验证码错误", Toast.LENGTH_LONG).show();
				}
		    }
	   }
	}


	//获取验证码
	private void getVeriNum() {
		//注册数据库监听
		JApplication.mApp.registerSMSDbObserver(this, new SMSDBObserver.VerifyCodeCallback() {
			@Override
			public void onSuccess(String code) {
				if(veri_numTv!=null){
					veri_numTv.setText(code);
				}
			}
		});
		//申请验证码
		mPhoneNumber = mobileTv.getText().toString().trim();//输入的手机号
		// The number must be non-empty and pass Utils.isMobilePhoneNumber before any request is
		// made.
		if(mPhoneNumber != null && !"".equals(mPhoneNumber)&& Utils.isMobilePhoneNumber(mPhoneNumber)){
			JApi.sharedAPI().getVerifyCode(this, mPhoneNumber, JApi.sharedAPI().getUserId(), new JApi.JApiResponse() {
				@Override
				public void onResponseSuccess(String jsonReply) {
					try {
						JSONObject obj = new JSONObject(jsonReply);
						// Uses the same key that later encrypts the saved number. Any exception,
						// such as a missing field or a failed decryption, is reported, and the
						// countdown does not start.
						mVerifyCode = Crypto.decrypt("YOUR_CRYPTO_KEY", obj.getString("code"));
						mGetVerTv.setVisibility(View.VISIBLE);
						// A new task is started on each success, and its onPreExecute clears
						// mStopFlag.
						VerificationProgressAsyncTask progressTask = new VerificationProgressAsyncTask();
						progressTask.execute();

					} catch (Exception e) {
						MobclickAgent.reportError(VerificationActivity.this,
								"验证手机服务器数据出错!");
						e.printStackTrace();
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
		}else{
			Toast.makeText(this,"请输入正确的手机号码", Toast.LENGTH_SHORT).show();
		}

	}

	//绑定微博
	private void bindSina() {
		// Kept in a field because bind, or this method's callbacks, must dismiss it later.
		mProgressDialog = ProgressDialog.show(this, null, "正在绑定", true, true);
		JApi.sharedAPI().verifySinaBindle(this,uid,new JApi.JApiResponse() {
			@Override
			public void onResponseSuccess(String jsonReply) {
				try {
					JSONObject response = new JSONObject(jsonReply);
					// A "user" key means the Weibo account already belongs to someone. With
					// bindWeiboAtonce, the result is OK when that id equals the stored own id and
					// CANCELED otherwise; without the extra the screen stays open.
					if(response.has("user")){//已经绑定了
						Toast.makeText(VerificationActivity.this, "该微博帐号已经被使用，您可以用此微博帐号直接登录或者换其他微博帐号绑定",
								Toast.LENGTH_LONG).show();
						mProgressDialog.dismiss();
						if(getIntent().hasExtra("bindWeiboAtonce")){  //绑定失败了第二个登录用户
							long userId = response.getJSONObject("user").getLong("id");
							if(userId ==  SettingUtils.getInstance().getMyUserId()){ //已经登陆上一个帐号，提示已经绑定过， return RESULT_OK
								setResult(RESULT_OK,null);
							}else{                                              //没有登陆帐号，就return RESULT_CANCELED
								setResult(RESULT_CANCELED,null);
							}
							finish();
						}
					}else{//执行绑定操作
						// The dialog stays open here; bind's callbacks dismiss it.
						bind("weibo");
					}

				}catch (JSONException e) {
					mProgressDialog.dismiss();
					e.printStackTrace();
				}
			}

			@Override
			public void onResponseFail(String jsonReply, int ret, String errorMessage) {
				mProgressDialog.dismiss();
			}

			@Override
			public void onRequestFailed(String jsonReply) {
				mProgressDialog.dismiss();
			}

			@Override
			public void onHit(String jsonReply) {

			}
		});
	}

	//绑定更新
	private void  bind(String tag){
		// The tag "weibo" names the binding type passed to the server along with the uid.
		JApi.sharedAPI().bundSina(this,tag, uid, new JApi.JApiResponse() {
			@Override
			public void onResponseSuccess(String jsonReply) {
				mSinaImg.setBackgroundResource(R.drawable.brilarix_special_sina_down);
				Toast.makeText(VerificationActivity.this, "绑定成功，以后你可以用此帐号登录将爱约会", Toast.LENGTH_LONG).show();
				mSinaImg.setBackgroundResource(R.drawable.brilarix_special_sina_down);
				mProgressDialog.dismiss();
				// Without bindWeiboAtonce the activity stays open after success.
				if(getIntent().hasExtra("bindWeiboAtonce")){//绑定成功了第一个登录用户
					setResult(RESULT_OK,null);
					finish();
				}
			}

			@Override
			public void onResponseFail(String jsonReply, int ret, String errorMessage) {
				Toast.makeText(VerificationActivity.this, "绑定失败，再来一次",Toast.LENGTH_LONG).show();
				mProgressDialog.dismiss();
				// Both failure paths end the screen with CANCELED only when it was opened for an
				// immediate Weibo bind.
				if(getIntent().hasExtra("bindWeiboAtonce")){//绑定失败了第一个登录用户
					setResult(RESULT_CANCELED,null);
					finish();
				}
			}

			@Override
			public void onRequestFailed(String jsonReply) {
				mProgressDialog.dismiss();
				if(getIntent().hasExtra("bindWeiboAtonce")){//绑定失败了第二个登录用户
					setResult(RESULT_CANCELED,null);
					finish();
				}
			}

			@Override
			public void onHit(String jsonReply) {

			}
		});
	}

	/**
	 * 微博认证授权回调类。
	 * 1. SSO 授权时，需要在 {@link #onActivityResult} 中调用 {@link SsoHandler#authorizeCallBack} 后，
	 *    该回调才会被执行。
	 * 2. 非 SSO 授权时，当授权结束后，该回调就会被执行。
	 * 当授权成功后，请保存该 access_token、expires_in、uid 等信息到 SharedPreferences 中。
	 */

	class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// An invalid or missing token is ignored, so nothing is bound and the screen stays as
			// it was.
			if (mAccessToken != null && mAccessToken.isSessionValid()) {
				// 当 Token 有效时，将 Token 存储到 SharedPreferences 中
				AccessTokenKeeper.writeAccessToken(getApplicationContext(), mAccessToken);

				// uid must be set before bindSina, which reads it.
				uid  = mAccessToken.getUid();
				bindSina();//微博绑定
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			// An authorization error ends the screen only in the immediate-bind flow; otherwise it
			// is silent.
			if(getIntent().hasExtra("bindWeiboAtonce")){  //绑定失败了第二个登录用户
				setResult(RESULT_CANCELED,null);
				finish();
			}

		}

		@Override
		public void onCancel() {
			// Cancelling closes the screen in the immediate-bind flow and only shows a toast
			// otherwise.
			if(getIntent().hasExtra("bindWeiboAtonce")){
				setResult(RESULT_CANCELED,null);
				finish();
			}else {
				Toast.makeText(VerificationActivity.this,
						"取消", Toast.LENGTH_SHORT).show();
			}
		}
	}




	/**
	 * 获取验证码，倒计时
	 */
	class VerificationProgressAsyncTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Trace: publishes 120, decrements to 119, sleeps one second, and so on; after
			// publishing 1 the count reaches 0 and the loop breaks after one more sleep, so about
			// 120 seconds pass unless mStopFlag ends it sooner.
			int count = 120;
			while (!mStopFlag) {
				publishProgress(count);
				count--;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (count == 0) {
					break;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread and hides the counter whether the time ran out or the count
			// was stopped.
			mGetVerTv.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background loop starts, so an earlier stop does not
			// end the new countdown at once.
			mStopFlag = false;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			int value = values[0];
			// Each published second replaces the counter text.
			mGetVerTv.setText(String.valueOf(value));
		}
	}



	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG,"onResume");
		// Pairs with MobclickAgent.onPause so the analytics session covers the time this screen is
		// visible.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG,"onPause");
		MobclickAgent.onPause(this);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The observer is held by the application object, which outlives this activity, so it is
		// released here.
		JApplication.mApp.unregisterSMSDbObserver();
	}

}
