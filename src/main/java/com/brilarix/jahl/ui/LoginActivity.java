/*
 * Signs a user in by phone number and password, or through QQ or Weibo authorization, then opens
 * HomeActivity. Password login encrypts both fields, sends them to JApi.userLogin, and on success
 * stores the user id, gender, token and avatar URL. QQ login runs in stages: openid from the QQ
 * login callback, profile from UserInfo, a hop through mHandler, then loginQQ asks the server
 * whether that openid is bound. Weibo login goes through SsoHandler, onActivityResult and
 * AuthListener, then loginSina. Unbound QQ or Weibo accounts are sent to RegisterActivity with the
 * third-party id, a display name and a gender as extras. The fields uid, access_token, screen_name
 * and gender carry state between these asynchronous stages.
 */
package com.brilarix.jahl.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.AccessTokenKeeper;
import com.brilarix.jahl.Constants;
import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.dialog.AutoLogoutDialog;
import com.brilarix.jahl.msg.HttpCode;
import com.brilarix.jahl.utils.Crypto;
import com.brilarix.jahl.utils.ImageUtils;
import com.brilarix.jahl.utils.SettingUtils;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页面.
 */
@SuppressLint("HandlerLeak")
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	/** 该类名 */
	private static final String TAG = LoginActivity.class.getSimpleName();

	/**qq授权对象*/
	public static QQAuth mQQAuth;

	/** 用户手机号输入框 */
	private EditText mUserName;
	/** 用户密码输入框 */
	private EditText mPassWord;
	/** 登录按钮 */
	private ImageView mLoginImg;
	/** 忘记密码 */
	private TextView mForgetPassWord;
	/** 注册新账户 */
	private TextView mRegNewUser;
	/** QQ登录认证 */
	private ImageView mQQLogin;
	/** 新浪微博登录 */
	private ImageView mSinaLogin;
	/** 授权面板 */
	private RelativeLayout mAuthPanle;
	/** 用户名 */
	private String mMobile;
	/** 用户密码 */
	private String mPasswordValue;
	/** 微博认证类 */
	private WeiboAuth mWeiboAuth;
	/** QQ授权信息类 */
	private Tencent mTencent;
	/** 用户授权信息 */
	private Oauth2AccessToken mAccessToken;
	/** 跳转的Intent */
	private Intent mIntent;
	/** 输入法管理对象 */
	private InputMethodManager imm;
	/** 删除手机号按钮 */
	private ImageView mDeletePhoneNum;
	/** 删除密码按钮 */
	private ImageView mDeletePassWord;
	/** 验证是否绑定需要加的参数 */
	private String uid, access_token, screen_name;
	/**
	 * Set to 1 when the QQ profile gender is "男" and to 0 otherwise, then sent as the "gender"
	 * extra to RegisterActivity. The server callbacks declare their own local gender and do not
	 * change this field.
	 */
	private int gender;
	/** 封装用户信息类 */
	private UserInfo mInfo;
	/** 存放登陆界面的顶部空间 */
	private LinearLayout login_top;
	/**
	 * Stays null until the Weibo button is first tapped, so onActivityResult forwards nothing
	 * before then.
	 */
	private SsoHandler mSsoHandler;
	/**
	 * Shared by loginQQ and loginSina. Each call replaces the reference, and the callbacks dismiss
	 * whichever dialog the field holds when they run.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * 异步解析回调
	 */
	Handler mHandler = new Handler() {
		// what == 0 carries the QQ profile JSONObject and continues the QQ login; what == 1
		// carries the avatar Bitmap from the worker thread in updateUserInfo. The Handler is built
		// with the looper of the thread that constructs the activity, which is the main thread.
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				JSONObject response = (JSONObject) msg.obj;
				// nickname获取用户昵称、gender获取用户性别
				if (response.has("nickname")) {
					// If "gender" is missing, getString throws after screen_name is already set,
					// so the name is kept and gender keeps its old value.
					try {
						screen_name = response.getString("nickname");
						if (response.getString("gender").equals("男")) {
							gender = 1;
						} else {
							gender = 0;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Runs even when "nickname" is absent, in which case screen_name keeps any earlier
				// value (null on a fresh activity). uid was already set from the QQ openid.
				loginQQ();
			} else if (msg.what == 1) {
				Bitmap obj = (Bitmap) msg.obj;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_new_login);

		// Only the presence of the extra matters; its value is never read.
		if (getIntent().hasExtra("isAutoLogout")) {
			showDialog();
		}


		// SsoHandler is built from this object when the Weibo button is tapped, so it has to exist
		// before any click.
		mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY",
				"https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		// 创建授权对象
		mQQAuth = QQAuth.createInstance(Constants.QQ.APP_ID,
				getApplicationContext());
		// 创建授权信息的实体类对象
		mTencent = Tencent.createInstance(Constants.QQ.APP_ID, this);

		// Must follow setContentView, because initView looks up views in that layout.
		initView();
		
	}

	private void showDialog() {
		AutoLogoutDialog mDialog = new AutoLogoutDialog(this);
		// Called before show() so the dialog opens without a title bar; a touch outside it does
		// not close it.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
	}

	private void initView() {
		imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		
		login_top = (LinearLayout) findViewById(R.id.login_top);

		mUserName = (EditText) findViewById(R.id.userName);
		mPassWord = (EditText) findViewById(R.id.passWord);
		mLoginImg = (ImageView) findViewById(R.id.login);
		mForgetPassWord = (TextView) findViewById(R.id.forget_PassWord);
		mRegNewUser = (TextView) findViewById(R.id.reg_newUser);
		mQQLogin = (ImageView) findViewById(R.id.qq_login);
		mSinaLogin = (ImageView) findViewById(R.id.sina_login);
		mAuthPanle = (RelativeLayout) findViewById(R.id.auth_panle);
		mDeletePhoneNum = (ImageView) findViewById(R.id.delete_phoneNum);
		mDeletePassWord = (ImageView) findViewById(R.id.delete_passWord);

		mDeletePhoneNum.setOnClickListener(this);
		mDeletePassWord.setOnClickListener(this);
		
		// Adds watchers that show each clear button only while its field has text, so prefilled
		// text set later in this method updates them as well.
		setClickLisenter();

		mUserName.setOnClickListener(this);
		mPassWord.setOnClickListener(this);
		mLoginImg.setOnClickListener(this);
		mForgetPassWord.setOnClickListener(this);
		mRegNewUser.setOnClickListener(this);
		mQQLogin.setOnClickListener(this);
		mSinaLogin.setOnClickListener(this);
		
		// The stored values are the ciphertexts saved by login(), decrypted with the same key
		// string. A null or empty value leaves the field as it is, and a decrypt error is only
		// logged.
		String encryptedMobile = SettingUtils.getInstance().getMobile();
		String password = SettingUtils.getInstance().getPassword();
		if (encryptedMobile != null && !"".equals(encryptedMobile)) {
			try {
				mUserName.setText(Crypto.decrypt("YOUR_CRYPTO_KEY", encryptedMobile));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (password != null && !"".equals(password)) {
			try {
				mPassWord.setText(Crypto.decrypt("YOUR_CRYPTO_KEY", password));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// No stored password clears the field, which also hides the clear button through its
			// watcher.
			mPassWord.setText("");
		}
	}

	// 用户输入框监听事件
	private void setClickLisenter() {
		mUserName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 输入框不为空时，显示删除按钮，否则不显示
				if (s.length() > 0) {
					mDeletePhoneNum.setVisibility(View.VISIBLE);
				} else {
					mDeletePhoneNum.setVisibility(View.INVISIBLE);
				}
			}
		});
		mPassWord.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 输入框不为空时，显示删除按钮，否则不显示
				if (s.length() > 0) {
					mDeletePassWord.setVisibility(View.VISIBLE);
				} else {
					mDeletePassWord.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SSO 授权回调
		if (mSsoHandler != null) {
			// Required for Weibo SSO: the authorization result comes back as an activity result,
			// and this call passes it to AuthListener.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.userName:
			// Asks for the keyboard with mAuthPanle as the target view.
			imm.showSoftInput(mAuthPanle, 0);
			break;
		case R.id.delete_phoneNum:
			mUserName.setText("");
			break;
		case R.id.passWord:
			imm.showSoftInput(mAuthPanle, 0);
			break;
		case R.id.delete_passWord:
			mPassWord.setText("");
			break;
		case R.id.login:
			// The keyboard is hidden before login() so it does not cover the progress dialog.
			imm.hideSoftInputFromWindow(mAuthPanle.getWindowToken(), 0);
			login();
			break;
		case R.id.forget_PassWord:
			// The top area is hidden while the other screen opens; onResume makes it visible again
			// on return.
			login_top.setVisibility(View.GONE);
			mAuthPanle.setVisibility(View.VISIBLE);
			mIntent = new Intent(this, FindPasswordActivity.class);
			startActivity(mIntent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
					R.anim.umeng_fb_slide_out_from_right);
			break;
		case R.id.reg_newUser:
			login_top.setVisibility(View.GONE);
			mAuthPanle.setVisibility(View.VISIBLE);
			mIntent = new Intent(this, RegisterActivity.class);
			startActivity(mIntent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
					R.anim.umeng_fb_slide_out_from_left);
			break;
		case R.id.qq_login:
			// Stage one of QQ login: the openid becomes uid, and updateUserInfo fetches the
			// profile that leads to loginQQ.
			IUiListener listener = new BaseUiListener() {
				@Override
				protected void doComplete(JSONObject values) {
					uid = values.optString("openid");
					updateUserInfo();
				}
			};
			mTencent.login(this, "all", listener);
			break;
		case R.id.sina_login:
			// A new handler is made on each tap and kept in the field so onActivityResult can
			// reach it.
			mSsoHandler = new SsoHandler(this, mWeiboAuth);
		    mSsoHandler.authorize(new AuthListener());
			break;

		default:
			break;
		}
	}

	/**
	 * 用户登录
	 */
	private void login() {
		mMobile = mUserName.getText().toString();
		mPasswordValue = mPassWord.getText().toString();
		// The empty check runs before trimming, so "  " passes here and is encrypted as an empty
		// string.
		if (mMobile != null && !"".equals(mMobile) && mPasswordValue != null && !"".equals(mPasswordValue)) {
			// Cancelable, so Back can close it while the request runs.
			final ProgressDialog dialog = ProgressDialog.show(this, null, "正在登录", true, true);
            try {
            	// The same ciphertexts sent to the server are stored on success, which is why
            	// initView can decrypt them.
            	final String encryptNumber = Crypto.encrypt("YOUR_CRYPTO_KEY", mMobile.trim());
            	final String encryptPwd = Crypto.encrypt("YOUR_CRYPTO_KEY", mPasswordValue.trim());
            	JApi.sharedAPI().userLogin(this, encryptNumber, encryptPwd, new JApi.JApiResponse(){

					@Override
					public void onResponseSuccess(String jsonReply) {
						try {
							JSONObject obj = new JSONObject(jsonReply);
							// A missing "userId" or "gender" throws here and skips every step
							// below; the error is reported and the dialog is still dismissed after
							// the catch.
							long userId = obj.getLong("userId");
							int gender = obj.getInt("gender");
							long previousUserId = SettingUtils.getInstance().getLastUserId();
							// Example: stored 12 and returned 15 calls userChanged; stored 0 (no
							// earlier user) or 15 does not.
							if (previousUserId > 0 && previousUserId != userId) {
								JApplication.mApp.userChanged();
							}
							if (obj.has("userHeaderUrl")) {
								String userHeaderUrl = obj.getString("userHeaderUrl");
								SettingUtils.getInstance().saveMyHeaderUrl(userHeaderUrl);
							} else {
								// Cleared when absent so a previous user's avatar URL is not kept.
								SettingUtils.getInstance().saveMyHeaderUrl(null);
							}
							if (obj.has("token")) {
								// Without a "token" key, the token JApi already holds stays in
								// place.
								JApi.sharedAPI().setMyAuthToken(obj.getString("token"));
							}
							JApi.sharedAPI().setMyUserId(userId);
							JApi.sharedAPI().setMyGender(gender);
							SettingUtils.getInstance().saveMobile(encryptNumber);
							SettingUtils.getInstance().savePassword(encryptPwd);
							Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
							// Clears any activities above an existing HomeActivity so it is not
							// stacked twice.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
							MobclickAgent.reportError(LoginActivity.this, "登录返回数据格式出错!");
						}
						dialog.dismiss();
					}

					@Override
					public void onResponseFail(String jsonReply, int ret,
							String errorMessage) {
						// Only the three listed codes show a message; any other code just closes
						// the dialog.
						dialog.dismiss();
						if (ret == HttpCode.FORBIDDEN_LOGIN) {
							Toast.makeText(JApplication.mContext, "该账号已不能登录", Toast.LENGTH_SHORT).show();
						} else if (ret == HttpCode.BLOCKED_ACCOUNT) {
							Toast.makeText(JApplication.mContext, "该账号被禁止使用", Toast.LENGTH_SHORT).show();
						} else if (ret == HttpCode.BLOCKED_DEVICE) {
							Toast.makeText(JApplication.mContext, "禁止该设备登录将爱", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onRequestFailed(String jsonReply) {
						Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_LONG).show();
						dialog.dismiss();
					}

					@Override
					public void onHit(String jsonReply) {
					}
            		
            	});
            } catch (Exception e1) {
            	// If encryption throws, no request is sent and the exception is only logged.
            	e1.printStackTrace();
            }
		} else {
			Toast.makeText(getApplicationContext(), "请填写完整的手机号和密码", Toast.LENGTH_SHORT).show();
		}
	}
	
    /**
     * 监听返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
 		// Back closes the activity; every key returns false, so the event is never marked as
 		// handled.
 		if	(keyCode == KeyEvent.KEYCODE_BACK){
		    finish();
	    }
        return false;
    }

	/**
	 * 异步登录
	 */
	private void loginQQ() {
		// Precondition: uid holds the QQ openid and screen_name/gender hold the profile values set
		// by mHandler.
		mProgressDialog = ProgressDialog.show(LoginActivity.this, null,
				"正在登陆", true, true);
		JApi.sharedAPI().verifyQQBindle(LoginActivity.this, uid,
				new JApi.JApiResponse() {

					@Override			
					public void onResponseSuccess(String jsonReply) {
						mProgressDialog.dismiss();
						try {
							JSONObject response = new JSONObject(jsonReply);
							// A "user" object in the reply means the openid is bound to an
							// account; otherwise the user goes to registration.
							if (response.has("user")) {// 绑定过
								JSONObject obj = response.getJSONObject("user");
								// The bound-account reply uses "id" and "headPhotoUrl", whereas
								// password login reads "userId" and "userHeaderUrl".
								long userId = obj.getLong("id");
								int gender = obj.getInt("gender");
								long previousUserId = SettingUtils.getInstance().getLastUserId();
								if (previousUserId > 0 && previousUserId != userId) {
									JApplication.mApp.userChanged();
								}
								if (obj.has("headPhotoUrl")) {
									String userHeaderUrl = obj.getString("headPhotoUrl");
									SettingUtils.getInstance().saveMyHeaderUrl(userHeaderUrl);
								} else {
									SettingUtils.getInstance().saveMyHeaderUrl(null);
								}
								if (obj.has("token")) {
									JApi.sharedAPI().setMyAuthToken(obj.getString("token"));
								}
								JApi.sharedAPI().setMyUserId(userId);
								JApi.sharedAPI().setMyGender(gender);
								// Stored exactly as the server returns them, and the password only
								// when a mobile is present.
								if (obj.has("mobile")) {
									SettingUtils.getInstance().saveMobile(obj.getString("mobile"));
									if (obj.has("password")) {
										SettingUtils.getInstance().savePassword(obj.getString("password"));
									}
								}
								Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
								startActivity(intent);
							} else { // 未绑定
								mIntent = new Intent(LoginActivity.this, RegisterActivity.class);
								mIntent.putExtra("QQ", uid);
								mIntent.putExtra("username", screen_name);
								mIntent.putExtra("gender", gender);
								startActivity(mIntent);
								overridePendingTransition(
										R.anim.umeng_fb_slide_in_from_right,
										R.anim.umeng_fb_slide_out_from_left);
							}
						} catch (JSONException e) {
							// The dialog was dismissed at the top of this callback, so a parse
							// error only logs and reports.
							e.printStackTrace();
							MobclickAgent.reportError(JApplication.mContext, "验证QQ是否绑定时返回的消息解析错误，检查接口!");
						}
					}

					@Override
					public void onResponseFail(String jsonReply, int ret,
							String errorMessage) {
						// Any error response is treated like an unbound account and opens
						// registration.
						mProgressDialog.dismiss();
						mIntent = new Intent(LoginActivity.this,
								RegisterActivity.class);
						mIntent.putExtra("QQ", uid);
						mIntent.putExtra("username", screen_name);
						mIntent.putExtra("gender", gender);
						startActivity(mIntent);
						overridePendingTransition(
								R.anim.umeng_fb_slide_in_from_right,
								R.anim.umeng_fb_slide_out_from_left);
					}

					@Override
					public void onRequestFailed(String jsonReply) {
						// A network failure only closes the dialog; no message is shown.
						mProgressDialog.dismiss();
					}

					@Override
					public void onHit(String jsonReply) {

					}

				});
	}

	private void loginSina() {
		mProgressDialog = ProgressDialog.show(LoginActivity.this, null,
				"正在登陆", true, true);
		// Precondition: uid and access_token were set by AuthListener from a valid Weibo token.
		JApi.sharedAPI().verifySinaBindle(this, uid, new JApi.JApiResponse() {

			@Override
			public void onResponseSuccess(String jsonReply) {
				mProgressDialog.dismiss();
				try {
					JSONObject response = new JSONObject(jsonReply);
					if (response.has("user")) {
						JSONObject obj = response.getJSONObject("user");
						long userId = obj.getLong("id");
						int gender = obj.getInt("gender");
						long previousUserId = SettingUtils.getInstance().getLastUserId();
						if (previousUserId > 0 && previousUserId != userId) {
							JApplication.mApp.userChanged();
						}
						if (obj.has("headPhotoUrl")) {
							String userHeaderUrl = obj.getString("headPhotoUrl");
							SettingUtils.getInstance().saveMyHeaderUrl(userHeaderUrl);
						} else {
							SettingUtils.getInstance().saveMyHeaderUrl(null);
						}
						if (obj.has("token")) {
							JApi.sharedAPI().setMyAuthToken(obj.getString("token"));
						}
						JApi.sharedAPI().setMyUserId(userId);
						JApi.sharedAPI().setMyGender(gender);
						if (obj.has("mobile")) {
							SettingUtils.getInstance().saveMobile(obj.getString("mobile"));
							if (obj.has("password")) {
								SettingUtils.getInstance().savePassword(obj.getString("password"));
							}
						}
						Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
						startActivity(intent);
					} else {
						// An unbound Weibo account needs a name and gender for registration, so
						// they are fetched with uid and access_token. The progress dialog was
						// already dismissed, so nothing shows during this request.
						JApi.sharedAPI().getSinaInfo(LoginActivity.this, uid, access_token, new JApi.JApiResponse() {

							@Override
							public void onResponseSuccess(String jsonReply) {
								try {
									JSONObject sinaObj = new JSONObject(jsonReply);
									String mScreen_name = sinaObj.getString("screen_name");
									int userGender;
									// Weibo reports gender as "m" for male; any other value,
									// including "f", becomes 0.
									if (sinaObj.getString("gender").equals("m")) {
										userGender = 1;
									} else {
										userGender = 0;
									}

									mIntent = new Intent(LoginActivity.this,
											RegisterActivity.class);
									mIntent.putExtra("SINA", uid);
									mIntent.putExtra("username", mScreen_name);
									mIntent.putExtra("gender", userGender);
									startActivity(mIntent);
									overridePendingTransition(
											R.anim.umeng_fb_slide_in_from_right,
											R.anim.umeng_fb_slide_out_from_left);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onResponseFail(String jsonReply,
									int ret, String errorMessage) {
								Toast.makeText(LoginActivity.this, "获取信息失败", Toast.LENGTH_LONG).show();
							}

							@Override
							public void onRequestFailed(String jsonReply) {
								Toast.makeText(LoginActivity.this, "请求失败", Toast.LENGTH_LONG).show();
							}

							@Override
							public void onHit(String jsonReply) {
							}

						});
					}
				} catch (JSONException e) {
					mProgressDialog.dismiss();
					e.printStackTrace();
				}
			}

			@Override
			public void onResponseFail(String jsonReply, int ret,
					String errorMessage) {
				mProgressDialog.dismiss();
				mIntent = new Intent(LoginActivity.this, RegisterActivity.class);
				mIntent.putExtra("SINA", uid);
				// Only the QQ handler sets screen_name and gender, so here they carry values from
				// an earlier QQ attempt, or null and 0.
				mIntent.putExtra("username", screen_name);
				mIntent.putExtra("gender", gender);
				startActivity(mIntent);
				overridePendingTransition(
						R.anim.umeng_fb_slide_in_from_right,
						R.anim.umeng_fb_slide_out_from_left);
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

	/**
	 * 用户当前信息自定义的回调
	 */
	private void updateUserInfo() {
		// Without a valid session on mQQAuth nothing is requested, and the QQ flow stops after the
		// openid.
		if (mQQAuth != null && mQQAuth.isSessionValid()) {
			IUiListener listener = new IUiListener() {
				@Override
				public void onError(UiError e) {

				}

				@Override
				public void onComplete(final Object response) {
					// The profile goes through mHandler so screen_name, gender and loginQQ are
					// handled on the main thread.
					Message msg = new Message();
					msg.obj = response;
					msg.what = 0;
					mHandler.sendMessage(msg);

					// The avatar download runs on its own thread. It checks for "figureurl" but
					// reads "figureurl_qq_2"; if that key is missing the exception is swallowed
					// and a null bitmap is still posted.
					new Thread() {
						@Override
						public void run() {
							JSONObject json = (JSONObject) response;
							if (json.has("figureurl")) {
								Bitmap bitmap = null;
								try {
									bitmap = ImageUtils.getbitmap(json
											.getString("figureurl_qq_2"));
								} catch (JSONException e) {
								}
								Message msg = new Message();
								msg.obj = bitmap;
								msg.what = 1;
								mHandler.sendMessage(msg);
							}
						}
					}.start();
				}

				@Override
				public void onCancel() {
				}
			};
			// Built from mQQAuth's token, so it depends on the session checked above.
			mInfo = new UserInfo(this, mQQAuth.getQQToken());
			mInfo.getUserInfo(listener);

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		MobclickAgent.onResume(this);
		// Undoes the hiding done by the forget-password and register taps.
		login_top.setVisibility(View.VISIBLE);
		mAuthPanle.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		// Paired with MobclickAgent.onResume for session tracking.
		MobclickAgent.onPause(this);
	}

	/**
	 * Receives the Weibo SSO result. A valid token is saved through AccessTokenKeeper, its token
	 * and uid are copied into access_token and uid, and loginSina is called.
	 */
	class AuthListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// A null or expired token ends the flow with no message.
			if (mAccessToken != null && mAccessToken.isSessionValid()) {
				// 保存 Token
				AccessTokenKeeper.writeAccessToken(getApplicationContext(),
						mAccessToken);
				access_token = mAccessToken.getToken();
				uid = mAccessToken.getUid();
				Log.v(TAG, String.valueOf(uid));
				loginSina();
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT)
					.show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(LoginActivity.this, "取消", Toast.LENGTH_SHORT).show();
		}
	}

	/** QQ授权登录回调类 */
	private class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
			doComplete((JSONObject) response);
		}

		protected void doComplete(JSONObject values) {
		}

		@Override
		public void onError(UiError e) {
		}

		@Override
		public void onCancel() {
		}
	}

}
