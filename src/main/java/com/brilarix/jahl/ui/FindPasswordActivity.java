/*
 * Two buttons drive the flow: the code button validates the number, asks the server for a code and
 * starts a 60-second countdown, and the change button validates all three fields, encrypts the
 * number and new password with Crypto and sends them with the plain code. The code button stays
 * disabled from the request until the countdown ends or the request fails, which keeps a second
 * code request from being sent meanwhile. Server refusals are mapped from HttpCode values to
 * toasts.
 */
package com.brilarix.jahl.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.R;
import com.brilarix.jahl.msg.HttpCode;
import com.brilarix.jahl.utils.Crypto;
import com.brilarix.jahl.utils.Utils;

/**
 * Forgotten password: a verification code is sent to the account's mobile number, and the server
 * sets the new password once it accepts that code.
 */
public class FindPasswordActivity extends BaseActivity implements View.OnClickListener {

	private EditText mMobileEt;
	private EditText mVerifyCodeEt;
	private EditText mNewPasswordEt;
	/** 获取验证码按钮 */
	private ImageView mGetVerifyCodeIv;
	/** 倒计时 */
	private TextView mCountDownTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_find_password);
		mMobileEt = (EditText) findViewById(R.id.mobile);
		mVerifyCodeEt = (EditText) findViewById(R.id.veri);
		mNewPasswordEt = (EditText) findViewById(R.id.new_password);
		mGetVerifyCodeIv = (ImageView) findViewById(R.id.auth_get_Ver_iv);
		mCountDownTv = (TextView) findViewById(R.id.auth_get_Ver_tv);
		mGetVerifyCodeIv.setOnClickListener(this);
		findViewById(R.id.changePassword).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.auth_get_Ver_iv:
			getVerifyCode();
			break;
		case R.id.changePassword:
			resetPassword();
			break;
		default:
			break;
		}
	}

	private void getVerifyCode() {
		String number = mMobileEt.getText().toString().trim();
		if (!Utils.isMobilePhoneNumber(number)) {
			Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			return;
		}
		// Disabled before the request so repeated taps send one request; only a failure callback
		// or the end of the countdown enables it again.
		mGetVerifyCodeIv.setEnabled(false);
		final ProgressDialog dialog = ProgressDialog.show(this, null, "正在获取验证码...", true, true);
		JApi.sharedAPI().getResetPasswordCode(this, number, new JApi.JApiResponse() {
			public void onResponseSuccess(String jsonReply) {
				dialog.dismiss();
				startCountDown();
			}

			public void onResponseFail(String jsonReply, int ret, String errorMessage) {
				dialog.dismiss();
				// On a server-side refusal the button is re-enabled right away, since no countdown
				// was started; USER_NOT_EXIST gets its own message.
				mGetVerifyCodeIv.setEnabled(true);
				Toast.makeText(FindPasswordActivity.this, ret == HttpCode.USER_NOT_EXIST ? "该手机号尚未注册" : "获取验证码失败",
						Toast.LENGTH_SHORT).show();
			}

			public void onRequestFailed(String jsonReply) {
				dialog.dismiss();
				// A transport failure only restores the button, with no toast.
				mGetVerifyCodeIv.setEnabled(true);
			}

			public void onHit(String jsonReply) {
			}
		});
	}

	/** 60 秒内不能再次获取验证码 */
	private void startCountDown() {
		mCountDownTv.setVisibility(View.VISIBLE);
		// 60000 ms counted in 1000 ms ticks; the label shows whole seconds left, e.g. 45500 ms
		// left shows 45 because integer division drops the rest.
		new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				mCountDownTv.setText(millisUntilFinished / 1000 + "秒");
			}

			@Override
			public void onFinish() {
				mCountDownTv.setVisibility(View.GONE);
				mGetVerifyCodeIv.setEnabled(true);
			}
		}.start();
	}

	private void resetPassword() {
		String number = mMobileEt.getText().toString().trim();
		String code = mVerifyCodeEt.getText().toString().trim();
		String pwd = mNewPasswordEt.getText().toString().trim();
		if (!Utils.isMobilePhoneNumber(number)) {
			Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			return;
		}
		if (code.length() == 0) {
			Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		// The length is checked after trim, so surrounding spaces do not count: a 5-character
		// password padded with spaces is still refused.
		if (pwd.length() < 6 || pwd.length() > 14) {
			Toast.makeText(this, "密码长度在6~14位之间", Toast.LENGTH_SHORT).show();
			return;
		}
		String encryptNumber;
		String encryptPwd;
		try {
			// Number and password are both encrypted with the same key string; the verification
			// code is sent as typed.
			encryptNumber = Crypto.encrypt("YOUR_CRYPTO_KEY", number);
			encryptPwd = Crypto.encrypt("YOUR_CRYPTO_KEY", pwd);
		} catch (Exception e) {
			e.printStackTrace();
			// If encryption throws, the method returns with no toast and no request.
			return;
		}
		final ProgressDialog dialog = ProgressDialog.show(this, null, "正在重设密码", true, true);
		JApi.sharedAPI().resetPassword(this, encryptNumber, encryptPwd, code, new JApi.JApiResponse() {
			public void onResponseSuccess(String jsonReply) {
				dialog.dismiss();
				Toast.makeText(FindPasswordActivity.this, "密码已重设，请用新密码登录", Toast.LENGTH_SHORT).show();
				// Success closes the screen so the user goes back to sign in with the new
				// password.
				finish();
			}

			public void onResponseFail(String jsonReply, int ret, String errorMessage) {
				dialog.dismiss();
				// VERIFYCODE_EXPIRED covers both a wrong and an expired code; any other code gives
				// the generic message.
				switch (ret) {
				case HttpCode.VERIFYCODE_EXPIRED:
					Toast.makeText(FindPasswordActivity.this, "验证码错误或已过期", Toast.LENGTH_SHORT).show();
					break;
				case HttpCode.USER_NOT_EXIST:
					Toast.makeText(FindPasswordActivity.this, "该手机号尚未注册", Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(FindPasswordActivity.this, "重设密码失败", Toast.LENGTH_SHORT).show();
					break;
				}
			}

			public void onRequestFailed(String jsonReply) {
				dialog.dismiss();
			}

			public void onHit(String jsonReply) {
			}
		});
	}
}
