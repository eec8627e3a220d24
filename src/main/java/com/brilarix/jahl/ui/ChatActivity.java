/*
 * Runs a one-to-one chat with a single partner whose id, name and head photo URL arrive as intent
 * extras. History pages come from the local chat database into a MessageAdapter. Text, voice and
 * images go through JApi, and a sent message is added to the adapter and the database only after
 * the server accepts it. Holding the record button drives the shared RECODE_STATE field, a
 * background thread that ticks every 200 ms, and a main-thread handler that updates the volume
 * image or stops at the time limit. A popup menu toggles follow, screen, block and report on the
 * server, with three int flags mirroring the relation that checkUserRelation loads.
 */
package com.brilarix.jahl.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.QQFace;
import com.brilarix.jahl.R;
import com.brilarix.jahl.adapter.FaceAdapter;
import com.brilarix.jahl.adapter.FacePageAdeapter;
import com.brilarix.jahl.adapter.MessageAdapter;
import com.brilarix.jahl.db.ChatHistoryDbManager;
import com.brilarix.jahl.entity.ChatHistory;
import com.brilarix.jahl.msg.HttpCode;
import com.brilarix.jahl.utils.AudioRecorder;
import com.brilarix.jahl.utils.DateUtils;
import com.brilarix.jahl.utils.DirtyFilter;
import com.brilarix.jahl.utils.ImageUtils;
import com.brilarix.jahl.utils.MusicPlayer;
import com.brilarix.jahl.utils.SettingUtils;
import com.brilarix.jahl.utils.Utils;
import com.brilarix.jahl.view.CirclePageIndicator;
import com.brilarix.jahl.view.JazzyViewPager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天界面
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, TextWatcher, PopupWindow.OnDismissListener, RadioGroup.OnCheckedChangeListener{
	private static final String TAG = "ChatAcitvity";
	private ListView mListView;

	private View mHeaderContainer;
	/**
	 * Partner id from the intent extra, 0 when absent. It selects the UI mode: 0 hides the input
	 * area, 999 is the system session, and ids above 999 are regular users who get the menu, the
	 * relation query, the head photo and the VIP check.
	 */
	private long accepterUserId;
	private String accepterName;
	private String accepterHeadPhotoUrl;
	private TextView mChatUserName,mReportTv,mAttentionTv,mPingbiTv,mBlackTv;			// 顶部接受人名 
	private LinearLayout mWordLayout,mVoiceLayout,faceLinearLayout,moreLayout;			// 文字输入模块, 语音输入模块
	private ImageButton mVoiceBtn,mFaceBtn,mWordBtn,mFaceBtn2;				// 语音说话模块,切换表情(图片),切换文字(图片),切换表情
	private ImageView mMoreSend,mMoreSend2,checkGallery,checkPhoto,checkMore,mNull,mMenu;											// 相册图片,加号发送函数
	private EditText mMsgEt;												// 输入框
	private ImageView mSendImg;									// 发送文本消息
	private Button rec_Btn;												// 语音发送的按钮
	private ImageView mRecVolImg;											// 语音框话筒的图片
	/**
	 * Upper limit in seconds checked by the record thread; a value of 0 would switch the limit off
	 * because the thread also tests maxSeconds != 0.
	 */
	private int maxSeconds = 30;											// 最长时间
	/**
	 * Recordings shorter than this many seconds are dropped with a warning toast when the finger
	 * lifts.
	 */
	private int minSeconds = 1;											// 最短时间
	/**
	 * Shared by the main thread and the record thread. ACTION_DOWN sets RECORD_ING, the thread
	 * loops only while it stays so, and ACTION_UP or the time-limit handler moves it on. After a
	 * successful send it stays at RECODE_ED, which is harmless because ACTION_DOWN only checks
	 * that it is not RECORD_ING.
	 */
	private int RECODE_STATE = 0;//录音的状态
	private int RECORD_NO = 0;//不在录音
	private int RECORD_ING = 1;//正在录音
	private int RECODE_ED = 2;//完成录音
	private RelativeLayout mAttention,mPingbi,mReport,mBlack;								// 关注;屏蔽;举报;拉黑区域
	/**
	 * Seconds recorded so far, advanced by 0.2 per 200 ms tick and truncated to int as the length
	 * sent with a voice message; sendVoice sets it to -1 for images.
	 */
	private float recodeTime = 0.0f;										// 录音过程中的时间
	/**
	 * Last amplitude read from the recorder, mapped to a volume image in setDialogImage and reset
	 * to 0 after each stop.
	 */
	private double voiceValue = 0.0;										// 获取录音音量
	/**
	 * Finger Y relative to the record button's top, updated on ACTION_MOVE and reset to 0 on
	 * ACTION_DOWN; below -50 the finger is more than 50 px above the button, which shows the
	 * cancel icon and cancels the send.
	 */
	private float height;													// 手指在录音按钮上移动时的高度
	private Dialog mDialog;													// 语音点完话筒之后的提示对话框
	private RadioGroup mRadioGroup;
	private RadioButton mReportOne,mReportTwo,mReportThree;
	private Thread mRecThread;												// 录音线程
	/**
	 * One timestamp names both the recorder and the file that getAmrFile later builds, so the two
	 * refer to the same recording.
	 */
	private long mRecName_byTime;											// 以时间作为语音文件名
	private AudioRecorder mAudioRecorder;
	private File voiceFile;
	private QQFace mFace;
	/**
	 * Face codes in the iteration order of mFace's map, so index n here and index n of the map's
	 * values describe the same face.
	 */
	private List<String> keys;
	/**
	 * Page shown in the face pager, kept current by the indicator listener and used to turn a grid
	 * position into a face index.
	 */
	private int currentPage = 0;								// 判断当前显示的表情页面

	private JazzyViewPager  faceViewPager;								// 表情区域
	private boolean isFaceShow = false,isMoreCheckShow = false;										// 表情界面和更多选择界面是否显示的标识，通过点击文字和表情切换键改变
	private MessageAdapter mAdapter;										// 消息适配器
	private InputMethodManager imm;
	private PopupWindow mChatPop;
	/**
	 * Relative path of the pending camera photo under the cache base dir. Being static, it is
	 * shared by every instance in the process; onActivityResult reads it back and onDestroy
	 * deletes the file.
	 */
	private static String CAMERA_FILE_PATH;
	private String reportReason = "发布色情信息";							// 举报原因
	/**
	 * 1 when the server reports the partner as followed, blocked or screened, else 0; each toggle
	 * method reads its flag to choose the request and flips it only in the success callback.
	 */
	private int isFollow = 0,isBlack = 0,isScreened = 0;
	/**
	 * Screenshot taken when the report row is tapped and uploaded only if the report dialog is
	 * confirmed.
	 */
	private Bitmap mSnapSceenBitmap;
	private final static int GALLERY_REQUEST_CODE = 20;
	private final static int CAMERA_REQUEST_CODE = 21;
	private MusicPlayer mPlayer;
	private DirtyFilter mFilter;							// 脏词过滤
	/**
	 * History page to load; 1 replaces the list, and each tap on the header's more link increments
	 * it and appends the next page.
	 */
	private int mCurrPage = 1;
	/**
	 * Set once any text, voice or image send succeeds; the back key turns it into RESULT_OK for a
	 * caller that used startMeForResult.
	 */
	private boolean bTx = false;							// 是否发送信息
	
	/**
	 * On success the report label turns into a final state that only a switch to another partner
	 * (onNewIntent) resets.
	 */
	private JApi.JApiResponse mJuBaoResponse = new JApi.JApiResponse() {
		
		@Override
		public void onResponseSuccess(String jsonReply) {
			Toast.makeText(ChatActivity.this, "举报成功", Toast.LENGTH_SHORT).show();
			mReportTv.setTextColor(Color.parseColor("#FF3335"));
			mReportTv.setText("举报（不可取消）");
		}
		
		@Override
		public void onResponseFail(String jsonReply, int ret, String errorMessage) {
			MobclickAgent.reportError(JApplication.mContext, "举报返回错误!");
			Toast.makeText(ChatActivity.this, "举报失败", Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onRequestFailed(String jsonReply) {
			MobclickAgent.reportError(JApplication.mContext, "举报发送出错!");
			Toast.makeText(ChatActivity.this, "举报失败", Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onHit(String jsonReply) {
		}
		
		
	};
	/**
	 * Passes the partner through the same three extras that getIntentInf reads, then cancels the
	 * app's notification.
	 */
	public static void startMe(Activity context, long accepterUserId, String accepterName, String accepterHeadPhotoUrl) {
		Log.d(TAG, "startMe");
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("accepterUserId", accepterUserId);
		intent.putExtra("accepterName", accepterName);
		intent.putExtra("accepterHeadPhotoUrl", accepterHeadPhotoUrl);
		context.startActivity(intent);
		JApplication.mApp.cancelNotification();
	}

	/**
	 * Same extras as startMe, but started for a result so the caller learns through onKeyDown
	 * whether anything was sent.
	 */
	public static void startMeForResult(Activity context, long accepterUserId, String accepterName, String accepterHeadPhotoUrl, int requestCode) {
		Log.d(TAG, "startMe");
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("accepterUserId", accepterUserId);
		intent.putExtra("accepterName", accepterName);
		intent.putExtra("accepterHeadPhotoUrl", accepterHeadPhotoUrl);
		context.startActivityForResult(intent, requestCode);
		JApplication.mApp.cancelNotification();
	}

	/**
	 * Order matters: initView binds the views and creates the popup that getIntentInf, initData
	 * and checkUserRelation later write to, and initFacePage needs the pager and panel found by
	 * initView.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_chat);
		mFilter = new DirtyFilter(this);
		mPlayer = new MusicPlayer();
		initView();
		initFacePage();
		JApplication.mApp.checkPushInfoForCurrUser();
		handleIntent();

		checkUserRelation();
	}


	/**
	 * Reuses this activity for a new partner: setIntent makes getIntent return the new extras, the
	 * relation flags go back to 0, and initPopupWindow re-inflates the menu so labels turned red
	 * for the previous partner start fresh before checkUserRelation fills them again.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent");
		setIntent(intent);
		isFollow = 0;
		isBlack = 0;
		isScreened = 0;
		initPopupWindow();
		handleIntent();
		checkUserRelation();
	}

	/**
	 * initData must run before showHistoryMessage, because the latter writes to the mAdapter and
	 * mHeaderContainer that initData creates.
	 */
	private void handleIntent() {
		Log.d(TAG, "handleIntent");
		getIntentInf();
		initData();
		mCurrPage = 1;
		showHistoryMessage(mCurrPage);
	}

	/**
	 * Registration here pairs with unregisterReceiver in onPause, so incoming pushes refresh the
	 * list only while the activity is in front.
	 */
	@Override
	public void onResume() {
		super.onResume();
		downloadHeadphoto();
		registerMsgBroadcast();
		MobclickAgent.onResume(this);
	}

	/**
	 * Builds six grid pages of faces for the pager; the indicator's page listener keeps
	 * currentPage in step so a tap resolves to the face on the visible page.
	 */
	private void initFacePage() {
		List<View> lv=new ArrayList<View>();					//定义一个View列表来存放表情页
		for (int i = 0; i < 6; i++) 
		{
			lv.add(getGridView(i));
		}
		FacePageAdeapter adapter=new FacePageAdeapter(lv, faceViewPager);
		faceViewPager.setAdapter(adapter);
		faceViewPager.setCurrentItem(currentPage);
		faceViewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.Standard);
		//设置小圆圆点
		CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.indicator);	
		indicator.setViewPager(faceViewPager);
		adapter.notifyDataSetChanged();
		// The panel starts hidden, matching isFaceShow being false.
		faceLinearLayout.setVisibility(View.GONE);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {		
			@Override
			public void onPageSelected(int arg0) {
				currentPage = arg0;
			}	
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {			
			}
		});
	}

	private void getIntentInf() {
		Intent intent = getIntent();
		// A missing id extra leaves 0 and a missing name leaves null, which is what the title then
		// shows.
		accepterUserId = intent.getLongExtra("accepterUserId", 0);
		accepterName = intent.getStringExtra("accepterName");
		if (intent.hasExtra("accepterHeadPhotoUrl")) {
			accepterHeadPhotoUrl = intent.getStringExtra("accepterHeadPhotoUrl");
		} else {
			accepterHeadPhotoUrl = null;
		}
		// The checks are not exclusive: id 999 hides the menu plus the text, voice and more
		// buttons and forces the send image visible; id 0 also hides the menu and removes the
		// whole input area.
		if (accepterUserId <= 999L) {
			mMenu.setVisibility(View.GONE);
		}
		if (accepterUserId == 999L) {
			mWordBtn.setVisibility(View.GONE);
			mVoiceBtn.setVisibility(View.GONE);
			mMoreSend.setVisibility(View.GONE);
			mSendImg.setVisibility(View.VISIBLE);
		}
		if (accepterUserId == 0) {
			findViewById(R.id.chat_inputArea).setVisibility(View.GONE);
		}
		mChatUserName.setText(accepterName);
	}

	/**
	 * 查询与对方的关系(关注、拉黑、屏蔽)
	 */
	private void checkUserRelation() {
		// Runs for regular users only. Each field that reads 1 sets its flag and turns the popup
		// label into red cancel text; a 0 leaves the label as inflated. getInt throws on a missing
		// key, so a reply without isBlock keeps the new isFollow but leaves later flags unchanged.
		// Server and request failures are ignored and the flags keep their current values.
		if (accepterUserId > 999) {
			JApi.sharedAPI().checkUserRelation(this, accepterUserId, new JApi.JApiResponse() {

				@Override
				public void onResponseSuccess(String jsonReply) {
					try {
						JSONObject response=new JSONObject(jsonReply);
						if (1 == response.getInt("isMyFollow")) {
							isFollow = 1;
							mAttentionTv.setTextColor(Color.parseColor("#FF3335"));
							mAttentionTv.setText("取消关注");
						} else {
							isFollow = 0;
						}
						if (1 == response.getInt("isBlock")) {
							isBlack = 1;
							mBlackTv.setTextColor(Color.parseColor("#FF3335"));
							mBlackTv.setText("取消拉黑");
						} else {
							isBlack = 0;
						}
						if (1 == response.getInt("isScreened")) {
							isScreened = 1;
							mPingbiTv.setTextColor(Color.parseColor("#FF3335"));
							mPingbiTv.setText("取消屏蔽");
						} else {
							isScreened = 0;
						}

					} catch (JSONException e) {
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
		}
	}


	/**
	 * 显示历史消息内容.
	 */
	private void showHistoryMessage(int page) {
		Log.d(TAG, "showHistoryMessage");
		ArrayList<ChatHistory> history = null;
		// The system session reads through findSessionByAdmin with the page argument and marks
		// system messages read; other sessions read with mCurrPage and mark that partner's
		// messages read.
		if (accepterUserId == 999L) {
			history = ChatHistoryDbManager.getInstance(this).findSessionByAdmin(999L, 0, 100, page);
			ChatHistoryDbManager.getInstance(this).updateSystemReadStateBySession(999L, -1, 100);
		} else {
			history = ChatHistoryDbManager.getInstance(this).findBySession(accepterUserId, mCurrPage);
			ChatHistoryDbManager.getInstance(this).updateReadStateBySession(accepterUserId);
		}
		// A null result or fewer than 10 entries hides the header's more link; 10 or more shows
		// it.
		if (null == history || history.size() < 10) {
			mHeaderContainer.setVisibility(View.GONE);
		} else {
			mHeaderContainer.setVisibility(View.VISIBLE);
		}
		// Page 1 replaces the adapter's list; later pages go through updateMessageList.
		if (page == 1) {
			mAdapter.setMessageList(history);
		} else {
			mAdapter.updateMessageList(history);
		}
	}

	private void initData() {
		// Runs on every handleIntent, building a fresh face map and keys, a history header and a
		// new MessageAdapter.
		mFace = new QQFace();
		Set<String> keySet = mFace.getFaceMap().keySet();
		keys = new ArrayList<String>();
		keys.addAll(keySet);

		View header = getLayoutInflater().inflate(R.layout.brilarix_chat_history_header, null);
		TextView moreTv = (TextView) header.findViewById(R.id.more);
		mHeaderContainer = header.findViewById(R.id.header_container);
		moreTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Pages count up from 1; each tap loads the next one through showHistoryMessage.
				mCurrPage++;
				showHistoryMessage(mCurrPage);
			}
		});
		// The header is added before setAdapter, which older ListView versions require.
		mListView.addHeaderView(header);
		mAdapter = new MessageAdapter(this);
		mListView.setAdapter(mAdapter);
	}

	private void initView() {
		// Binds every view and sends clicks to onClick and touches to onTouch; the list, the
		// message box and the record button share onTouch and are told apart by view id.
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		mListView = (ListView) findViewById(R.id.chat_listview);
		mChatUserName = (TextView) findViewById(R.id.chat_userName);
		
		mWordLayout = (LinearLayout) findViewById(R.id.inputBarWord);
		mVoiceBtn = (ImageButton) findViewById(R.id.voice_btn);
		mFaceBtn = (ImageButton) findViewById(R.id.face_btn);
		mMsgEt = (EditText) findViewById(R.id.msg_et);
		mMoreSend = (ImageView) findViewById(R.id.more);
		mMoreSend2 = (ImageView) findViewById(R.id.more2);
		mSendImg = (ImageView) findViewById(R.id.send_img);
		checkGallery = (ImageView) findViewById(R.id.check_gallery);
		checkPhoto = (ImageView) findViewById(R.id.check_photo);
		checkMore = (ImageView) findViewById(R.id.check_more);
		mMenu = (ImageView) findViewById(R.id.chat_menu);
		mNull = (ImageView) findViewById(R.id.chat_null);
		
		mVoiceLayout = (LinearLayout) findViewById(R.id.inputBarVoice);
		mWordBtn = (ImageButton) findViewById(R.id.word_btn);
		mFaceBtn2 = (ImageButton) findViewById(R.id.face_btn2);
		rec_Btn = (Button) findViewById(R.id.chat_rec_btn);
		
		faceViewPager = (JazzyViewPager) findViewById(R.id.face_pager);
		faceLinearLayout = (LinearLayout) findViewById(R.id.face_ll);
		moreLayout = (LinearLayout) findViewById(R.id.more_check_layout);
		
		mListView.setOnTouchListener(this);
		
		mMsgEt.setOnClickListener(this);
		mMsgEt.addTextChangedListener(this);
		mVoiceBtn.setOnClickListener(this);
		mFaceBtn.setOnClickListener(this);
		mWordBtn.setOnClickListener(this);
		mFaceBtn2.setOnClickListener(this);
		mSendImg.setOnClickListener(this);
		mMoreSend.setOnClickListener(this);
		mMoreSend2.setOnClickListener(this);
		checkGallery.setOnClickListener(this);
		checkPhoto.setOnClickListener(this);
		checkMore.setOnClickListener(this);
		mMenu.setOnClickListener(this);
		rec_Btn.setOnTouchListener(this);
		mMsgEt.setOnTouchListener(this);
		initPopupWindow();
	}
	
	/**
	 * 初始化popupwindow
	 */
	private void initPopupWindow() {
		// Inflates the relation menu; focusable, with outside touch enabled and a background set,
		// it closes on a tap outside, and onDismiss then restores the menu icon.
		View view_chatPop = LayoutInflater.from(this).inflate(R.layout.brilarix_chat_popupwindow, null);
		mChatPop = new PopupWindow(view_chatPop, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,true);
		mChatPop.setBackgroundDrawable(new BitmapDrawable());
		mChatPop.setOutsideTouchable(true);
		mChatPop.setAnimationStyle(android.R.style.Animation_Dialog);
		mChatPop.update();
		mChatPop.setTouchable(true);
		mChatPop.setFocusable(true);
		mChatPop.setOnDismissListener(this);
		// initPopView rebinds the label fields, so after a re-inflation the toggle methods write
		// to the new labels.
		initPopView(view_chatPop);
	}
	
	/**
	 * 对popupwindow的控件进行赋值
	 */
	private void initPopView(View v) {
		// The four rows all route to onClick, which dispatches by id.
		mAttention = (RelativeLayout) v.findViewById(R.id.lay_Attention);
		mAttentionTv = (TextView) v.findViewById(R.id.attention_tv);
		mPingbi = (RelativeLayout) v.findViewById(R.id.lay_Pingbi);
		mPingbiTv = (TextView) v.findViewById(R.id.pingbi_tv);
		mBlack = (RelativeLayout) v.findViewById(R.id.lay_Black);
		mBlackTv = (TextView) v.findViewById(R.id.black_tv);
		mReport = (RelativeLayout) v.findViewById(R.id.lay_Report);
		mReportTv = (TextView) v.findViewById(R.id.report_tv);
		
		mAttention.setOnClickListener(this);
		mPingbi.setOnClickListener(this);
		mBlack.setOnClickListener(this);
		mReport.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id; the face and more buttons exist in both input bars and share the
		// same toggles.
		int id = v.getId();
		switch (id) {
		// 菜单
		case R.id.chat_menu:
			// Opens centred on screen with mNull as the anchor view; the down icon set here is
			// reverted by onDismiss.
			if (!mChatPop.isShowing()) {
				mChatPop.showAtLocation(mNull, Gravity.CENTER, 0, 0);
				mMenu.setBackgroundResource(R.drawable.brilarix_chat_menu_down);
			}
			break;
			// 语音
		case R.id.voice_btn:
			// Voice mode hides the keyboard and the face panel so only the record button remains.
			mWordLayout.setVisibility(View.GONE);
			mVoiceLayout.setVisibility(View.VISIBLE);
			imm.hideSoftInputFromWindow(mMsgEt.getWindowToken(), 0);
			if (isFaceShow) {
				faceLinearLayout.setVisibility(View.GONE);
				isFaceShow = false;
			}
			break;
			// 表情
		case R.id.face_btn:
			faceWordChange();
			break;
			// 点击输入框
		case R.id.msg_et:
			// Tapping the box brings back the keyboard and closes both the face panel and the more
			// panel.
			imm.showSoftInput(mMsgEt,0);
			if (isFaceShow) {
				faceLinearLayout.setVisibility(View.GONE);
				isFaceShow = false;
			}
			moreLayout.setVisibility(View.GONE);
			break;
			// 发送
		case R.id.send_img:
			sendMessage();
			
			break;
			// 更多的加号按钮
		case R.id.more:
			faceWordMoreChange();
			break;
		case R.id.word_btn:
			mVoiceLayout.setVisibility(View.GONE);
			mWordLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.face_btn2:
			faceWordChange();
			break;
		case R.id.more2:
			faceWordMoreChange();
			break;
		case R.id.check_photo:
			// Each shot gets a unique name from the user id and the current millis.
			CAMERA_FILE_PATH = "/image/pic_" + SettingUtils.getInstance().getMyUserId() + System.currentTimeMillis() + ".jpg";
			File cameraFile = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), CAMERA_FILE_PATH);
			// The camera app writes to this file, so its folder must exist first; onActivityResult
			// reads it back under CAMERA_REQUEST_CODE.
			cameraFile.getParentFile().mkdirs();
			Intent mStartCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE,null);
			mStartCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(cameraFile));
			startActivityForResult(mStartCameraIntent,CAMERA_REQUEST_CODE);
			break;
		case R.id.check_gallery:
			// Any image picker may answer; the result arrives under GALLERY_REQUEST_CODE.
			Intent intentFromGallery = new Intent(Intent.ACTION_GET_CONTENT,null);
			intentFromGallery.setType("image/*");
			startActivityForResult(intentFromGallery,GALLERY_REQUEST_CODE);
			break;
		case R.id.check_more:
			Toast.makeText(this, "更多功能敬请期待", Toast.LENGTH_SHORT).show();
			break;
		case R.id.lay_Attention:
			// 关注
			followUser();
			break;
		case R.id.lay_Pingbi:
			// 屏蔽
			showPingBiDialog();
			break;
		case R.id.lay_Black:
			// 拉黑
			blackUser();
			break;
		case R.id.lay_Report:
			// 举报
			snapScreen();
			showReportDialog();
			break;
		default:
			break;
		}
	}
	
	private void snapScreen() {
		// Draws the window's decor view into an RGB_565 bitmap sized to the display; the bitmap
		// waits in mSnapSceenBitmap until the report dialog is confirmed.
		View cv = getWindow().getDecorView();
		mSnapSceenBitmap = Bitmap.createBitmap(Utils.getDisplayWidth() , Utils.getDisplayHeight(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(mSnapSceenBitmap);
		cv.draw(canvas);
	}

	/**
	 * 关注对话对象
	 */
	private void followUser() {
		// Unfollowing has no precondition; following first needs getHeadPhotoPass() of at least 2,
		// otherwise the user is prompted about the head photo and no request is sent. Flag and
		// label change only on success, so a failed request leaves both as they were.
		if (isFollow == 1) {
			JApi.sharedAPI().defollow(this, accepterUserId, new JApi.JApiResponse() {
				
				@Override
				public void onResponseSuccess(String jsonReply) {
					mAttentionTv.setTextColor(Color.parseColor("#000000"));
					mAttentionTv.setText("关注");
					Toast.makeText(ChatActivity.this, "取消关注成功", Toast.LENGTH_SHORT).show();
					isFollow = 0;
				}
				
				@Override
				public void onResponseFail(String jsonReply, int ret, String errorMessage) {
					Toast.makeText(ChatActivity.this, "取消关注失败", Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onRequestFailed(String jsonReply) {
					Toast.makeText(ChatActivity.this, "取消关注失败", Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onHit(String jsonReply) {
				}
			});
		} else {
			if (SettingUtils.getInstance().getHeadPhotoPass() < 2) {
				Utils.promptHeadphoto(this);
			} else {
				JApi.sharedAPI().follow(this, accepterUserId, new JApi.JApiResponse() {

					@Override
					public void onResponseSuccess(String jsonReply) {
						mAttentionTv.setTextColor(Color.parseColor("#FF3335"));
						mAttentionTv.setText("取消关注");
						Toast.makeText(ChatActivity.this, "关注成功", Toast.LENGTH_SHORT).show();
						isFollow = 1;
					}

					@Override
					public void onResponseFail(String jsonReply, int ret, String errorMessage) {
						Toast.makeText(ChatActivity.this, "关注失败", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onRequestFailed(String jsonReply) {
						Toast.makeText(ChatActivity.this, "关注失败", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onHit(String jsonReply) {
					}
				});
			}
		}
	}

	/**
	 * 拉黑对方
	 */
	private void blackUser() {
		// Toggles the block in either direction with no head-photo or VIP gate; isBlack and the
		// label flip together only on success, e.g. 0, a block request, then 1 with the red cancel
		// label.
		if (isBlack == 1) {
			JApi.sharedAPI().cancelFforbidViolationUser(this, JApi.sharedAPI().getUserId(), accepterUserId, accepterHeadPhotoUrl, new JApi.JApiResponse() {
				
				@Override
				public void onResponseSuccess(String jsonReply) {
					isBlack = 0;
					mBlackTv.setTextColor(Color.parseColor("#000000"));
					mBlackTv.setText("拉黑");
					Toast.makeText(ChatActivity.this, "取消拉黑成功", Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onResponseFail(String jsonReply, int ret, String errorMessage) {
					Toast.makeText(ChatActivity.this, "取消拉黑失败", Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onRequestFailed(String jsonReply) {
					Toast.makeText(ChatActivity.this, "取消拉黑失败", Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onHit(String jsonReply) {
				}
			});
		} else {
			JApi.sharedAPI().forbidViolationUser(this, JApi.sharedAPI().getUserId(), accepterUserId, accepterHeadPhotoUrl, new JApi.JApiResponse() {
				
				@Override
				public void onResponseSuccess(String jsonReply) {
					isBlack = 1;
					mBlackTv.setTextColor(Color.parseColor("#FF3335"));
					mBlackTv.setText("取消拉黑");
					Toast.makeText(ChatActivity.this, "拉黑成功", Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onResponseFail(String jsonReply, int ret, String errorMessage) {
					Toast.makeText(ChatActivity.this, "拉黑失败", Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onRequestFailed(String jsonReply) {
					Toast.makeText(ChatActivity.this, "拉黑失败", Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onHit(String jsonReply) {
				}
			});
		}
	}
	
	/**
	 * 屏蔽对方的确认对话框
	 */
	private void showPingBiDialog() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// window.setContentView runs after show(), once the dialog's window exists, so the custom
		// layout replaces the AlertDialog content.
		View mView = LayoutInflater.from(this).inflate(R.layout.brilarix_dialog_put_black, null);
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(mView);
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.DialogStyle);

		TextView context = (TextView) window.findViewById(R.id.text);
		// The prompt text depends on whether the partner is already screened.
		if (isScreened == 1) {
			context.setText(R.string.cancelPingBi);
		} else {
			context.setText(R.string.pingBiUser);
		}
		window.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		window.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// pingbiUser reads isScreened at tap time, so the request matches the prompt
				// shown.
				pingbiUser();
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * 屏蔽 接口
	 */
	private void pingbiUser() {
		// Screens or unscreens according to isScreened; on success the flag and label flip
		// together, on failure only a toast appears.
		if (isScreened == 1) {
			JApi.sharedAPI().cancelPingbiUser(this, accepterUserId, new JApi.JApiResponse() {
				
				@Override
				public void onResponseSuccess(String jsonReply) {
					Toast.makeText(ChatActivity.this, "取消成功", Toast.LENGTH_SHORT).show();
					mPingbiTv.setTextColor(Color.parseColor("#000000"));
					mPingbiTv.setText("屏蔽");
					isScreened = 0;
				}
				
				@Override
				public void onResponseFail(String jsonReply, int ret, String errorMessage) {
					Toast.makeText(ChatActivity.this, "取消失败", Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onRequestFailed(String jsonReply) {
					Toast.makeText(ChatActivity.this, "取消失败", Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onHit(String jsonReply) {
				}
			});
		} else {
			JApi.sharedAPI().pingbiUser(this, accepterUserId, new JApi.JApiResponse() {

				@Override
				public void onResponseSuccess(String jsonReply) {
					Toast.makeText(ChatActivity.this, "屏蔽成功", Toast.LENGTH_SHORT).show();
					mPingbiTv.setTextColor(Color.parseColor("#FF3335"));
					mPingbiTv.setText("取消屏蔽");
					isScreened = 1;
				}

				@Override
				public void onResponseFail(String jsonReply, int ret, String errorMessage) {
					Toast.makeText(ChatActivity.this, "屏蔽失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onRequestFailed(String jsonReply) {
					Toast.makeText(ChatActivity.this, "屏蔽失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onHit(String jsonReply) {
				}
			});
		}
	}
	
	/**
	 *	举报用户
	 */
	private void showReportDialog(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		View mView = LayoutInflater.from(this).inflate(R.layout.brilarix_dialog_report, null);
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(mView);
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.DialogStyle);
		// The radio group reports its choice to onCheckedChanged, which sets reportReason; with no
		// choice the field keeps its last value, initially the first reason.
		mRadioGroup = (RadioGroup) window.findViewById(R.id.report_RadioGroup);
		mReportOne = (RadioButton) window.findViewById(R.id.report_one);
		mReportTwo = (RadioButton) window.findViewById(R.id.report_two);
		mReportThree = (RadioButton) window.findViewById(R.id.report_three);
		mRadioGroup.setOnCheckedChangeListener(this);
		
		window.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		window.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Confirming runs three steps: write the screenshot to a JPEG in the cache, upload
				// it, then send the report with the returned url and reportReason to
				// mJuBaoResponse. Without a screenshot nothing is sent and the dialog just closes.
				// Upload failures give no feedback.
				if (mSnapSceenBitmap != null ) {
					String tmpName = "/image/snap_" + SettingUtils.getInstance().getMyUserId() + "_" + System.currentTimeMillis() + ".jpg";
					File tmpFile = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), tmpName);
					ImageUtils.bitmap2File(mSnapSceenBitmap,tmpFile.getAbsolutePath());
					JApi.sharedAPI().uploadPicture(ChatActivity.this,tmpFile,new JApi.JApiResponse() {

						@Override
						public void onResponseSuccess(String jsonReply) {
							try {
								JSONObject obj = new JSONObject(jsonReply);
								String url = obj.getString("url");
								JApi.sharedAPI().tipViolationUser(ChatActivity.this,JApi.sharedAPI().getUserId(),accepterUserId,accepterHeadPhotoUrl,reportReason,url,mJuBaoResponse);
							} catch (JSONException e) {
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
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * 点击表情图标时,输入框内容复位.并切换为无语音输入模块
	 */
	private void faceWordChange() {
		// Toggles the face panel and always ends in text mode with the more panel closed. When
		// opening, it hides the keyboard and blocks the UI thread for 80 ms before showing the
		// panel.
		if (!isFaceShow) {
			imm.hideSoftInputFromWindow(mMsgEt.getWindowToken(), 0);
			try {
				Thread.sleep(80);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			faceLinearLayout.setVisibility(View.VISIBLE);
			isFaceShow = true;
		} else {
			faceLinearLayout.setVisibility(View.GONE);
			isFaceShow = false;
		}
		mVoiceLayout.setVisibility(View.GONE);
		mWordLayout.setVisibility(View.VISIBLE);
		moreLayout.setVisibility(View.GONE);
		isMoreCheckShow = false;
	}
	
	/**
	 * 点击加号图片的时候，切换更多选择界面的显示
	 */
	private void faceWordMoreChange() {
		// The more panel and the face panel exclude each other: opening more closes faces and the
		// keyboard, while closing more leaves the face panel as it is.
		if (!isMoreCheckShow) {
			faceLinearLayout.setVisibility(View.GONE);
			isFaceShow = false;
			moreLayout.setVisibility(View.VISIBLE);
			imm.hideSoftInputFromWindow(mMsgEt.getWindowToken(), 0);
			isMoreCheckShow = true;
		} else {
			moreLayout.setVisibility(View.GONE);
			isMoreCheckShow = false;
		}
	}

	// 发送文本消息
	private void sendMessage() {
		// Checks run in order and the first failure stops the send: empty text, head photo not
		// approved (getHeadPhotoPass() below 2), regular partner without VIP, then the dirty
		// filter, which returns the offending word or null.
		final String txMsg = mMsgEt.getText().toString();
		if (txMsg.length() <= 0) {
			Toast.makeText(this, "消息内容不能为空", Toast.LENGTH_SHORT).show();
		} else if (SettingUtils.getInstance().getHeadPhotoPass() < 2) {
			Utils.promptHeadphoto(this);
		} else if (accepterUserId > 999L && !SettingUtils.getInstance().imVip()) {
			Utils.promptVip(this,SettingUtils.getInstance().getMyGender(),"私聊需开通VIP会员功能哦！");
		} else {
			String dirty = mFilter.isDirty(txMsg);
			if (dirty != null) {
				Toast.makeText(this, "禁止发敏感词" + dirty, Toast.LENGTH_SHORT).show();
			} else {
				// Disabled while the request is in flight so a second tap cannot send again; every
				// callback except onHit enables it again.
				mSendImg.setEnabled(false);
				JApi.sharedAPI().sendPrivateTextMessage(this, accepterUserId, txMsg, new JApi.JApiResponse() {

					@Override
					public void onResponseSuccess(String jsonReply) {
						mSendImg.setEnabled(true);
						try {
							JSONObject obj = new JSONObject(jsonReply);
							// 0 means the reply had no timestamp; savaOutcomingTextMessage then
							// keeps the local clock.
							long tt = 0;
							if (obj.has("timestamp")) {
								tt = obj.getLong("timestamp");
							}
							// The message enters the list and database only after the server
							// accepts it, and the box is cleared only then.
							savaOutcomingTextMessage(txMsg, tt);
							mMsgEt.setText("");
							bTx = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onResponseFail(String jsonReply, int ret, String errorMessage) {
						mSendImg.setEnabled(true);
						showChatError(ret);
					}

					@Override
					public void onRequestFailed(String jsonReply) {
						mSendImg.setEnabled(true);
						Toast.makeText(ChatActivity.this, "发送失败，请检查网络连接是否正常.", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onHit(String jsonReply) {
					}
				});
			}
		}
	}

	protected void showChatError(int ret) {
		// A missing partner gets its own message and no error report; every other code is reported
		// with both user ids.
		if (ret == HttpCode.USER_NOT_EXIST) {
			Toast.makeText(this, "对方已潜水，不再接收私聊消息.", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "发送失败，请重试或重新登录.", Toast.LENGTH_SHORT).show();
			MobclickAgent.reportError(JApplication.mContext, "消息发送失败：" + ret + ",userId:" + accepterUserId + " vs " + JApi.sharedAPI().getUserId());
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d(TAG, "onTouch " + event.getAction());
		int id = v.getId();
		switch (id) {
		case R.id.msg_et:
			imm.showSoftInput(mMsgEt, 0);
			if (isFaceShow) {
				faceLinearLayout.setVisibility(View.GONE);
				isFaceShow = false;
			}
			break;
		case R.id.chat_listview:
			imm.hideSoftInputFromWindow(mMsgEt.getWindowToken(), 0);
			faceLinearLayout.setVisibility(View.GONE);
			isFaceShow = false;
			break;
		case R.id.chat_rec_btn:
			switch (event.getAction()) {
				// 按下语音录制按钮时
			case MotionEvent.ACTION_DOWN:
				// A second DOWN while recording only changes the button image. The dialog is shown
				// before the recorder starts, so mRecVolImg exists when the thread's first tick
				// updates it.
				if (RECODE_STATE != RECORD_ING) {
					mRecName_byTime = System.currentTimeMillis();
					height = 0;
					mAudioRecorder = new AudioRecorder("ChatVoice/" + mRecName_byTime);
					RECODE_STATE = RECORD_ING;
					showVoiceDialog();
					try {
						mAudioRecorder.start();
						startRecordThread();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				rec_Btn.setBackgroundResource(R.drawable.brilarix_chat_record_down);
				break;
				// 松开语音录制按钮时
			case MotionEvent.ACTION_UP:
				// Only a press that is still recording is handled; if the time-limit handler
				// already stopped it, the state is RECODE_ED and the lift just resets the button
				// image.
				if (RECODE_STATE == RECORD_ING) {
					RECODE_STATE = RECODE_ED;
					if (mDialog.isShowing()) {
						mDialog.dismiss();
					}
					try {
						mAudioRecorder.stop();
					} catch (IOException e) {
						e.printStackTrace();
					}
					voiceValue = 0.0;
					// Compared in seconds: a release after four ticks (0.8 s) is below 1 and
					// discarded.
					if (recodeTime < minSeconds) {//小于最短时间
						showWarnToast();
						RECODE_STATE = RECORD_NO;
					} else {// 大于最短时间
						// height is the finger's Y relative to the button, taken from the last
						// MOVE of this press (0 without one). More than 50 px above the button's
						// top counts as cancelling the send.
						if (height > -50) {// 合法范围
							voiceFile = getAmrFile();
							sendVoice(voiceFile,0);
						} else {
							Toast.makeText(this, "已取消发送", Toast.LENGTH_SHORT).show();
						}
					}
				}
				rec_Btn.setBackgroundResource(R.drawable.brilarix_chat_record_up);
				break;
				// 在按下语音按钮时并滑动
			case MotionEvent.ACTION_MOVE:
				Log.v("高度值", event.getY()+":"+height);
				// getY is relative to the button, so it turns negative once the finger moves above
				// it; at -70 the cancel icon appears and setDialogImage stops replacing it.
				height = event.getY();
				if (height < -50) {
					mRecVolImg.setImageResource(R.drawable.brilarix_rcd_cancel_icon);
				}
				
				break;
			}
			break;
		default:
			break;
		}
		return false;
	}
	
	private File getAmrFile() {
		// Same mRecName_byTime as the recorder's name, with .amr added, under the cache base dir.
		return new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), "ChatVoice/" + mRecName_byTime + ".amr");
	}
	
	/**
	 * 注册消息广播
	 */
	private void registerMsgBroadcast() {
		// Priority 1000 places this receiver early in the ordered broadcast, so its abortBroadcast
		// keeps lower-priority receivers from getting the push while the chat is open.
		IntentFilter intentFilter = new IntentFilter("com.brilarix.intent.action.push_message");
		intentFilter.setPriority(1000);
		registerReceiver(broadcastRec, intentFilter);
	}
	/**
	 * 保存文字消息
	 */
	private void savaOutcomingTextMessage(String message, long readableTime) {
		// The server timestamp is in a readable form that DateUtils converts to millis; 0 means
		// none was sent, so the local clock is kept.
		long t = System.currentTimeMillis();
		if (readableTime != 0) {
			t = DateUtils.readableTimeToMills(readableTime);
		}
		savaMessage(message, false, false, 0, t);
	}

	/**
	 * 保存语音消息
	 */
	private void savaOutcomingVoiceMessage(String message, int voiceMessagLength, long readableTime) {
		long t = System.currentTimeMillis();
		if (readableTime != 0) {
			t = DateUtils.readableTimeToMills(readableTime);
		}
		savaMessage(message, false, true, voiceMessagLength,t);
	}
	
	/**
	 * 保存消息
	 */
	private void savaMessage(String message, boolean incomingMessage, boolean voiceMessage, int len, long messageTime) {
		// Both callers pass incomingMessage false, so every entry here is outgoing; isRead is 1
		// for that reason. The list gets the entry and scrolls to the bottom before it is saved.
		ChatHistory mHistory = new ChatHistory();
		mHistory.setUserId(accepterUserId);
		mHistory.setUserName(accepterName);
		mHistory.setUserHeadUrl(accepterHeadPhotoUrl);
		mHistory.setMyHeadUrl(SettingUtils.getInstance().getMyHeaderUrl());
		mHistory.setMessage(message);
		mHistory.setVoiceLen(len);
		mHistory.setMessageTime(messageTime);
		mHistory.setIsCome(incomingMessage ? 1 : 0);
		mHistory.setIsRead(1);
		mAdapter.updateMsg(mHistory);
		mListView.setSelection(mListView.getCount() - 1);
		ChatHistoryDbManager.getInstance(this).save(mHistory);
	}
	
	/**
	 * 发送语音(图片也通过此方法发送, time 为 -1)
	 *
	 * @param voiceFile 要发送的文件
	 */
	private void sendVoice(File voiceFile,final int time) {
		// Also sends images, with time -1: recodeTime becomes -1 and goes out as the length. For
		// voice the length is recodeTime truncated, e.g. 3.4 s becomes 3.
		if (time == -1) {
			recodeTime = -1;
		}
		if (voiceFile == null) {
			return;
		}
		// Same head-photo and VIP gates as sendMessage.
		if (SettingUtils.getInstance().getHeadPhotoPass() < 2) {
			Utils.promptHeadphoto(this);
			return;
		}
		if (accepterUserId > 999L && !SettingUtils.getInstance().imVip()) {
			Utils.promptVip(this,SettingUtils.getInstance().getMyGender(),"私聊需开通VIP会员功能哦！");
			return;
		}

		// The stream opened here is closed in each callback except onHit.
		InputStream is;
		try {
			is = new FileInputStream(voiceFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		JApi.sharedAPI().sendVoiceMessage(this, accepterUserId, is, voiceFile.getName(), (int) recodeTime, new JApi.JApiResponse() {

			@Override
			public void onResponseSuccess(String jsonReply) {
				try {
					JSONObject obj = new JSONObject(jsonReply);
					String url = obj.getString("url");
					// The list entry uses the server's url and voiceLength, not the local file.
					int length = obj.getInt("voiceLength");
					long tt = 0;
					if (obj.has("timestamp")) {
						tt = obj.getLong("timestamp");
					}
					savaOutcomingVoiceMessage(url, length,tt);
					bTx = true;
				} catch (Exception e) {
					e.printStackTrace();
					MobclickAgent.reportError(ChatActivity.this, "发送语音消息的响应数据格式出错!");
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onResponseFail(String jsonReply, int ret, String errorMessage) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				showChatError(ret);
			}

			@Override
			public void onRequestFailed(String jsonReply) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onHit(String jsonReply) {
			}
		});
	}

	private void startRecordThread() {
		// Assigning mRecThread before start lets an older record thread see it is no longer
		// current and leave its loop.
		mRecThread = new Thread(ImgThread);
		mRecThread.start();
	}

	/**
	 * The Handler is created while the activity's fields initialise on the main thread, so
	 * handleMessage runs there and can touch views; the thread only posts 0 for the time limit and
	 * 1 for a volume tick.
	 */
	private Runnable ImgThread = new Runnable() {
		@SuppressLint("HandlerLeak")
		Handler imgHandle = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// Stops like ACTION_UP but without the cancel check: a recording of at least 1
					// s is sent wherever the finger is.
					if (RECODE_STATE == RECORD_ING) {
						RECODE_STATE = RECODE_ED;
						if (mDialog.isShowing()) {
							mDialog.dismiss();
						}
						try {
							mAudioRecorder.stop();
							voiceValue = 0.0;
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (recodeTime < 1.0) {
							showWarnToast();
							RECODE_STATE = RECORD_NO;
						} else {
							voiceFile = getAmrFile();
							sendVoice(voiceFile,0);
						}
					}
					break;
				case 1:
					setDialogImage();
					break;
				default:
					break;
				}
			};
		};

		public void run() {
			// Starts from 0 each press.
			recodeTime = 0.0f;
			while (RECODE_STATE == RECORD_ING && mRecThread == Thread.currentThread()) {
				// This branch does not sleep, so the loop keeps posting 0 until the handler sets
				// RECODE_ED; the handler's RECORD_ING check makes the extra messages do nothing.
				// At 0.2 per tick the limit of 30 is reached after about 150 ticks.
				if (recodeTime >= maxSeconds && maxSeconds != 0) {// 如果超过最大时长
					imgHandle.sendEmptyMessage(0);
				} else {
					try {
						Thread.sleep(200);
						recodeTime += 0.2;
						if (RECODE_STATE == RECORD_ING) {
							// Read only while still recording, since ACTION_UP may have stopped
							// the recorder during the sleep.
							voiceValue = mAudioRecorder.getAmplitude();
							imgHandle.sendEmptyMessage(1);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						MobclickAgent.reportError(JApplication.mContext, "录音线程出错");
					}
				}
			}
		}
	};

	private void showVoiceDialog() {
		// A new fullscreen, title-less dialog per press; mRecVolImg is rebound to it, which is
		// what setDialogImage and the cancel icon update.
		mDialog = new Dialog(this, R.style.DialogStyle);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mDialog.setContentView(R.layout.brilarix_record_dialog);
		mRecVolImg = (ImageView) mDialog.findViewById(R.id.record_dialog_img);
		mDialog.show();
	}

	private void showWarnToast() {
		// Built by hand: an icon above white text on the record background, centred on screen.
		Toast toast = new Toast(this);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setPadding(20, 20, 20, 20);

		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.brilarix_voice_short);
		TextView mTv = new TextView(this);
		mTv.setText("时间太短   录音失败");
		mTv.setTextSize(14);
		mTv.setTextColor(Color.WHITE);
		linearLayout.addView(imageView);
		linearLayout.addView(mTv);
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setBackgroundResource(R.drawable.brilarix_record_bg);
		toast.setView(linearLayout);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private void setDialogImage() {
		// Maps amplitude to one of 14 images in rising bands, e.g. 500 falls in 400–800 and shows
		// image 03, and anything above 28000 shows 14. A value exactly on a bound such as 200.0
		// matches no branch and keeps the previous image. Nothing changes while height is -50 or
		// less, so the cancel icon stays.
		if (height > -50) {
			if (voiceValue< 200.0) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_01);
			} else if (voiceValue >200.0 && voiceValue< 400) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_02);
			} else if (voiceValue >400.0 && voiceValue< 800) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_03);
			} else if (voiceValue >800.0 && voiceValue< 1600) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_04);
			} else if (voiceValue >1600.0 && voiceValue< 3200) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_05);
			} else if (voiceValue >3200.0 && voiceValue< 5000) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_06);
			} else if (voiceValue >5000.0 && voiceValue< 7000) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_07);
			} else if (voiceValue >7000.0 && voiceValue< 10000.0) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_08);
			} else if (voiceValue >10000.0 && voiceValue< 14000.0) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_09);
			} else if (voiceValue >14000.0 && voiceValue< 17000.0) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_10);
			} else if (voiceValue >17000.0 && voiceValue< 20000.0) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_11);
			} else if (voiceValue >20000.0 && voiceValue< 24000.0) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_12);
			} else if (voiceValue >24000.0 && voiceValue< 28000.0) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_13);
			} else if (voiceValue >28000.0) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_14);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the player and deletes the pending camera original; the processed copies
		// written in onActivityResult are not touched here.
		if (mPlayer.isPlaying()) {
			mPlayer.stop();
		}
		mPlayer.release();
		if (CAMERA_FILE_PATH != null) {
			File cameraTmpFile = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), CAMERA_FILE_PATH);
			if(cameraTmpFile!=null && cameraTmpFile.exists()) {
				cameraTmpFile.delete();
			}
		}
		
	}

	private void downloadHeadphoto() {
		Log.d(TAG, "downloadHeadphoto " + accepterHeadPhotoUrl);
		// Only ids above 999 load a head photo. Without a URL from the intent (null or ""), it is
		// fetched from the server.
		if (accepterUserId > 999L) {
			if (!TextUtils.isEmpty(accepterHeadPhotoUrl)) {
				mAdapter.updateUserHeaderUrl(accepterHeadPhotoUrl);
			} else {
				retryDownoadUserHeadPhoto();
			}
		}
	}

	public void onPause() {
		super.onPause();
		// Closes the face panel and keyboard, unregisters the receiver added in onResume, and
		// stops playback.
		imm.hideSoftInputFromWindow(mMsgEt.getWindowToken(), 0);
		faceLinearLayout.setVisibility(View.GONE);
		isFaceShow = false;
		unregisterReceiver(broadcastRec);
		MobclickAgent.onPause(this);
		if (mPlayer.isPlaying()) {
			mPlayer.stop();
		}
	}

	private final BroadcastReceiver broadcastRec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any push with this action is aborted; only one whose sender matches the partner
			// reloads page 1 from the database. A missing sender extra reads as 0, which matches a
			// partner id of 0.
			if (intent.getAction().equals("com.brilarix.intent.action.push_message")) {
				long senderId = intent.getLongExtra("extra.user.id", 0);
				if (senderId == accepterUserId) {
					mCurrPage = 1;
					showHistoryMessage(mCurrPage);
				}
				abortBroadcast();
			}
			Log.v("baidu", "activity收到百度发送的有序广播广播：" + (intent.getStringExtra("extra.message")));
		}
	};

	private GridView getGridView(final int i) {
		// Builds page i as a 7-column grid whose FaceAdapter gets the page index. Position 20 is
		// the delete key; any other position n maps to face index currentPage × 20 + n, e.g. page
		// 2, position 5 gives 45. currentPage is read at tap time, not i.
		GridView gv = new GridView(this);
		gv.setNumColumns(7);
		gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gv.setBackgroundColor(0);
		gv.setCacheColorHint(0);
		gv.setHorizontalSpacing(1);
		gv.setVerticalSpacing(1);
		gv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		gv.setGravity(Gravity.CENTER);
		gv.setAdapter(new FaceAdapter(this, i));
		gv.setOnTouchListener(forbidenScroll());
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				// 第 20 项为删除键
				if (arg2 == 20) {
					int selection = mMsgEt.getSelectionStart();
					String text = mMsgEt.getText().toString();
					// substring(selection - 1) runs to the end, so it equals "]" only when the
					// cursor is at the end after a "]". Then everything from the last "[" to the
					// cursor goes, e.g. "hi[smile]" with cursor 9 deletes 2 to 9 and leaves "hi".
					// Otherwise one character before the cursor is removed; at 0 nothing happens.
					if (selection > 0) {
						String text2 = text.substring(selection - 1);
						if ("]".equals(text2)) {
							int start = text.lastIndexOf("[");
							int end = selection;
							mMsgEt.getText().delete(start, end);
						} else {
							mMsgEt.getText().delete(selection - 1, selection);
						}
					}
				} else {
					int count = currentPage * 20  + arg2;
					// keys and the map's values share iteration order, so count picks the matching
					// code and drawable id.
					WeakReference<Bitmap> bitmap = ImageUtils.readBitMapFromResource(ChatActivity.this, (Integer) mFace.getFaceMap().values().toArray()[count]);
					if (null != bitmap) {
						int rawHeigh = bitmap.get().getHeight();
						int rawWidth = bitmap.get().getHeight();
						// Scales the face to 40 by 40 pixels, e.g. a 60-pixel source gets a factor
						// of 40/60, about 0.67.
						int newHeight = 40;
						int newWidth = 40;
						// 计算缩放因子
						float heightScale = ((float) newHeight) / rawHeigh;
						float widthScale = ((float) newWidth) / rawWidth;
						// 新建立矩阵
						Matrix matrix = new Matrix();
						matrix.postScale(heightScale, widthScale);
						// 对图片进行合理的缩放
						Bitmap newBitmap = Bitmap.createBitmap(bitmap.get(), 0, 0, rawWidth, rawHeigh, matrix, true);
						if (null != newBitmap) {
							SoftReference<Bitmap> srf = new SoftReference<Bitmap>(newBitmap);
							// The span covers the code from "[" through "]", so the box shows the
							// picture while its text stays the code that is sent; it is appended
							// at the end, not at the cursor.
							ImageSpan imageSpan = new ImageSpan(ChatActivity.this, srf.get());
							String emojiStr = keys.get(count);
							SpannableString spannableString = new SpannableString(emojiStr);
							spannableString.setSpan(imageSpan, emojiStr.indexOf('['), emojiStr.indexOf(']') + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							mMsgEt.append(spannableString);
						}
					} else {
						// Without a bitmap the plain code goes in at the cursor and the cursor
						// moves past it, e.g. cursor 3 plus a 6-character code lands at 9.
						String ori = mMsgEt.getText().toString();
						int index = mMsgEt.getSelectionStart();
						StringBuilder stringBuilder = new StringBuilder(ori);
						stringBuilder.insert(index, keys.get(count));
						mMsgEt.setText(stringBuilder.toString());
						mMsgEt.setSelection(index + keys.get(count).length());
					}
				}
			}
		});
		return gv;
	}
	
	/**
	 * 禁止表情GridView滑动的监听
	 */
	private View.OnTouchListener forbidenScroll() {

		// Consuming ACTION_MOVE stops the grid from scrolling, while down and up still reach it so
		// taps select faces.
		return new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}
				return false;
			}
		};
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Non-empty text swaps the more button for the send image; clearing it after a send swaps
		// them back.
		if (s.length() > 0) {
			mSendImg.setVisibility(View.VISIBLE);
			mMoreSend.setVisibility(View.GONE);
		} else {
			mSendImg.setVisibility(View.GONE);
			mMoreSend.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 私聊用户的头像有可能显示不出来,
	 * 重新下载对应私聊用户的头像.
	 */
	private boolean downlongingUserHeadphotoFlag = false;

	public void retryDownoadUserHeadPhoto() {
		// The flag allows one request at a time and is cleared on success, server failure and
		// request failure. A reply with url stores it and passes it to the adapter; without url
		// nothing changes. Id 0 never triggers a request.
		if (!downlongingUserHeadphotoFlag && accepterUserId != 0) {
			downlongingUserHeadphotoFlag = true;
			JApi.sharedAPI().getUserHeadphoto(this, accepterUserId, new JApi.JApiResponse() {

				@Override
				public void onResponseSuccess(String jsonReply) {
					Log.d(TAG,jsonReply);
					try {
						JSONObject response = new JSONObject(jsonReply);
						if (response.has("url")) {
							accepterHeadPhotoUrl = response.getString("url");
							mAdapter.updateUserHeaderUrl(accepterHeadPhotoUrl);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						MobclickAgent.reportError(ChatActivity.this, "retryDownoadUserHeadPhoto个人基本资料数据格式出错! Id:"+accepterUserId);
					}
					downlongingUserHeadphotoFlag = false;
				}

				@Override
				public void onResponseFail(String jsonReply, int ret, String errorMessage) {
					downlongingUserHeadphotoFlag = false;
				}

				@Override
				public void onRequestFailed(String jsonReply) {
					downlongingUserHeadphotoFlag = false;
				}

				@Override
				public void onHit(String jsonReply) {
				}
			});
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both sources end in sendVoice(file, -1). Gallery GIFs are copied unchanged; other images
		// are compressed, rotated by their orientation degree and written as JPEG.
		if (requestCode == GALLERY_REQUEST_CODE) {
			if (resultCode == RESULT_OK && data != null) {
				Uri thisUri = data.getData();
				String path = ImageUtils.getRealPathFromUri(this, thisUri);
				if (path != null) {
					// GIF 图片直接复制后发送
					if (path.toLowerCase().endsWith(".gif")) {
						String tmpName = "/image/gif_" + SettingUtils.getInstance().getMyUserId() + "_" + System.currentTimeMillis() + ".gif";
						File tmpFile = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), tmpName);
						Utils.copyFile(path, tmpFile.getAbsolutePath());
						sendVoice(tmpFile,-1);
					} else {
						int degree = ImageUtils.getPictureOrientation(path);
						Bitmap bm = ImageUtils.getCompressImage(path);
						if (bm != null) {
							if (degree != 0) {
								bm = ImageUtils.rotate(bm, degree);
							}
							String tmpName = "/image/pic_" + SettingUtils.getInstance().getMyUserId() + "_" + System.currentTimeMillis() + ".jpg";
							File tmpFile = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), tmpName);
							ImageUtils.bitmap2File(bm, tmpFile.getAbsolutePath());
							sendVoice(tmpFile,-1);
						}
					}
				} else {
					Toast.makeText(ChatActivity.this, "图片出错", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == CAMERA_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// The camera result is read from CAMERA_FILE_PATH, where the capture intent asked
				// the camera to write, not from data.
				File file = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), CAMERA_FILE_PATH);
				if(file.exists()) {
					int degree = ImageUtils.getPictureOrientation(file.getAbsolutePath());
					Bitmap bm = ImageUtils.getCompressImage(file.getAbsolutePath());
					if(bm != null) {
						if(degree != 0) {
							bm = ImageUtils.rotate(bm, degree);
						}
						String tmpName = "/image/pic_" + SettingUtils.getInstance().getMyUserId() + "_" + System.currentTimeMillis() + ".jpg";
						File tmpFile = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), tmpName);
						ImageUtils.bitmap2File(bm, tmpFile.getAbsolutePath());
						sendVoice(tmpFile,-1);
					}
				} else {
					Toast.makeText(ChatActivity.this, "图片出错", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onDismiss() {
		// Restores the menu icon that the menu click set to its down state.
		mMenu.setBackgroundResource(R.drawable.brilarix_chat_menu_up);
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Ids are compared with the buttons of the most recently opened report dialog.
		if (mReportOne.getId() == checkedId) {
			reportReason = "发布色情信息";
		} else if (mReportTwo.getId() == checkedId) {
			reportReason = "骗子、婚托";
		} else if (mReportThree.getId() == checkedId) {
			reportReason = "进行人身攻击";
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown " + keyCode);
		// Back sets the result from bTx before finishing; super still runs afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (bTx) {
				setResult(Activity.RESULT_OK, null);
			} else {
				setResult(Activity.RESULT_CANCELED, null);
			}
			finish();
		}
		return super.onKeyDown(keyCode,event);
	}

	public MusicPlayer getMPlayer() {
		// Returns the player created in onCreate, stopped in onPause and released in onDestroy.
		return mPlayer;
	}
}
