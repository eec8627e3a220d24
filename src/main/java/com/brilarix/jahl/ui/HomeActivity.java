/*
 * Runs the app's five-tab home screen and the work that starts once a user lands on it. onCreate
 * wires up the tab bar and picks a starting tab by simulating a click. It then starts location,
 * profile sync, update checks and, when due, a recommendation screen. Tab clicks restyle the icons
 * and funnel into updateHomeInfoFragment, which swaps in a freshly built fragment held in
 * mFragment. The unread check and the push receiver read that field to decide whether to tell the
 * chat fragment directly. The push receiver and the location report are active only between
 * onResume and onPause, and two back presses within two seconds leave to the launcher.
 */
package com.brilarix.jahl.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.brilarix.jahl.Constants;
import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.db.ChatHistoryDbManager;
import com.brilarix.jahl.db.FileDbManager;
import com.brilarix.jahl.receiver.ActivityExitBroadcastReceiver;
import com.brilarix.jahl.ui.Fragment.ChatFragment2;
import com.brilarix.jahl.ui.Fragment.MainFragment;
import com.brilarix.jahl.ui.Fragment.MatchFragment;
import com.brilarix.jahl.ui.Fragment.MyFragment;
import com.brilarix.jahl.ui.Fragment.QuanFragment;
import com.brilarix.jahl.utils.SettingUtils;
import com.brilarix.jahl.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends FragmentActivity implements
		View.OnClickListener {
	private static final String TAG = HomeActivity.class.getSimpleName();
	/**
	 * Tab ids are only compared with mCurrTab, so their values just need to differ from each other
	 * and from the initial 0.
	 */
	private static final int TAB_CHAT = 5;
	private static final int TAB_RECOMMEND = 1;
	private static final int TAB_MY = 2;
	private static final int TAB_QUAN = 3;
	private static final int TAB_SQUARE = 4;

	private ActivityExitBroadcastReceiver mActivityExitReceiver;

	private FragmentManager mFm;
	/**
	 * Holds the fragment most recently placed in R.id.home_fragments, or null before the first tab
	 * switch; isInstance checks on it decide whether the chat fragment is showing.
	 */
	private Fragment mFragment;
	/**
	 * Starts at 0, which matches no tab, so the first performClick in onCreate always passes the
	 * "already on this tab" check and builds a fragment.
	 */
	private int mCurrTab = 0;
	private ImageView mSearchIv;
	private ImageView mForumIv;
	private ImageView mMyIv;
	private ImageView mRecommendIv;
	private ImageView mChatIv;
	private ImageView mUnreadMsgIv;
	private RelativeLayout mChat;
	private RelativeLayout mRecommend;
	private LinearLayout mMy;
	private RelativeLayout mQuan;
	private RelativeLayout mSquare;
	private ProgressDialog mProgressBar;
	/**
	 * Set by the first back press and reset by mHandler two seconds later; a back press while it
	 * is true leaves to the launcher.
	 */
	private boolean bQuit = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// No fragment is restored: the tab is built anew below, and a restored tab's pages (in this
		// activity's manager, support-v4 r7) would be found by the new pager with their views
		// left in the old one.
		super.onCreate(null);
		setContentView(R.layout.brilarix_activity_home);
		exitPreviousActivity();
		mFm = getSupportFragmentManager();
		initView();

		mActivityExitReceiver = new ActivityExitBroadcastReceiver(this)
		.register();
		mActivityExitReceiver.register();

		Intent intent = getIntent();
		// A launch from the notification bar needs a logged-in user. With a stored id of 0 it goes
		// to the login screen and returns before location, profile and update work start.
		// Otherwise the chat tab opens; a normal launch opens TAB_MY, which shows MainFragment.
		if(intent.hasExtra("fromNotificationBar")){
			if(SettingUtils.getInstance().getMyUserId() == 0){
				startActivity(new Intent(this, LoginActivity.class));
				finish();
				return;
			}
			mChat.performClick();
		}else{
			mMy.performClick();
		}
		
		// The location service started here is stopped in onDestroy.
		JApplication.mApp.startLocationService(this);
		getMyUserInfo();
		checkNewVersion();
		JApplication.mApp.checkPushInfoForCurrUser();
		Log.d(TAG, "HomeActivity launched.");
		
		/* 新的推荐规则 */
		long oneMon = 2592000000L;
		// oneMon is 30 days in milliseconds (30 × 86,400,000 = 2,592,000,000). The recommendation
		// screen opens right after registration, or when more than that has passed since the
		// stored time; for example, 31 days gives 2,678,400,000, which is greater than oneMon.
		// Saving the current time afterwards holds it back for another 30 days.
		long interval = Calendar.getInstance().getTimeInMillis() - SettingUtils.getInstance().getLastQunHiTime();
		Log.d(TAG, "oneMon:" + oneMon + ",interval:" + interval);
        if(intent.hasExtra("register_success") || interval > oneMon){
        	Intent i = new Intent(this, RecommendActivity.class);
        	startActivity(i);
        	SettingUtils.getInstance().saveLastQunHiTime(Calendar.getInstance().getTimeInMillis());
        }
        SettingUtils.getInstance().setNotFirstIn();
        /* 判断是否为新注册用户，umeng统计 */
        if(intent.hasExtra("register_success")){
        	umengRegister();
        }
	}
	
	private String msg;
	/**
	 * Reads the UMENG_CHANNEL meta-data from the manifest and logs an analytics event whose id
	 * ends with that channel; if the lookup throws, msg keeps whatever value it already had.
	 */
	public void umengRegister(){
		try{
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);//PackageManager.GET_META_DATA 为固定写法
			msg = info.metaData.getString("UMENG_CHANNEL");
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		MobclickAgent.onEvent(this, "register_new_user_" + msg);
	}

	/**
	 * Toggles only the tab-bar badge; checkUnreadMessage passes the combined chat and notice
	 * state, and the push receiver always passes true.
	 */
	public void updateUnreadMsg(boolean hasUnreadMessage) {
		Log.d(TAG, "updateUnreadMsg() " + hasUnreadMessage);
		if (hasUnreadMessage == true) {
			mUnreadMsgIv.setVisibility(View.VISIBLE);
		} else {
			mUnreadMsgIv.setVisibility(View.GONE);
		}
	}

	/**
	 * Fetches the current user's profile, caches its fields in SettingUtils, then may show one of
	 * two one-time upload prompts. The failure callbacks do nothing, so the cached values stay as
	 * they were.
	 */
	private void getMyUserInfo() {
		JApi.sharedAPI().getUserInfo(this, JApi.sharedAPI().getUserId(), new JApi.JApiResponse() {
			@Override
			public void onResponseSuccess(String jsonReply) {
				Log.d(TAG, jsonReply);
				try {
					JSONObject mUserObj = new JSONObject(jsonReply)
					.getJSONObject("user");
					SettingUtils.getInstance().saveMyUsename(mUserObj.getString("username"));
					SettingUtils.getInstance().saveMyAge(mUserObj.getInt("age"));
					SettingUtils.getInstance().saveMyGender(mUserObj.getInt("gender"));
					if(mUserObj.has("currProvince")){
						SettingUtils.getInstance().saveMyCurrProvince((Integer)mUserObj.get("currProvince"));
					}
					if(mUserObj.has("currCity")){
						SettingUtils.getInstance().saveMyCurrCity((Integer)mUserObj.get("currCity"));
					}
					if(mUserObj.has("personalId")){
						SettingUtils.getInstance().saveMyPersonalId(((String)mUserObj.get("personalId")));
					}
					if (mUserObj.has("vip")) {
						SettingUtils.getInstance().saveMyVip(mUserObj.getBoolean("vip"));
					}else{
						SettingUtils.getInstance().saveMyVip(false);
					}
					
					// The photo-pass code depends on two facts. With headPhotoUrl present, a
					// rawHeadPhotoUrl that exists and does not start with AUDIT_FAIL_PREFIX gives
					// 3, and anything else gives 4. With headPhotoUrl absent, the same raw-URL
					// test gives 2 or 0.
					if(mUserObj.has("headPhotoUrl")){
						SettingUtils.getInstance().saveMyHeaderUrl(mUserObj.getString("headPhotoUrl"));
						if (mUserObj.has("rawHeadPhotoUrl")
								&& !mUserObj.getString("rawHeadPhotoUrl").startsWith(Constants.AUDIT_FAIL_PREFIX)) {
							SettingUtils.getInstance().saveHeadPhotoPass(3);
						} else {
							SettingUtils.getInstance().saveHeadPhotoPass(4);
						}
					}else{
						SettingUtils.getInstance().saveMyHeaderUrl(null);
						if (mUserObj.has("rawHeadPhotoUrl")
								&& !mUserObj.getString("rawHeadPhotoUrl").startsWith(Constants.AUDIT_FAIL_PREFIX)) {
							SettingUtils.getInstance().saveHeadPhotoPass(2);
						} else {
							SettingUtils.getInstance().saveHeadPhotoPass(0);
						}
					}
					
					// Each flag is saved before its dialog shows, so each prompt appears at most
					// once while those flags stay saved. The photo prompt takes priority when the
					// code is 0. For example, a user with no head photo and no pictures sees the
					// photo prompt now and the pictures prompt on a later launch.
					if(SettingUtils.getInstance().getHeadPhotoPass() == 0 && !SettingUtils.getInstance().hadShown1000()){
						SettingUtils.getInstance().saveShown1000(true);
						AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
						builder.setTitle("完善资料");
						builder.setIcon(R.drawable.icon_small);
						builder.setMessage("有头像收到信件的比率将会提高1000%！");
						builder.setPositiveButton("现在上传", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MyInfoActivity.startMe(HomeActivity.this);
							}
						});
						builder.setNegativeButton("知道了", null);
						builder.create().show();
					}else if(!mUserObj.has("picturesUrl") && !SettingUtils.getInstance().hadShown800()){
						SettingUtils.getInstance().saveShown800(true);
						AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
						builder.setTitle("上传照片");
						builder.setIcon(R.drawable.icon_small);
						builder.setMessage("传更多生活照才能大大提升异性关注度与展示度");
						builder.setPositiveButton("现在上传", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MyInfoActivity.startMe(HomeActivity.this);
							}
						});
						builder.setNegativeButton("知道了", null);
						builder.create().show();
					}
					return;
				} catch (JSONException e) {
					e.printStackTrace();
					// Parse errors are reported to the analytics service with the user id; fields
					// saved before the failing key stay saved.
					MobclickAgent.reportError(HomeActivity.this, "Home个人基本资料数据格式出错! Id:" + JApi.sharedAPI().getUserId());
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
	
	/**
	 * The download listener brackets a download with a cancelable progress dialog, stored in
	 * mProgressBar so the end callback can reach it.
	 */
	private void checkNewVersion(){
		autoUpdate();
		UmengUpdateAgent.setDownloadListener(new UmengDownloadListener() {
			
			@Override
		    public void OnDownloadStart() {
				Log.d(TAG, "OnDownloadStart");
				mProgressBar = ProgressDialog.show(HomeActivity.this, "提示", "正在下载将爱新版本", true, true);
		    }
			
			@Override
		    public void OnDownloadUpdate(int progress) {
				Log.d(TAG, "OnDownloadUpdate");
		    }

			@Override
		    public void OnDownloadEnd(int status, String downloadPath) {
				Log.d(TAG, "OnDownloadEnd");
				// The dialog was created cancelable, so the user may already have dismissed it;
				// isShowing guards the second dismiss.
				if(mProgressBar.isShowing()){
					mProgressBar.dismiss();
				}
		    }
		});
	}
	
	/**
	 * Sets the update agent to check on any network and to send results to the listener rather
	 * than to its own automatic popup; only status 0 leads to the update dialog.
	 */
	private void autoUpdate(){
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
		    @Override
		    public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {
		        switch (updateStatus) {
		        case 0: // has update
		        	Log.d(TAG, "发现将爱新版本");
		            showUpdate(updateInfo);
		            break;
		        case 1: // has no update
		        	Log.d(TAG, "没有更新");
		            break;
		        case 2: // none wifi
		        	Log.d(TAG, "没有wifi连接， 只在wifi下更新");
		            break;
		        case 3: // time out
		        	Log.d(TAG, "超时");
		            break;
		        }
		    }
		});
		UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {
		    @Override
		    public void onClick(int status) {
		    }
		});
	}
	
	private void showUpdate(UpdateResponse updateInfo){
		Log.d(TAG, "showUpdate()");
		UmengUpdateAgent.showUpdateDialog(this, updateInfo);
	}

	/**
	 * Sends the shared exit action so that other activities listening for it can close when the
	 * home screen opens.
	 */
	private void exitPreviousActivity() {
		Intent intent = new Intent();
		intent.setAction("com.brilarix.exit");
		sendBroadcast(intent);
	}

	/**
	 * Undoes what onCreate started: the exit receiver, the location service and this activity's
	 * pending API requests.
	 */
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
		mActivityExitReceiver.unregister();
		JApplication.mApp.stopLocationService();
		JApi.sharedAPI().cancelRequests(this);
	}

	/**
	 * Each tab container gets this activity as its click listener; the image views are only
	 * restyled inside onClick.
	 */
	private void initView() {
		mChat = ((RelativeLayout) findViewById(R.id.home_chat));
		mRecommend = ((RelativeLayout) findViewById(R.id.home_recommend));
		mMy = ((LinearLayout) findViewById(R.id.home_my));
		mQuan = ((RelativeLayout) findViewById(R.id.home_quan));
		mSquare = ((RelativeLayout) findViewById(R.id.home_square));

		mChatIv = ((ImageView) findViewById(R.id.home_chat_iv));
		mUnreadMsgIv = ((ImageView) findViewById(R.id.home_unread_iv));
		mRecommendIv = ((ImageView) findViewById(R.id.home_recommend_iv));
		mMyIv = ((ImageView) findViewById(R.id.home_brilarix_iv));
		mSearchIv = ((ImageView) findViewById(R.id.home_search_iv));
		mForumIv = ((ImageView) findViewById(R.id.home_my_iv));

		mChat.setOnClickListener(this);
		mRecommend.setOnClickListener(this);
		mMy.setOnClickListener(this);
		mQuan.setOnClickListener(this);
		mSquare.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		MobclickAgent.onResume(this);
		// The last known location is reported only when Utils.checkReportStatus approves it. A
		// successful report saves both the location and the report time in SettingUtils.
		JApplication.mApp.getLastLocationAsync(new JApplication.LocationUpdateCallback() {
			@Override
			public void update(final BDLocation location) {
				Log.d(TAG, "getLastLocationAsync:update");
				if (location == null) {
					Log.d(TAG, "getLastLocationAsync:update null");
					return;
				}
				if(Utils.checkReportStatus(HomeActivity.this, location)){
					JApi.sharedAPI().reportLocation(HomeActivity.this, location, new JApi.JApiResponse() {

								@Override
								public void onHit(String jsonReply) {
								}

								@Override
								public void onResponseSuccess(String jsonReply) {
									Log.d(TAG, "report location success.");
									SettingUtils.getInstance().saveLastReportLocation(location);
									SettingUtils.getInstance().saveLastLocationReportTime(Calendar.getInstance().getTimeInMillis());
								}

								@Override
								public void onResponseFail(String jsonReply, int ret, String errorMessage) {
								}

								@Override
								public void onRequestFailed(String jsonReply) {
								}

							});
				}
			}
		});

		// register the broadcast for the incoming messages:
		registerMsgBroadcast(broadcastRec);

		// check the unread message numbers:
		checkUnreadMessage();
		
		//匹配到用户
		if(SettingUtils.getInstance().hasIncomingMatcher()){
			// The stored matcher flag comes from the "more" field of the last match response, so
			// pending matches are fetched again on every resume until a response clears it.
			getAllMatchingUsers();
		}
	}

	/**
	 * Reads the unread chat and notice counts from ChatHistoryDbManager. The badge shows when
	 * their sum is above 0; for example, 0 chats and 2 notices still shows it. When the chat
	 * fragment is current, it also gets the two flags separately.
	 */
	public void checkUnreadMessage() {
		int unreadMsgNumber = ChatHistoryDbManager.getInstance(this)
				.findUnreadMsgNumber();
		int unreadNotifyNumber = ChatHistoryDbManager.getInstance(this).findUnreadNotify();
		updateUnreadMsg((unreadMsgNumber + unreadNotifyNumber) > 0? true : false); 
		if (ChatFragment2.class.isInstance(mFragment)) {
			((ChatFragment2)mFragment).setUnreadMsgFlag((unreadMsgNumber > 0) ? true : false);
			((ChatFragment2)mFragment).setUnreadNoticeFlag((unreadNotifyNumber > 0) ? true : false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		MobclickAgent.onPause(this);
		// Pairs with registerMsgBroadcast in onResume, so the push receiver runs only while this
		// activity is resumed.
		unregisterReceiver(broadcastRec);
	}
	
	/**
	 * Goes through performClick so the quan icon and fragment switch exactly as they would on a
	 * user tap.
	 */
	public void clickQuan(){
		mQuan.performClick();
	}
	
	/**
	 * Clicking the current tab does nothing. Otherwise the chosen icon gets its down drawable and
	 * the other four get their up drawables. mCurrTab must be set before updateHomeInfoFragment,
	 * which reads it to choose the fragment.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_chat:
			if (mCurrTab != TAB_CHAT) {
				mCurrTab = TAB_CHAT;
				// 切换图片资源
				mChatIv.setBackgroundResource(R.drawable.brilarix_home_chat_down);
				mRecommendIv.setBackgroundResource(R.drawable.brilarix_home_recommend_up);
				mMyIv.setBackgroundResource(R.drawable.brilarix_home_brilarix_up);
				mSearchIv.setBackgroundResource(R.drawable.brilarix_home_circle_up);
				mForumIv.setBackgroundResource(R.drawable.brilarix_home_my_up);

				updateHomeInfoFragment();
			}
			break;
		case R.id.home_recommend:
			if (mCurrTab != TAB_RECOMMEND) {
				mCurrTab = TAB_RECOMMEND;
				mChatIv.setBackgroundResource(R.drawable.brilarix_home_chat_up);
				// 切换图片资源
				mRecommendIv.setBackgroundResource(R.drawable.brilarix_home_recommend_down);
				mMyIv.setBackgroundResource(R.drawable.brilarix_home_brilarix_up);
				mSearchIv.setBackgroundResource(R.drawable.brilarix_home_circle_up);
				mForumIv.setBackgroundResource(R.drawable.brilarix_home_my_up);

				updateHomeInfoFragment();
			}
			break;
		case R.id.home_my:
			if (mCurrTab != TAB_MY) {
				mCurrTab = TAB_MY;
				// 切换图片资源
				mMyIv.setBackgroundResource(R.drawable.brilarix_home_brilarix_down);
				mChatIv.setBackgroundResource(R.drawable.brilarix_home_chat_up);
				mRecommendIv.setBackgroundResource(R.drawable.brilarix_home_recommend_up);
				mSearchIv.setBackgroundResource(R.drawable.brilarix_home_circle_up);
				mForumIv.setBackgroundResource(R.drawable.brilarix_home_my_up);
				updateHomeInfoFragment();
			}
			break;
		case R.id.home_quan:
			if (mCurrTab != TAB_QUAN) {
				mCurrTab = TAB_QUAN;
				// 切换图片资源
				mMyIv.setBackgroundResource(R.drawable.brilarix_home_brilarix_up);
				mChatIv.setBackgroundResource(R.drawable.brilarix_home_chat_up);
				mRecommendIv.setBackgroundResource(R.drawable.brilarix_home_recommend_up);
				mSearchIv.setBackgroundResource(R.drawable.brilarix_home_circle_down);
				mForumIv.setBackgroundResource(R.drawable.brilarix_home_my_up);
				updateHomeInfoFragment();
			}
			break;
		case R.id.home_square:
			if(mCurrTab != TAB_SQUARE){
				mCurrTab = TAB_SQUARE;
				mMyIv.setBackgroundResource(R.drawable.brilarix_home_brilarix_up);
				mChatIv.setBackgroundResource(R.drawable.brilarix_home_chat_up);
				mRecommendIv.setBackgroundResource(R.drawable.brilarix_home_recommend_up);
				mSearchIv.setBackgroundResource(R.drawable.brilarix_home_circle_up);
				mForumIv.setBackgroundResource(R.drawable.brilarix_home_my_down);
				updateHomeInfoFragment();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Tab ids map to fragments as written; for example, TAB_MY builds MainFragment and TAB_SQUARE
	 * builds MyFragment. A new fragment is built on every switch, so no tab state survives between
	 * visits. The replace stays off the back stack, so back never returns to an earlier tab.
	 * commitAllowingStateLoss lets a switch happen after state was saved without throwing.
	 */
	private void updateHomeInfoFragment() {
		Log.d(TAG, "updateHomeInfoFragment " + mCurrTab);

		switch (mCurrTab) {
		case TAB_CHAT:
			mFragment = new ChatFragment2();
			break;
		case TAB_RECOMMEND:
			mFragment = new MatchFragment();
			break;
		case TAB_MY:
			mFragment = new MainFragment();
			break;
		case TAB_QUAN:
			mFragment = new QuanFragment();
			break;
		case TAB_SQUARE:
			mFragment = new MyFragment();
			break;
		}

		FragmentTransaction ft = mFm.beginTransaction();
		ft.disallowAddToBackStack();
		ft.replace(R.id.home_fragments, mFragment);
		ft.commitAllowingStateLoss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown " + keyCode);
		boolean onHandled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i(TAG, "onKeyDown BACK");
			if (bQuit) {
				JApplication.mApp.getCacheManager().clearImageCache();
				FileDbManager.getInstance(this).clearFileDb();
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
			} else {
				bQuit = true;
				Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
				mHandler.sendEmptyMessageDelayed(1, 2000);
			}
			onHandled = true;
		} else {
			onHandled = super.onKeyDown(keyCode, event);
		}
		return onHandled;
	}

	/**
	 * Message 1 is the only one handled; it closes the double-back exit window.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Log.d(TAG, "back key not pressed within 2 seconds.");
				bQuit = false;
				break;
			}
		}
	};

	/**
	 * abortBroadcast runs first for every delivery, so while this receiver is registered,
	 * lower-priority receivers of the ordered push broadcast never see it.
	 */
	private final BroadcastReceiver broadcastRec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			abortBroadcast();
			if (intent.getAction().equals("com.brilarix.intent.action.push_message")) {
				final String message = intent.getStringExtra("extra.message");
				final String senderName = intent.getStringExtra("extra.user.name");
				final long senderId = intent.getLongExtra("extra.user.id", 0);
				final int voiceLength = intent.getIntExtra("extra.voice.len", 0);
				intent.getLongExtra("extra.message.time", 0);
                int admin = intent.getIntExtra("extra.admin", 0);
                int len = intent.getIntExtra("extra.voice.len", 0);
                // Pushes with admin below 100 raise a system notification unless the chat fragment
                // is showing. The text becomes a voice label for a positive length and an image
                // label for a negative one; for example, len −1 shows the image label instead of
                // the message body.
                if(admin < 100){
                	String msg = message;
                	if(len > 0){
                		msg = "语音消息"; 
                	}else if(len < 0){
                		msg = "图片消息";
                	}
                	if(!ChatFragment2.class.isInstance(mFragment)){
                		JApplication.mApp.showNotification(senderId, senderName, msg);
                	}
                }
				// admin 12 triggers a match fetch. The chat fragment gets messages with admin up
				// to and including 100, one value more than the notification branch accepts, and
				// the badge is set on every push.
				if (admin == 12) {
					getAllMatchingUsers();
				}
				if (mFragment != null && ChatFragment2.class.isInstance(mFragment) && admin <= 100) {
					((ChatFragment2)mFragment).messageIncoming(senderId, senderName, voiceLength, message);
				}
				updateUnreadMsg(true);
			}
		}
	};
    
    /**
     * Priority 1000 puts this receiver ahead of lower-priority ones for the same ordered
     * broadcast. Each call registers the receiver again, so each call needs one matching
     * unregisterReceiver.
     */
    public void registerMsgBroadcast(BroadcastReceiver callback) {
		IntentFilter intentFilter = new IntentFilter(
				"com.brilarix.intent.action.push_message");
		intentFilter
				.setPriority(1000);
		registerReceiver(callback, intentFilter);
	}
    
    /**
     * One listener slot: registering replaces the previous listener. A listener that returns true
     * keeps the result from reaching the superclass.
     */
    public interface OnActivityResultListener{
    	boolean onResult(int requestCode, int resultCode, Intent data);
    }
    private OnActivityResultListener mActivityResultListener;
    public void registerOnActivityResultListener(OnActivityResultListener l){
    	mActivityResultListener = l;
    }
    public void unregisterOnActivityResultListener(){
    	mActivityResultListener = null;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d(TAG, "onActivityResult");
    	boolean handled = false;
    	if(mActivityResultListener != null){
    		handled = mActivityResultListener.onResult((short)requestCode, resultCode, data);
    	}
        if(!handled) {
        	super.onActivityResult((short)requestCode, resultCode, data);
        }
    }
    
    /**
     * Shows a cancelable wait dialog and requests the matchings. A matching whose userId is above
     * 0 opens MatchActivity with its id, name and photo URL. The "more" field becomes the
     * incoming-matcher flag that onResume checks.
     */
    private void getAllMatchingUsers(){
    	final ProgressDialog dialog = ProgressDialog.show(this,  null, "请稍后...", true, true);
    	JApi.sharedAPI().getAllMatchings(this, true, 1, new JApi.JApiResponse(){
			@Override
			public void onResponseSuccess(String jsonReply) {
				dialog.dismiss();
				try {
					JSONObject response = new JSONObject(jsonReply);
					if (response.has("matchings")) {
						JSONObject m = response.getJSONObject("matchings");
						Intent i = new Intent(HomeActivity.this, MatchActivity.class);
						if(m.has("userId") && m.getLong("userId") > 0){
							i.putExtra("userId", m.getLong("userId"));
							i.putExtra("username", m.getString("username"));
							i.putExtra("url", m.getString("headphotoUrl"));
							HomeActivity.this.startActivity(i);
						}
					}
					if(response.getBoolean("more")){
						SettingUtils.getInstance().saveIncomingMatcher(true);
					}else{
						SettingUtils.getInstance().saveIncomingMatcher(false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed reply clears the flag, as a server failure below also does, so
					// onResume stops fetching again.
					SettingUtils.getInstance().saveIncomingMatcher(false);
				}
				
			}

			@Override
			public void onResponseFail(String jsonReply, int ret,
					String errorMessage) {
				dialog.dismiss();
				SettingUtils.getInstance().saveIncomingMatcher(false);
			}

			@Override
			public void onRequestFailed(String jsonReply) {
				// A request failure leaves the matcher flag unchanged, so the next onResume tries
				// the fetch again.
				dialog.dismiss();
			}

			@Override
			public void onHit(String jsonReply) {
			}
    	});
    }

}
