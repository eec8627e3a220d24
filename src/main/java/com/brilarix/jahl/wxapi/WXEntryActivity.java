/*
 * Task screen where the user binds a microblog account, shares a promotional message to WeChat
 * chat or timeline, Weibo or QQ, and claims a task reward. onCreate registers the WeChat and Weibo
 * share APIs and the Tencent instance, wires the views, then asks the server through JApi for the
 * bind status and whether a reward can be claimed. Each share result comes back asynchronously: QQ
 * through an inline listener, Weibo through onNewIntent and onResponse, and WeChat through
 * handleIntent and onResp. Each success path calls shareTaskURL to record the share. A reward
 * panel and a share panel toggle, and at most one of them is open at a time.
 */
package com.brilarix.jahl.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.JApi;
import com.brilarix.jahl.R;
import com.brilarix.jahl.msg.HttpCode;
import com.brilarix.jahl.ui.BindWeiBoActivity;
import com.brilarix.jahl.utils.ImageUtils;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务领取奖励界面
 *
 */
public class WXEntryActivity extends Activity implements View.OnClickListener, IWeiboHandler.Response, IWXAPIEventHandler {

	/**
	 * Created in registerWeiBo; shareSinaWeibo, onCreate and onNewIntent all use it, so it must be
	 * set before any of them runs.
	 */
	private IWeiboShareAPI mWeiboShareAPI;
	/**
	 * Created in registerWeChat; sendWeChatCata and onNewIntent use it to send requests and to
	 * dispatch result intents to onResp.
	 */
	private IWXAPI api;
	// 任务界面控件
	private RelativeLayout mWeiboLayout;
	private RelativeLayout mReardLayout;
	private RelativeLayout mShareLayout;
	private LinearLayout mShareInfoLayout;
	private LinearLayout mRewardInfoLayout;
	private TextView mWeiboTV;
	private TextView mGetReward;
	private TextView shareWechat;
	private TextView shareFriend;
	private TextView shareWeibo;
	private TextView shareQzone;
	/**
	 * Written only by showHideLayout; the two flags are never both true.
	 */
	private boolean isRewardOpen;
	private boolean isShareOpen;
	
	private Tencent mTencent;
	private Intent intent;
	private String uid;
	/**
	 * Selectors passed by onClick to showHideLayout.
	 */
	private final int SHOW_HIDE_LAYOUT_REWARD = 1;
	private final int SHOW_HIDE_LAYOUT_SHARE = 2;
	/* 微信分享相关变量 */
	String appId = "YOUR_WECHAT_APP_ID"; // 填应用AppID
	/** 等待框 */
	private ProgressDialog mProgressDialog;
	protected String mTransNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_task_reward);

		// handleIntent runs on the launching intent before initView, so a WeChat result arriving
		// here reaches onResp, which only shows toasts and finishes, and touches no views.
		registerWeChat();

		registerWeiBo();

		// QQ share entry point, used by shareQzone.
		mTencent = Tencent.createInstance(Constants.QQ.APP_ID, this.getApplicationContext());

		/* 界面初始化 */
		initView();
		// Must follow initView, because its reply callbacks write to mWeiboTV and mGetReward.
		getMyUserInfo();

		// Only a recreated activity passes its launching intent to the Weibo handler here; later
		// results arrive through onNewIntent.
		if (savedInstanceState != null) {
			mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
		}
	}

	private void initView() {
		mWeiboLayout = (RelativeLayout) findViewById(R.id.bind_weibo_layout);
		mReardLayout = (RelativeLayout) findViewById(R.id.reward_layout);
		mShareLayout = (RelativeLayout) findViewById(R.id.share_layout);

		mShareInfoLayout = (LinearLayout) findViewById(R.id.share_info_layout);
		mRewardInfoLayout = (LinearLayout) findViewById(R.id.reward_info_layout);

		mWeiboTV = (TextView) findViewById(R.id.weibo_text);
		mGetReward = (TextView) findViewById(R.id.getReward);

		shareWechat = (TextView) findViewById(R.id.share_wechat);
		shareFriend = (TextView) findViewById(R.id.share_friend);
		shareWeibo = (TextView) findViewById(R.id.share_weibo);
		shareQzone = (TextView) findViewById(R.id.share_qzone);

		shareWechat.setOnClickListener(this);
		shareFriend.setOnClickListener(this);
		shareWeibo.setOnClickListener(this);
		shareQzone.setOnClickListener(this);

		mWeiboLayout.setOnClickListener(this);
		mReardLayout.setOnClickListener(this);
		mShareLayout.setOnClickListener(this);
		mGetReward.setOnClickListener(this);
	}

	private void registerWeiBo() {
		// 创建微博 SDK 接口实例
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		// 注册第三方应用到微博客户端中
		mWeiboShareAPI.registerApp();

	}

	private void registerWeChat() {
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_SHARE_APP_ID", true);
		// 将该app注册到微信
		api.registerApp("YOUR_WECHAT_SHARE_APP_ID");
		// 处理微信回调的Intent
		api.handleIntent(getIntent(), this);
	};

	private void getMyUserInfo() {
		// On success, the label changes only when the "user" object has a "weibo" key. A reply
		// without "user" throws JSONException, which is printed, and the label stays as laid out.
		// The failure callbacks are empty.
		JApi.sharedAPI().getUserInfo(WXEntryActivity.this, JApi.sharedAPI().getUserId(), new JApi.JApiResponse() {

			@Override
			public void onResponseSuccess(String jsonReply) {
				try {
					JSONObject json = new JSONObject(jsonReply);
					JSONObject itemData = json.getJSONObject("user");
					if (itemData.has("weibo")) {
						mWeiboTV.setText("已绑定微博");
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
		// 判断是否已领取过奖励
		JApi.sharedAPI().isGetReward(WXEntryActivity.this, new JApi.JApiResponse() {

			@Override
			public void onResponseSuccess(String jsonReply) {
				try {
					JSONObject json = new JSONObject(jsonReply);
					// A false "isRecieved" greys out and disables the claim button. A true value
					// leaves it as it is, and a missing key throws JSONException and changes
					// nothing.
					if (!json.getBoolean("isRecieved")) {
						mGetReward.setText("不能领取奖励");
						mGetReward.setBackgroundColor(Color.parseColor("#b9bdc3"));
						mGetReward.setEnabled(false);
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

	@Override
	public void onClick(View v) {
		// Dispatches on the view ids given listeners in initView; any other id is ignored.
		switch (v.getId()) {
		case R.id.bind_weibo_layout: // 绑定微博
			intent = new Intent(this, BindWeiBoActivity.class);
			startActivity(intent);
			break;
		case R.id.share_layout: // 分享
			// The first tap opens the share panel; a second tap closes it.
			showHideLayout(SHOW_HIDE_LAYOUT_SHARE);
			break;
		case R.id.share_wechat: // 分享到微信好友
			// The literal "wechat" sends to a chat, and "friend" below sends to the timeline; see
			// sendWeChatCata.
			sendWeChatCata("wechat");
			break;
		case R.id.share_friend: // 分享到微信朋友圈
			sendWeChatCata("friend");
			break;
		case R.id.share_weibo: // 分享到新浪微博
			shareSinaWeibo();
			break;
		case R.id.share_qzone: // QQ
			shareQzone();
			break;
		case R.id.reward_layout: // 领取奖励
			showHideLayout(SHOW_HIDE_LAYOUT_REWARD);
			break;
		case R.id.getReward: // 领取任务奖励
			getTask();
			break;
		default:
			break;
		}
	}

	/**
	 * 显示/隐藏分享/领取奖金 信息
	 * 
	 * @param cata
	 */
	private void showHideLayout(int cata) {
		// Opening one panel hides the other and clears its flag, and closing an open panel clears
		// both flags. For example, with share open, tapping reward shows reward, hides share and
		// sets isShareOpen false; tapping reward again hides it, leaving both closed.
		switch (cata) {
		case SHOW_HIDE_LAYOUT_REWARD:
			if (isRewardOpen) {
				mRewardInfoLayout.setVisibility(View.GONE);
				isRewardOpen = false;
				isShareOpen = false;
			} else {
				mRewardInfoLayout.setVisibility(View.VISIBLE);
				mShareInfoLayout.setVisibility(View.GONE);
				isRewardOpen = true;
				isShareOpen = false;
			}
			break;
		case SHOW_HIDE_LAYOUT_SHARE:
			if (isShareOpen) {
				mShareInfoLayout.setVisibility(View.GONE);
				isRewardOpen = false;
				isShareOpen = false;
			} else {
				mShareInfoLayout.setVisibility(View.VISIBLE);
				mRewardInfoLayout.setVisibility(View.GONE);
				isRewardOpen = false;
				isShareOpen = true;
			}
			break;
		}
	}

	/**
	 * 领取任务奖励
	 */
	private void getTask() {
		// Only a reply whose "ret" equals HttpCode.SUCCESS greys out and disables the button, so
		// it can't be tapped again. Other ret values and failed requests leave it enabled.
		JApi.sharedAPI().getUserReward(this, new JApi.JApiResponse() {

			@Override
			public void onResponseSuccess(String jsonReply) {
				try {
					JSONObject json = new JSONObject(jsonReply);
					if (json.getInt("ret") == HttpCode.SUCCESS) {
						mGetReward.setText("已领取奖励");
						mGetReward.setBackgroundColor(Color.parseColor("#b9bdc3"));
						mGetReward.setEnabled(false);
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

	/**
	 * QQ好友分享
	 */
	private void shareQzone() {
		final Bundle params = new Bundle();
		// Parameter bundle for Tencent shareToQQ; the keys and numeric flags are given exactly as
		// that call reads them.
		params.putInt("req_type", 1);
		params.putString("title", "心动交友");
		params.putString("summary", "神马丸二！原来找异性约会这么容易，赶紧注册一个吧！有视频！有爆灯！有节操……");
		params.putString("targetUrl", "http://www.datingapp.example");
		params.putString("imageUrl", "http://img.datingapp.example/icon.png");
		params.putString("appName", "心动交友");
		params.putInt("cflag", 1);
		mTencent.shareToQQ(this, params, new IUiListener() {

			@Override
			public void onError(UiError e) {
				Toast.makeText(WXEntryActivity.this, e.errorMessage, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancel() {
				Toast.makeText(WXEntryActivity.this, "取消分享", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete(Object response) {
				// Only a completed QQ share records a share count; error and cancel just show a
				// toast.
				Toast.makeText(WXEntryActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
				// 分享成功，记录分享次数
				JApi.sharedAPI().shareTaskURL(WXEntryActivity.this);
			}
		});
	}

	/**
	 * 微信分享，"friend" 分享到朋友圈，其余分享给好友
	 */
	private void sendWeChatCata(String cata) {
		// 初始化一个WXWebpageObject对象
		WXWebpageObject webpage = new WXWebpageObject();
		// The message carries a web page link, a title, a description and a thumbnail.
		webpage.webpageUrl = "http://app.qq.com/#id=detail&appid=YOUR_QQ_APP_ID";
		// 用WXWebpageObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "心动交友";
		msg.description = "神马丸二！原来找异性约会这么容易，赶紧注册一个吧！有视频！有爆灯！有节操……";
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
		// The icon drawable is decoded, then converted to bytes by ImageUtils.Bitmap2Bytes,
		// because the message takes its thumbnail as a byte array.
		msg.thumbData = ImageUtils.Bitmap2Bytes(thumb);
		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction is "webpage" followed by the current time in milliseconds, which tells
		// requests apart.
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// The "friend" literal from onClick selects the timeline scene; any other value selects
		// the chat session.
		req.scene = cata == "friend" ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		// 调用api接口发送数据到微信
		api.sendReq(req);
	}

	/**
	 * 新浪微博分享
	 */
	private void shareSinaWeibo() {
		// 1. 初始化微博的分享消息
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		// Only a text object is attached. The result comes back through onNewIntent to onResponse.
		weiboMessage.textObject = getTextObj();

		// 2. 初始化从第三方到微博的消息请求
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// 用transaction唯一标识一个请求
		request.transaction = String.valueOf(System.currentTimeMillis());
		// The request's transaction above is the bare current time in milliseconds.
		request.multiMessage = weiboMessage;

		// 3. 发送请求消息到微博，唤起微博分享界面
		mWeiboShareAPI.sendRequest(request);

	}

	/**
	 * 文本分享
	 */
	private TextObject getTextObj() {
		TextObject textObject = new TextObject();
		// The shared text is the promo sentence plus a suffix naming the source and a download
		// link.
		textObject.text = "神马丸二！原来找异性约会这么容易，赶紧注册一个吧！有视频！有爆灯！有节操……" + " (分享自 @心动网 心动交友 客户端。下载地址 http://www.datingapp.example )";
		return textObject;
	}

	/**
	 * 网页分享
	 */
	private WebpageObject getWebpageObj() {
		// Builds a web page share object. Each call gets a fresh GUID in identify and decodes the
		// icon again for its thumbnail.
		WebpageObject mediaObject = new WebpageObject();
		mediaObject.identify = Utility.generateGUID();
		mediaObject.title = "心动交友";
		mediaObject.description = "神马丸二！原来找异性约会这么容易，赶紧注册一个吧！有视频！有爆灯！有节操……";
		// 设置缩略图
		mediaObject.setThumbImage(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
		mediaObject.actionUrl = "http://www.datingapp.example";
		mediaObject.defaultText = "心动交友";
		return mediaObject;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// 接收微博客户端返回的分享结果
		mWeiboShareAPI.handleWeiboResponse(intent, this);
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	/**
	 * 接收微博客户端返回的分享结果。
	 * 
	 * @param baseResp
	 *            微博返回数据对象
	 */
	@Override
	public void onResponse(BaseResponse baseResp) {
		// Codes 0, 1 and 2 mean success, cancel and failure. Any other code shows nothing. Success
		// records the share and shows two toasts.
		switch (baseResp.errCode) {
		case 0: // 成功
			Toast.makeText(this, "微博成功分享", Toast.LENGTH_LONG).show();
			// 分享成功，记录分享次数
			JApi.sharedAPI().shareTaskURL(WXEntryActivity.this);
			Toast.makeText(this, R.string.weibosdk_demo_toast_share_success, Toast.LENGTH_LONG).show();
			break;
		case 1: // 取消
			Toast.makeText(this, R.string.weibosdk_demo_toast_share_canceled, Toast.LENGTH_LONG).show();
			break;
		case 2: // 失败
			Toast.makeText(this, getString(R.string.weibosdk_demo_toast_share_failed) + "Error Message: " + baseResp.errMsg,
					Toast.LENGTH_LONG).show();
			break;
		}
	}

	/**
	 * 微信 SDK -----
	 */
	@Override
	public void onResp(BaseResp resp) {
		// result holds a string resource id, chosen by errCode and shown once after the switch.
		// Only ERR_OK also records the share.
		int result = 0;
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			Toast.makeText(this, "微信成功分享", Toast.LENGTH_LONG).show();
			// 分享成功，记录分享次数
			JApi.sharedAPI().shareTaskURL(this);
			result = R.string.errcode_success;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.errcode_cancel;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.errcode_deny;
			break;
		default:
			result = R.string.errcode_unknown;
			break;
		}
		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
		// Every WeChat response, success or not, closes this screen.
		finish();
	}

	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
	}

	/**
	 * 生成请求的唯一标识
	 */
	private String buildTransaction(final String type) {
		// A null type gives the bare millisecond time; any other type is used as a prefix, as in
		// "webpage" plus the millis.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and still falls through to super; other keys go straight to
		// super.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;

		}
		return super.onKeyDown(keyCode, event);
	}
}
