/*
 * Shows the bind-and-draw promotion screen. The draw button is enabled only for a user whose
 * profile on the server has a weibo entry, or right after VerificationActivity reports a
 * successful bind. A draw is allowed once: its time is saved after any server answer and later
 * taps are refused.
 */
package com.brilarix.jahl.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.R;
import com.brilarix.jahl.utils.SettingUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class BindWeiBoActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = BindWeiBoActivity.class.getSimpleName();
	
	/**
	 * Request code used to start VerificationActivity; onActivityResult matches on it.
	 */
	private static final int REQ_BIND_WEIBO = 18;
	
	private ImageView mBg;
	private ImageView mLuckyBtn;
	private ImageView mBindBtn;
	private TextView mRuleTv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_fragment_square);
		// The reply sets the button states, so the screen shows defaults until it arrives.
		getMyUserInfo();
		mBg = (ImageView) findViewById(R.id.bg);
		mLuckyBtn = (ImageView) findViewById(R.id.lucky_btn);
		mBindBtn = (ImageView) findViewById(R.id.bind_btn);
		mRuleTv = (TextView) findViewById(R.id.rules);
		
		mLuckyBtn.setOnClickListener(this);
		mBindBtn.setOnClickListener(this);
		
		mRuleTv.setText("因“微博”可以了解个体生活的氛围、环境、及交往圈，所以“将爱”鼓励绑定“微博”作为个人认证的有效手段。在此推出捆绑“微博”抢红包活动，活动规则如下：\n"
				+ "1、需要绑定自己的“微博”后，方可具有抢红包的权利\n"
				+ "2、绑定“微博”后，当“抢红包”按钮点亮时，点击即可参与到抢红包活动中\n"
				+ "3、本活动中奖机率及奖项为每日随机获取，最低中奖率为40%\n"
				+ "4、绑定“微博”的用户只有一次抢红包的机会，无法连续参加本次活动\n"
				+ "5、各奖项VIP体验服务与原有服务体验时间累积不冲突\n"
				+ "6、绑定“微博”用户将在推荐及首页等稀缺位置优先考虑\n"
				+ "\n"
				+ "本活动最终解释权归“将爱网”所有，参加活动即认可本条款。");
	}
	
	private void getMyUserInfo() {
		JApi.sharedAPI().getUserInfo(this, JApi.sharedAPI().getUserId(), new JApi.JApiResponse() {
			
			@Override
			public void onResponseSuccess(String jsonReply) {
				Log.d(TAG, jsonReply);
				JSONObject mJsonObject;
				try {
					mJsonObject = new JSONObject(jsonReply);
					JSONObject userObject = mJsonObject.getJSONObject("user");
					// Only the presence of the key matters, not its value.
					if(userObject.has("weibo")) {
						mBindBtn.setVisibility(View.INVISIBLE);
						mLuckyBtn.setImageResource(R.drawable.brilarix_hongbao_btn_enable);
						mLuckyBtn.setEnabled(true);
					} else {
						mBindBtn.setVisibility(View.VISIBLE);
						mLuckyBtn.setImageResource(R.drawable.brilarix_hongbao_btn_disable);
						mLuckyBtn.setEnabled(false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			@Override public void onResponseFail(String jsonReply, int ret, String errorMessage) {}
			@Override public void onRequestFailed(String jsonReply) {}
			@Override public void onHit(String jsonReply) {}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Any result other than OK shows the bind-failure toast, whatever the request code.
		if(resultCode != RESULT_OK) {
			Toast.makeText(this, "微博绑定失敗！", Toast.LENGTH_SHORT).show();
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		switch (requestCode) {
		case REQ_BIND_WEIBO:
			Toast.makeText(BindWeiBoActivity.this, "微博绑定成功！", Toast.LENGTH_SHORT).show();
			// Same button state that getMyUserInfo sets for an already bound account.
			mBindBtn.setVisibility(View.INVISIBLE);
			mLuckyBtn.setImageResource(R.drawable.brilarix_hongbao_btn_enable);
			mLuckyBtn.setEnabled(true);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lucky_btn:
			// A saved draw time above 0 means the one allowed draw has already been used.
			if(SettingUtils.getInstance().getTryLuckyTime() > 0) {
				Toast.makeText(this, "用户只有一次抢红包的机会。", Toast.LENGTH_SHORT).show();
				break;
			}
			// The dialog can be cancelled, but every response callback dismisses it.
			final ProgressDialog dialog1 = ProgressDialog.show(this, null, "开始抢...", true, true);
			JApi.sharedAPI().tryLucky(this, new JApi.JApiResponse() {
				
				@Override
				public void onResponseSuccess(String jsonReply) {
					dialog1.dismiss();
					// Success and a server-side failure both use up the draw by saving the current
					// time.
					SettingUtils.getInstance().saveTryLuckyTime(System.currentTimeMillis());
					Toast.makeText(BindWeiBoActivity.this, "恭喜您抢到红包，请注意查收消息", Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onResponseFail(String jsonReply, int ret, String errorMessage) {
					dialog1.dismiss();
					SettingUtils.getInstance().saveTryLuckyTime(System.currentTimeMillis());
					Toast.makeText(BindWeiBoActivity.this, "很遗憾，您没抢到红包", Toast.LENGTH_SHORT).show();
				}
				
				// A request that never got an answer saves no time, so the user can try again.
				@Override public void onRequestFailed(String jsonReply) {
					dialog1.dismiss();
				}

				@Override public void onHit(String jsonReply) {}
			});
			break;
		case R.id.bind_btn:
			Intent mIntent = new Intent(this, VerificationActivity.class);
			// The extra tells VerificationActivity to go straight to the weibo bind; the result
			// comes back through onActivityResult.
			mIntent.putExtra("bindWeiboAtonce", true);
			startActivityForResult(mIntent, REQ_BIND_WEIBO);
			break;
		}
	}
}
