/*
 * Runs a settings screen with three expandable panels (password change, notification mode and
 * logout confirmation) plus entries for feedback, update check and an about page. Clicks from
 * every entry go through one onClick switch, and opening any panel there hides the other two. The
 * notification mode is read from SettingUtils at creation, mirrored into the radio group, and
 * written back on each check change. A password change validates both fields, encrypts them and
 * sends them through JApi; on success the stored password is cleared and the screen closes.
 * Confirming logout cancels notifications, signs off through Utils and opens LoginActivity.
 */
package com.brilarix.jahl.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.msg.HttpCode;
import com.brilarix.jahl.utils.Crypto;
import com.brilarix.jahl.utils.SettingUtils;
import com.brilarix.jahl.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class SettingActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	
    private static final String TAG = SettingActivity.class.getSimpleName();
    
    private LinearLayout mResetPassword;
    private LinearLayout mNotice;
    private LinearLayout mFeedback;
    private LinearLayout mAboutUs;
    private LinearLayout mUpdate;
    private LinearLayout mLogout;
    
    private EditText mOldPwdEt;
    private EditText mNewPwdEt;
    private TextView mSavePassword;
    
    private RadioGroup mRadioGroup;
    private RadioButton mVoiceMute;
    private RadioButton mVoiceShock;
    private RadioButton mVoiceRing;
    /**
     * Notification mode as a number: 0 for mute, 1 for ring and 2 for shake, as mapped in initView
     * and onCheckedChanged.
     */
    private int mVoiceSetting;
    
    private LinearLayout resetPassLayout;
    private LinearLayout voiceLayout;
    private LinearLayout logoutLayout;
    private TextView mLogoutOk;
    private TextView mLogoutCancel;
    
    private ProgressDialog mProgressBar;
    private String mMobile;
    /**
     * Encrypted old password, set in updatePwd and sent with each password change request.
     */
    private String mEncryptOldPwd;
    private FeedbackAgent agent;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brilarix_activity_setting);
        
        agent = new FeedbackAgent(this);
     
        // Read before initView so that the radio button matching the stored mode can be checked
        // there.
        mVoiceSetting = SettingUtils.getInstance().getVoiceSetting();
        initView();
    }
    
    private void initView() {
        resetPassLayout = (LinearLayout) findViewById(R.id.resetPassword_Layout);
        voiceLayout = (LinearLayout) findViewById(R.id.voice_layout);
        logoutLayout = (LinearLayout) findViewById(R.id.logout_layout);
        
        mResetPassword = (LinearLayout) findViewById(R.id.brilarix_setting_reset_password);
        mNotice = (LinearLayout) findViewById(R.id.brilarix_setting_voice);
        mFeedback = (LinearLayout) findViewById(R.id.brilarix_setting_feedback);
        mUpdate = (LinearLayout) findViewById(R.id.brilarix_setting_check_update);
        mAboutUs = (LinearLayout) findViewById(R.id.brilarix_setting_aboutus);
        mLogout = (LinearLayout) findViewById(R.id.brilarix_setting_logout);
        
        mSavePassword = (TextView) findViewById(R.id.savePassword);
        mLogoutOk = (TextView) findViewById(R.id.logout_ok);
        mLogoutCancel = (TextView) findViewById(R.id.logout_cancel);
        
        mResetPassword.setOnClickListener(this);
        mNotice.setOnClickListener(this);
        mFeedback.setOnClickListener(this);
        mUpdate.setOnClickListener(this);
        mAboutUs.setOnClickListener(this);
        mLogout.setOnClickListener(this);
        mLogoutOk.setOnClickListener(this);
        mLogoutCancel.setOnClickListener(this);
        mSavePassword.setOnClickListener(this);
        
        mOldPwdEt = (EditText) findViewById(R.id.brilarix_old_pwd);
        mNewPwdEt = (EditText) findViewById(R.id.brilarix_new_pwd);
        if(mEncryptOldPwd != null) {
            mOldPwdEt.setText("*********");
            mOldPwdEt.setEnabled(false);
        } else {
            mOldPwdEt.setText("");
            mOldPwdEt.setEnabled(true);
        }
        mRadioGroup = (RadioGroup) findViewById(R.id.setting_RadioGroup);
        mVoiceMute = (RadioButton) findViewById(R.id.voice_Mute);
        mVoiceShock = (RadioButton) findViewById(R.id.voice_Shock);
        mVoiceRing = (RadioButton) findViewById(R.id.voice_Ring);
        // The listener is attached before a button is checked below, so the initial setChecked
        // also runs onCheckedChanged and saves the mode again.
        mRadioGroup.setOnCheckedChangeListener(this);
        
        // Any stored value other than 0 or 2 checks the ring button; for example, a stored 5 shows
        // ring, and the listener then saves 1 in its place.
        if(mVoiceSetting == 0) {
            mVoiceMute.setChecked(true);
        } else if(mVoiceSetting == 2) {
            mVoiceShock.setChecked(true);
        } else {
            mVoiceRing.setChecked(true);
        }
    }

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.brilarix_setting_reset_password:
            // isShown is false when the panel or any ancestor is hidden, so a tap opens a hidden
            // panel and closes a shown one; the other two panels are closed either way.
            if(resetPassLayout.isShown()) {
                resetPassLayout.setVisibility(View.GONE);
            } else {
                resetPassLayout.setVisibility(View.VISIBLE);
            }
            voiceLayout.setVisibility(View.GONE);
            logoutLayout.setVisibility(View.GONE);
			break;
		case R.id.savePassword:
            savePassword();
			break;
		case R.id.brilarix_setting_voice:
            if(voiceLayout.isShown()) {
                voiceLayout.setVisibility(View.GONE);
            } else {
                voiceLayout.setVisibility(View.VISIBLE);
            }
            resetPassLayout.setVisibility(View.GONE);
            logoutLayout.setVisibility(View.GONE);
			break;
		case R.id.brilarix_setting_feedback:
            agent.startFeedbackActivity();
			break;
		// Shows an indeterminate, cancelable progress dialog, then asks the Umeng update agent for
		// update info; auto popup is turned off so the listener below decides what to show.
		case R.id.brilarix_setting_check_update:
            // check update info
            mProgressBar = ProgressDialog.show(this, "提示", "正在检查更新",
                    true, true);
            
            UmengUpdateAgent.update(this);
            UmengUpdateAgent.setUpdateAutoPopup(false);
            UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
                @Override
                public void onUpdateReturned(int updateStatus,
                        UpdateResponse updateInfo) {
                    // Per the comments below, status 0 means an update exists and status 1 means
                    // there is none; statuses 2 and 3 only dismiss the progress dialog.
                    switch (updateStatus) {
                    case 0:
                        mProgressBar.dismiss();
                        // has update
                        showUpdate(updateInfo);
                        break;
                    case 1:
                        Toast.makeText(SettingActivity.this, "已经是最新版本",
                                Toast.LENGTH_SHORT).show();
                        mProgressBar.dismiss();
                        // has no update
                        break;
                    case 2:
                        mProgressBar.dismiss();
                        break;
                    case 3:
                        mProgressBar.dismiss();
                        break;
                    }
                }
            });
			break;
		case R.id.brilarix_setting_aboutus:
            Intent mIntent = new Intent(this, AboutNewActivity.class);
            startActivity(mIntent);
			break;
		// Only toggles the confirmation panel; signing out happens when logout_ok is tapped.
		case R.id.brilarix_setting_logout:
            resetPassLayout.setVisibility(View.GONE);
            voiceLayout.setVisibility(View.GONE);
            if(logoutLayout.isShown()) {
                logoutLayout.setVisibility(View.GONE);
            } else {
                logoutLayout.setVisibility(View.VISIBLE);
            }
			break;
		case R.id.logout_ok:
		    signOff();
		    // falls through to hide the layouts
		case R.id.logout_cancel:
            resetPassLayout.setVisibility(View.GONE);
            voiceLayout.setVisibility(View.GONE);
            logoutLayout.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

    /**
     * Hands the response to Umeng's own update dialog, because automatic popup was disabled when
     * the check started.
     */
    private void showUpdate(UpdateResponse updateInfo) {
        Log.d(TAG, "showUpdate()");
        com.umeng.update.UmengUpdateAgent.showUpdateDialog(this,
                updateInfo);
    }

    /**
     * The checks run in order: a bound mobile number, a non-empty old and new password after
     * trimming, that the two differ, and finally the new password's length; updatePwd runs only
     * when all of them pass.
     */
    private void savePassword() {
        // Kept in a field because updatePwd sends it with the request.
        mMobile = SettingUtils.getInstance().getMobile();
        if (mMobile == null) {
            Toast.makeText(
                    getApplicationContext(),
                    "您还没绑定手机，无法更改登录密码。",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        String oldPwd = mOldPwdEt.getText().toString().trim();
        
        if (oldPwd == null || "".equals(oldPwd)) {
            Toast.makeText(getApplicationContext(), "请输入老密码",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        String newPwd = mNewPwdEt.getText().toString().trim();
        
        if (newPwd == null || "".equals(newPwd)) {
            Toast.makeText(getApplicationContext(), "请输入新密码",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The comparison uses trimmed values, so " abc123" and "abc123" count as the same
        // password.
        if(oldPwd.equals(newPwd))
        {
            Toast.makeText(getApplicationContext(), "新密码和老密码相同",
                    Toast.LENGTH_SHORT).show();
        }
        else
        {
            // The bounds are inclusive: 6 to 14 characters pass, while 5 or 15 characters only
            // show the length toast.
            if(newPwd.length() < 6 || newPwd.length() > 14)
            {
                Toast.makeText(getApplicationContext(), "密码长度在6~14位之间",
                        Toast.LENGTH_SHORT).show();
            }
            else
            {
                updatePwd(newPwd);
            }
            
        }
    }
	
    /**
     * Encrypts the new password and the old one, using the same key. If any
     * encryption throws, the method returns without showing a dialog or contacting the server.
     */
    private void updatePwd(String pwd) {
        Log.d(TAG, "updatePwd()");
        String encryptPwd;
        try {
            encryptPwd = Crypto.encrypt("YOUR_CRYPTO_KEY", pwd);
            // The old password is encrypted from the field on every attempt.
            if (mOldPwdEt.getText().length() > 0) {
                mEncryptOldPwd = Crypto
                        .encrypt("YOUR_CRYPTO_KEY", mOldPwdEt.getText()
                                .toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    
        // Created only after both encryptions succeed; every result callback except onHit
        // dismisses it.
        final ProgressDialog dialog = ProgressDialog.show(this, null, "正在修改密码",
                true, true);
        JApi.sharedAPI().updateUserPassword(this, mMobile, mEncryptOldPwd,
                encryptPwd, new JApi.JApiResponse() {
                    @Override
                    public void onResponseSuccess(String jsonReply) {
                        dialog.dismiss();
                        // On success the saved password is removed from SettingUtils before the
                        // screen closes.
                        SettingUtils.getInstance().deletePassword();
                        Toast.makeText(SettingActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }
    
                    @Override
                    public void onResponseFail(String jsonReply, int ret, String errorMessage) {
                        dialog.dismiss();
                        // Only the daily-limit code gets its own message; any other failure code
                        // shows the generic failure toast.
                        switch (ret) {
                        case HttpCode.CHANGE_PWD_REACH_MAX: // 一天内最多修改3次密码
                            Toast.makeText(SettingActivity.this, "一天内最多只能修改3次密码", Toast.LENGTH_SHORT).show();
                            break;
                        default:     
                            Toast.makeText(SettingActivity.this, "修改密码失败", Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
    
                    @Override
                    public void onRequestFailed(String jsonReply) {
                        // A failed request only closes the dialog, without any message.
                        dialog.dismiss();
                    }

                    @Override
                    public void onHit(String jsonReply) {
                    }
                });
    }

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
	    // Maps the checked button back to its mode number and saves it at once; an unmatched id
	    // keeps the previous mode, which is still saved.
	    if(mVoiceMute.getId() == checkedId) {
            mVoiceSetting = 0;
        } else if (mVoiceShock.getId() == checkedId) {
            mVoiceSetting = 2; // Shake
        } else if (mVoiceRing.getId() == checkedId) {
            mVoiceSetting = 1;
        }
	    SettingUtils.getInstance().saveVoiceSetting(mVoiceSetting);
	}
	
    /**
     * Cancels notifications, signs the user out and opens the login screen.
     */
    private void signOff() {
        Log.d(TAG, "signOff()");
        
        JApplication.mApp.cancelNotification();
        
        // After sign-off the login screen is started, but this activity is not finished here;
        // onClick then hides its panels.
        Utils.signOff(this);
        
        Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
        startActivity(intent);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Umeng analytics session tracking is paired between onResume and onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
