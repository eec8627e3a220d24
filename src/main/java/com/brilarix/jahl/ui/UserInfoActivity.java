/*
 * Shows one user's profile page. onCreate takes the user id from the launching intent, or uses the
 * signed-in user's id if there is none, binds the views and requests the profile. The profile
 * reply fills the badges, labels the state tab by gender, loads the photo, starts a separate
 * online-status request and opens the info tab. The like, follow and chat buttons act only once
 * the profile JSON is stored in mUserObj. Like and follow toggle 0/1 flags that decide their
 * icons. Holders of the activity can read the stored JSON and last login time through the public
 * getters.
 */
package com.brilarix.jahl.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.msg.HttpCode;
import com.brilarix.jahl.ui.Fragment.UserInfoFragement;
import com.brilarix.jahl.ui.Fragment.UserStateFragment2;
import com.brilarix.jahl.utils.SettingUtils;
import com.brilarix.jahl.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class  UserInfoActivity extends BaseFragmentActivity implements View.OnClickListener {
	
	private static final String TAG = UserInfoActivity.class.getSimpleName();
	
	private ImageView mOnline;
	private TextView mNickName;
	private ImageView mPhoto;
	private ImageView mPersonalId;
	private ImageView mWeibo;
	private ImageView mLevel;
	private ImageView mMobileVerify;
	private TextView mLike;
	private TextView mFollow;
	private TextView mChat;
	private ImageView mSelectInfoBg;
	private ImageView mSelectStateBg;
	private TextView mInfoTab;
	private TextView mStateTab;
	/**
	 * Only TAB_INFO and TAB_STATE have tab views here; for TAB_VIDEO, updateSelectBg hides both
	 * selection markers.
	 */
	private static final int TAB_INFO = 0;
	private static final int TAB_STATE = 1;
	private static final int TAB_VIDEO = 2;
	
	
	private long mUserId;
	/**
	 * The server sends these as 0 or 1, and the toggles flip them with 1 - x, so 0 becomes 1 and 1
	 * becomes 0.
	 */
	private int mIsMyFavorite = 0;
	private int mIsMyFollow = 0;
	/**
	 * Stays 0 when the profile reply has no lastLoginTime key.
	 */
	private long mLastLoginTime = 0;
	private String mHeadPhotoUrl;
	/**
	 * -1 means no tab has been shown yet, so the first info-tab click passes the mCurrTab !=
	 * TAB_INFO check and builds a fragment.
	 */
	private int mCurrTab = -1;
	/**
	 * Stays 0 when the reply has no gender key, which selects the placeholder photo used for
	 * gender 0.
	 */
	private int mUserGender;

	private ProgressDialog mProgressDialog;
	/**
	 * Null until a profile reply parses; the button and tab listeners use it as the sign that data
	 * is loaded.
	 */
	private JSONObject mUserObj;
	
	/**
	 * Ids of 999 or less start nothing; for example, startMe(ctx, 999) returns without an intent,
	 * while startMe(ctx, 1000) opens the page.
	 */
	public static void startMe(Context ctx, long userId) {
		if(userId > 999) {
			Intent i = new Intent(ctx, UserInfoActivity.class);
			i.putExtra("userId", userId);
			ctx.startActivity(i);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_user_info);
		
		if(getIntent().hasExtra("userId"))
			mUserId = getIntent().getExtras().getLong("userId");
		else mUserId = JApi.sharedAPI().getUserId();
		// initView must run first, because the response handler writes into the views and clicks
		// mInfoTab.
		initView();
		getUserInfo();
	}
	
	private void getUserInfo() {
		// The dialog is indeterminate and cancelable. It is dismissed on success, failed response
		// or failed request, but not in onHit.
		mProgressDialog = ProgressDialog.show(UserInfoActivity.this, null, "正在下载个人资料", true, true);
		JApi.sharedAPI().getUserInfo(UserInfoActivity.this,
				mUserId, new JApi.JApiResponse() {

			// onHit runs the same parser on the result but leaves the progress dialog showing.
			@Override
			public void onHit(String result) {
				handle(result);
			}

			@Override
			public void onResponseSuccess(String response) {
				Log.d(TAG, response);
				mProgressDialog.dismiss();
				handle(response);
			}
			

			// The user, isMyFavorite, isMyFollow and username keys are read without has() checks.
			// If one is missing, a JSONException skips the rest of the update and is reported to
			// analytics. The optional keys are guarded one by one.
			private void handle(String response) {
				try {
					JSONObject root = new JSONObject(response);
					mUserObj = root.getJSONObject("user");

					if (mUserObj != null) {
						mIsMyFavorite = root.getInt("isMyFavorite");
						mIsMyFollow = root.getInt("isMyFollow");
						if(root.has("lastLoginTime"))
							mLastLoginTime = root.getLong("lastLoginTime");
						updateFavoriteIcon();
						updateFollowIcon();
						mNickName.setText(mUserObj.getString("username"));
						if(mUserObj.has("personalId")){
							String personalid = mUserObj.getString("personalId");
							// A badge switches to its verified drawable only for a non-empty
							// value; otherwise it keeps the layout's default image.
							if(personalid != null && !personalid.equals(""))
								mPersonalId.setBackgroundResource(R.drawable.brilarix_auth_person_true);
						}
						if(mUserObj.has("weibo")){
							String weibo = mUserObj.getString("weibo");
							if(weibo != null && !weibo.equals(""))
								mWeibo.setBackgroundResource(R.drawable.brilarix_auth_sina_true);
						}
						if(mUserObj.has("vip")) {
							if (mUserObj.getBoolean("vip")) { // 判断是否会vip
								mLevel.setBackgroundResource(R.drawable.brilarix_auth_vip_true);
							}
						}
						if(mUserObj.has("gender")) {
							mUserGender = mUserObj.getInt("gender");
							// Gender 1 gets the first label; every other value gets the second.
							if (mUserGender == 1) {
								mStateTab.setText("他的动态");
							}else {
								mStateTab.setText("她的动态");
							}
						}
						if(mUserObj.has("mobileVerify")){
							if(mUserObj.getBoolean("mobileVerify")) { // 判断是否会手机认证
								mMobileVerify.setBackgroundResource(R.drawable.brilarix_auth_mobile_true);
							}	
						}
						// With no headPhotoUrl, the placeholder depends on gender: 0 gets one
						// image and any other value gets the other.
						if (mUserObj.has("headPhotoUrl")) {
							mHeadPhotoUrl = mUserObj.getString("headPhotoUrl");
							JApplication.mApp.displayImageBig(mHeadPhotoUrl, mPhoto);
						} else if(mUserGender == 0){
							mPhoto.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
						}else {
							mPhoto.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
						}
						
						// Online status is requested only after the profile has parsed, and the
						// icon changes only when that reply parses.
						JApi.sharedAPI().getOnlineStatus(UserInfoActivity.this, mUserId, new JApi.JApiResponse() {
							@Override
							public void onResponseSuccess(String response) {
								Log.d(TAG, response);
								try {
									JSONObject root = new JSONObject(response);
									int oln = root.getInt("online");
									updateOnlineIcon(oln);
								} catch (JSONException e) {
									e.printStackTrace();
									// If the status reply is malformed, the online icon keeps its
									// layout image, the favorite icon is redrawn and the error is
									// reported.
									updateFavoriteIcon();
									MobclickAgent.reportError(UserInfoActivity.this, "下载Favorite状态数据出错! Id:" + mUserId);
								}
							}

							@Override
							public void onResponseFail(String response, int ret, String description) {
							}

							@Override
							public void onRequestFailed(String what) {
							}

							@Override
							public void onHit(String result) {
							}
						});
						// This click reaches the info tab listener. The listener now passes
						// because mUserObj is set and mCurrTab is still -1, so the info fragment
						// is built.
						mInfoTab.performClick();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					MobclickAgent.reportError(UserInfoActivity.this, "UserInfo个人基本资料数据格式出错! Id:" + mUserId);
				}
			}
			
			@Override
			public void onRequestFailed(String what) {
				mProgressDialog.dismiss();
			}
			
			@Override
			public void onResponseFail(String response, int ret, String description) {
				mProgressDialog.dismiss();
				// Only this code opens the non-cancelable dialog whose OK button finishes the
				// activity; every other failure just closes the progress dialog.
				if (ret == HttpCode.BE_SCREENED) { // At blacklist
					showReportDialog();
				}
			}
		});
	}

	private void initView() {
		
		mNickName =  (TextView) findViewById(R.id.user_center_name);
		
		mOnline = (ImageView) findViewById(R.id.online);
		mPhoto = (ImageView) findViewById(R.id.user_center_headphoto);
		
		mLike = (TextView) findViewById(R.id.like_her);
		mFollow = (TextView) findViewById(R.id.follow_her);
		mChat = (TextView) findViewById(R.id.chat_her);
		
		mPersonalId = (ImageView) findViewById(R.id.brilarix_yhxq_mpersonalId);
		mWeibo = (ImageView) findViewById(R.id.brilarix_yhxq_mweibo);
		mLevel = (ImageView) findViewById(R.id.brilarix_yhxq_mlevel);
		mMobileVerify = (ImageView) findViewById(R.id.brilarix_mobile_verify);
		
		// Makes the photo square, with each side equal to the display width.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPhoto.getLayoutParams();
		lp.width = lp.height = Utils.getDisplayWidth();
		mPhoto.setLayoutParams(lp);
		
		mLike.setOnClickListener(this);
		mFollow.setOnClickListener(this);
		mChat.setOnClickListener(this);

		mInfoTab = (TextView) findViewById(R.id.info_tab);
		mInfoTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clicks before the profile loads, and repeat clicks on the current tab, do
				// nothing, so the fragment is not rebuilt.
				if (mUserObj != null && mCurrTab != TAB_INFO) {
					mCurrTab = TAB_INFO;
					updateHomeInfoFragment();
				}
			}
		});
		mStateTab = (TextView) findViewById(R.id.state_tab);
		mStateTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mUserObj != null && mCurrTab != TAB_STATE) {
					mCurrTab = TAB_STATE;
					updateHomeInfoFragment();
				}
			}
		});
		
		
		mSelectInfoBg = (ImageView) findViewById(R.id.select_info);
		mSelectStateBg = (ImageView) findViewById(R.id.select_state);
	}
	
	/**
	 * Builds a new fragment for mCurrTab, passes mUserId as the userId argument and swaps it into
	 * user_page. Only TAB_INFO and TAB_STATE map to a fragment.
	 */
	private void updateHomeInfoFragment() {
		Fragment f = null;
		switch (mCurrTab) {
		case TAB_INFO:
			f = new UserInfoFragement();
			break;
		case TAB_STATE:
			f = new UserStateFragment2();
			break;
		}
		
		Bundle args = new Bundle();
		args.putLong("userId", mUserId);
		f.setArguments(args);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Tab switches are not recorded, so Back leaves the activity instead of stepping through
		// tabs.
		ft.disallowAddToBackStack();
		ft.replace(R.id.user_page, f);
		// Lets the swap commit even after the activity state was saved, for example when the
		// profile reply arrives while the activity is paused.
		ft.commitAllowingStateLoss();
		
		updateSelectBg();
	}
	
	@Override
	public void onClick(View v) {
		if (mUserObj == null) {
			Toast.makeText(this, "个人资料下载失败，无法点击", Toast.LENGTH_SHORT).show();
			return;
		}
		switch (v.getId()) {
		case R.id.like_her:
			changeFavorite();
			break;
		case R.id.follow_her:
			follow();
			break;
		case R.id.chat_her:
			try {
				// Nothing happens on one's own profile. If both users have the same gender, a
				// toast appears; otherwise chat opens with the name and photo URL, or an empty
				// string if there is no photo.
				if (mUserId != JApi.sharedAPI().getUserId()) {
					// Reads gender straight from the JSON, so a profile without a gender key
					// throws here and is reported instead of opening chat.
					if(mUserObj.getInt("gender") == JApi.sharedAPI().getMyGender()) {
						Toast.makeText(this, "同性之间不可聊天哟", Toast.LENGTH_SHORT).show();
					}else {
						String url = "";
						if(mUserObj.has("headPhotoUrl"))
							url = mUserObj.getString("headPhotoUrl");

						ChatActivity.startMe(this, mUserId, mUserObj.getString("username"), url);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
				MobclickAgent.reportError(this, "会员个人资料数据出错! Id:" + mUserId);
			}
			break;
		}
	}

	/**
	 * Checks run in order: own profile (no-op), same gender (toast), head photo pass below 2
	 * (prompt). The request sends the target state 1 - mIsMyFavorite, so 0 asks for 1. The local
	 * flag flips only on success.
	 */
	private void changeFavorite() {
		if (mUserId != JApi.sharedAPI().getUserId()) {
			if(mUserGender == JApi.sharedAPI().getMyGender()) {
				Toast.makeText(UserInfoActivity.this, "暂不支持同性互相喜欢哦！", Toast.LENGTH_SHORT).show();
			}else if(SettingUtils.getInstance().getHeadPhotoPass() < 2){
				Utils.promptHeadphoto(this);
			} else {
				JApi.sharedAPI().changeFavorite(this,
						mUserId, 1 - mIsMyFavorite, new JApi.JApiResponse() {

					@Override
					public void onHit(String result) {

					}
					
					@Override
					public void onResponseSuccess(String response) {
						Log.d(TAG, response);
						mIsMyFavorite = 1 - mIsMyFavorite;
						updateFavoriteIcon();
					}

					@Override
					public void onResponseFail(String response, int ret, String description) {
						// ERR_INFO_RATE is the only failure that shows a toast; other failures
						// leave the flag and icon unchanged.
						if (ret == HttpCode.ERR_INFO_RATE) {
							Toast.makeText(UserInfoActivity.this, "您的资料不全，请确保头像和基本资料填写完全。", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onRequestFailed(String what) {
					}
				});
			}
		}
	}
	/**
	 * Uses the same guard order as changeFavorite, then calls follow when mIsMyFollow is 0 and
	 * defollow otherwise, with one shared callback.
	 */
	private void follow() {
		if (mUserId != JApi.sharedAPI().getUserId()) {
			if(mUserGender == JApi.sharedAPI().getMyGender()) {
				Toast.makeText(UserInfoActivity.this, "暂不支持同性互相关注哦！", Toast.LENGTH_SHORT).show();
			}else if(SettingUtils.getInstance().getHeadPhotoPass() < 2){
				Utils.promptHeadphoto(this);
			} else {
				if (mIsMyFollow == 0) {
					JApi.sharedAPI().follow(this, mUserId, mChangeFollowResponse);
				} else {
					JApi.sharedAPI().defollow(this, mUserId, mChangeFollowResponse);
				}
			}
		}
	}
	
	/**
	 * A successful reply flips mIsMyFollow without reading the response, so it relies on the
	 * request having matched the current flag.
	 */
	JApi.JApiResponse mChangeFollowResponse = new JApi.JApiResponse() {
		
		@Override
		public void onHit(String result) {
			
		}
		
		@Override
		public void onResponseSuccess(String response) {
			Log.d(TAG, response);
			mIsMyFollow = 1 - mIsMyFollow;
			updateFollowIcon();
		}
		
		@Override
		public void onResponseFail(String response, int ret, String description) {
			if (ret == HttpCode.ERR_INFO_RATE) {
				Toast.makeText(UserInfoActivity.this, "您的资料不全，请确保头像和基本资料填写完全。", Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		public void onRequestFailed(String what) {
			
		}
	};
	
	private void updateFollowIcon() {
		if (mIsMyFollow == 1) {

			// setCompoundDrawables draws only drawables that already have bounds, so each icon is
			// sized to its minimum size first.
			Drawable pullUpDrawable = getResources().getDrawable(R.drawable.brilarix_notice_attention);
			pullUpDrawable.setBounds(0, 0, pullUpDrawable.getMinimumWidth(), pullUpDrawable.getMinimumHeight());

			mFollow.setCompoundDrawables(pullUpDrawable, null, null, null);
			mFollow.setText("已关注");
			
		} else {
			
			Drawable pullUpDrawable = getResources().getDrawable(R.drawable.brilarix_notice_attention_not);
			pullUpDrawable.setBounds(0, 0, pullUpDrawable.getMinimumWidth(), pullUpDrawable.getMinimumHeight());

			mFollow.setCompoundDrawables(pullUpDrawable, null, null, null);
			mFollow.setText("关注");
			
		}
	}

	private void updateFavoriteIcon() {
		if (mIsMyFavorite == 1) {
			
			Drawable pullUpDrawable = getResources().getDrawable(R.drawable.brilarix_notice_like);
			pullUpDrawable.setBounds(0, 0, pullUpDrawable.getMinimumWidth(), pullUpDrawable.getMinimumHeight());

			mLike.setCompoundDrawables(pullUpDrawable, null, null, null);
			mLike.setText("已喜欢");
		} else {

			Drawable pullUpDrawable = getResources().getDrawable(R.drawable.brilarix_notice_like_not);
			pullUpDrawable.setBounds(0, 0, pullUpDrawable.getMinimumWidth(), pullUpDrawable.getMinimumHeight());

			mLike.setCompoundDrawables(pullUpDrawable, null, null, null);
			mLike.setText("喜欢");
		}
	}
	
	private void updateOnlineIcon(int status) {
		// Status 1 shows the online icon. Every other value shows offline.
		if(status == 0) {
			mOnline.setImageResource(R.drawable.brilarix_user_offline);
		}
		else if(status == 1) {
			mOnline.setImageResource(R.drawable.brilarix_user_online);
		}
		else {
			mOnline.setImageResource(R.drawable.brilarix_user_offline);
		}
	}
	
	/**
	 * onResume and onPause are paired so MobclickAgent can time the page session.
	 */
	@Override
	public void onResume() {
	    super.onResume();
	    Log.d(TAG, "onResume");
	    MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    Log.d(TAG, "onPause");
	    MobclickAgent.onPause(this);
	}
	/**
	 * Shows the selection marker under the current tab. When mCurrTab is -1, the markers are left
	 * unchanged. Both tab backgrounds are reset to white on every call.
	 */
	private void updateSelectBg() {
		if (mCurrTab == TAB_INFO) {
			mSelectInfoBg.setVisibility(View.VISIBLE);
			mSelectStateBg.setVisibility(View.INVISIBLE);
		} else if (mCurrTab == TAB_STATE) {
			mSelectInfoBg.setVisibility(View.INVISIBLE);
			mSelectStateBg.setVisibility(View.VISIBLE);
		} else if (mCurrTab == TAB_VIDEO) {
			mSelectInfoBg.setVisibility(View.INVISIBLE);
			mSelectStateBg.setVisibility(View.INVISIBLE);
		}
		
		mStateTab.setBackgroundColor(this.getResources().getColor(R.color.white));
		mInfoTab.setBackgroundColor(this.getResources().getColor(R.color.white));
	}
	/**
	 * Returns the same JSONObject the activity holds, or null before the profile has loaded.
	 */
	public final JSONObject getUserObject() {
		return mUserObj;
	}
	
	/**
	 * The dialog cannot be cancelled, so only OK closes it, and OK finishes the activity. The
	 * custom view is set on the window after show().
	 */
	private void showReportDialog() {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		View mView = LayoutInflater.from(this).inflate(R.layout.brilarix_dialog_pingbi, null);
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCancelable(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(mView);
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.DialogStyle);

		window.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	/**
	 * Returns 0 until a profile reply carrying lastLoginTime has been parsed.
	 */
	public final long getUserLastLoginTime() {
		return mLastLoginTime;
	}
	
}
