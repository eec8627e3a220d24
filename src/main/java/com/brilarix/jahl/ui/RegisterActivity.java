/*
 * First registration step: the user picks a gender, then supplies a head photo from the camera or
 * gallery, and the photo passes through two more screens before the detail form opens. Both
 * picture buttons refuse to start until a gender is chosen, and choosing it also stores it in
 * JApi. Results chain through onActivityResult by request code: camera (1) or gallery (0) yields a
 * file for CropPictureActivity (3), whose result goes to CutOutImgRotationActivity (4), whose file
 * id goes to RegInfoDetailActivity with gender, raw path and any third-party login details from
 * the starting intent. Raw path and gender survive recreation through the saved-state bundle.
 */
package com.brilarix.jahl.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.utils.ImageUtils;
import com.brilarix.jahl.utils.SettingUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = RegisterActivity.class.getSimpleName();

	// 拍照上传照片
	private static final int CAMERA_REQUEST_CODE = 1;
	// 相册上传照片
	private static final int GALLERY_REQUEST_CODE = 0;
	// 裁剪后上传
	private static final int RESULT_REQUEST_CODE = 2;

	// 相机保存照片的路径
	private static final String CAMERA_FILE_PATH = "/image/camera_temp.jpg";

	/** 已选择头像 */
	public boolean isHasPhoto;

	/** 头像文件 */
	private File headPhotoFile;

	/** 尚未收到的响应数 */
	private int mFlag;
	/** 处理时出现模态Dialog */
	private ProgressDialog mProgressDialog;
	/** 微博授权信息 */
	private String mSinaUID;

	/** 腾讯微博授权信息 */
	private String mQQUID;
	/** 微博昵称 */
	private String mQQSinaUsername;
	/** 微博性别，1=男 */
	private int mQQSinaGender;

	/** 当前选择的性别信息 -1:未选择 */
	private int userGender = -1;

	/**
	 * Bundle keys for the raw picture path and gender; the later steps of the result chain read
	 * both, so they must outlive recreation of this activity.
	 */
	private static final String RAW_PICTURE_FILENAME = "mRawPictureFilename";
	/**
	 * Absolute path of the picked or taken photo, set by handleFile and forwarded as "raw" to the
	 * detail screen.
	 */
	private String mRawPictureFilename;

	private static final String SAVE_USER_GENDER = "userGender";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_regtype);
		initView();
		// The presence of "username" marks a third-party login; the SINA and QQ extras may each be
		// absent and then stay null, which later keeps them out of the detail intent.
		if (getIntent().hasExtra("username")) {
			// 第三方登录
			mSinaUID = getIntent().getStringExtra("SINA");
			mQQUID = getIntent().getStringExtra("QQ");
			mQQSinaUsername = getIntent().getStringExtra("username");
			// Gender defaults to 0 when missing, so anything other than 1 preselects female.
			mQQSinaGender = getIntent().getIntExtra("gender", 0);
			// 自动选择性别
			if (mQQSinaGender == 1) {
				setMale();
			} else {
				setFemale();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (headPhotoFile != null && headPhotoFile.exists()) {
			// Only files whose name contains headphoto_ are removed; any other file held in
			// headPhotoFile stays on disk.
			if (headPhotoFile.getName().contains("headphoto_")) {
				headPhotoFile.delete();
			}
		}
		// Rebuilt from the same cache directory and path openCamera used, so the camera's output
		// file is removed when the screen goes away.
		File cameraTmpFile = new File(JApplication.mApp.getCacheManager()
				.getCacheBaseDir(), CAMERA_FILE_PATH);
		if (cameraTmpFile != null && cameraTmpFile.exists())
			cameraTmpFile.delete();
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Log.d(TAG, "onSaveInstanceState");
		savedInstanceState.putString(RAW_PICTURE_FILENAME,
				mRawPictureFilename);
		savedInstanceState.putInt(SAVE_USER_GENDER, userGender);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(TAG, "onRestoreInstanceState");
		mRawPictureFilename = savedInstanceState
				.getString(RAW_PICTURE_FILENAME);
		// onSaveInstanceState always writes this key; -1 (nothing chosen) matches neither branch,
		// so the gender images stay as the layout set them.
		userGender = savedInstanceState.getInt(SAVE_USER_GENDER);
		if (userGender == 1) {
			setMale();
		} else if (userGender == 0) {
			setFemale();
		}
	}

	private LinearLayout regTypeView;
	/** 选择男性 */
	private ImageView regTypeMale;
	/** 选择女性 */
	private ImageView regTypeFemale;
	/** 关闭选择 */
	private ImageView closeRegType;

	/** 性别标签 */
	private TextView genderTv;
	/** 头像提示 */
	private TextView touxiangTv;

	private void initView(){
		regTypeView = (LinearLayout) findViewById(R.id.regTypeView);
		regTypeMale = (ImageView) findViewById(R.id.regTypeMale);
		regTypeFemale = (ImageView) findViewById(R.id.regTypeFemale);
		closeRegType = (ImageView) findViewById(R.id.closeRegType);

		genderTv = (TextView) findViewById(R.id.gender_tv);
		touxiangTv = (TextView) findViewById(R.id.touxiang_tv);

		regTypeMale.setOnClickListener(this);
		regTypeFemale.setOnClickListener(this);
		closeRegType.setOnClickListener(this);
	}

	public void cameraTake(View v) {
		// -1 means no gender chosen yet; the photo flow only starts once one is set, so the gender
		// sent to the detail screen comes from a real choice.
		if (userGender == -1) {
			Toast.makeText(RegisterActivity.this, "请选择性别",
					Toast.LENGTH_SHORT).show();
		} else
			openCamera();
	}

	public void localPic(View v) {
		if (userGender == -1) {
			Toast.makeText(RegisterActivity.this, "请选择性别",
					Toast.LENGTH_SHORT).show();
		} else
			openPic();
	}

	/** 拍照：相机把照片写到缓存目录的固定文件，onActivityResult 再读它 */
	private void openCamera() {
		File cameraFile = new File(JApplication.mApp.getCacheManager()
				.getCacheBaseDir(), CAMERA_FILE_PATH);
		// The image subdirectory of the cache may not exist yet; creating it first gives the
		// camera app somewhere to write.
		cameraFile.getParentFile().mkdirs();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		// EXTRA_OUTPUT makes the camera write the image to that file, which is why the camera
		// branch of onActivityResult reads the file and ignores the returned intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
		startActivityForResult(intent, CAMERA_REQUEST_CODE);
	}

	/** 从相册选图 */
	private void openPic() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		startActivityForResult(intent, GALLERY_REQUEST_CODE);
	}

	/** 设置性别为男 */
	private void setMale() {
		userGender = 1;
		regTypeMale.setImageResource(R.drawable.male_light);
		regTypeFemale.setImageResource(R.drawable.female);
		// RecommendActivity.sayHi reads this value back through getMyGender to decide whether
		// greetings are sent.
		JApi.sharedAPI().setMyGender(userGender);
		genderTv.setText("我是男生");
		genderTv.setTextColor(Color.RED);
		touxiangTv.setTextColor(Color.RED);
	}

	/** 设置性别为女 */
	private void setFemale() {
		userGender = 0;
		regTypeMale.setImageResource(R.drawable.male);
		regTypeFemale.setImageResource(R.drawable.female_light);
		JApi.sharedAPI().setMyGender(userGender);
		genderTv.setText("我是女生");
		genderTv.setTextColor(Color.RED);
		touxiangTv.setTextColor(Color.RED);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		/** 关闭添加我的性别信息 */
		case R.id.closeRegType:
			finish();
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
					R.anim.umeng_fb_slide_out_from_right);
			break;
		/** 设置性别 */
		case R.id.regTypeMale:
			setMale();
			break;
		case R.id.regTypeFemale:
			setFemale();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + "," + resultCode);
		// A cancelled or failed step ends the chain there without clearing any state, so the user
		// can start that step again.
		if (resultCode != RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			switch (requestCode) {
			case CAMERA_REQUEST_CODE:
				// 相机结果
				handleFile(new File(JApplication.mApp.getCacheManager()
						.getCacheBaseDir(), CAMERA_FILE_PATH));
				break;
			case GALLERY_REQUEST_CODE:
				// 相册结果
				if (data == null) {
					break;
				}
				if (null == data.getData()) {
					Toast.makeText(RegisterActivity.this, "糟糕，图片没打开",
							Toast.LENGTH_SHORT).show();
					break;
				}
				// 获取图片存在本地路径
				String filePath = ImageUtils.getRealPathFromUri(
						RegisterActivity.this, data.getData());
				if (filePath != null) {
					File file = new File(filePath);
					handleFile(file);
				} else {
					Toast.makeText(RegisterActivity.this, "系统无法从此处打开图片",
							Toast.LENGTH_SHORT).show();
				}
				break;
			// Code 3 is the result of cropPicture; the database id of the cropped image is passed
			// to CutOutImgRotationActivity under the same key, whose result returns with code 4.
			case 3: {// 获取裁剪结果
				if (null != data) {
					Intent intent = new Intent();
					intent.setClass(getBaseContext(),
							CutOutImgRotationActivity.class);
					long fileid = data.getExtras().getLong("fileIdInDb");
					intent.putExtra("fileIdInDb", fileid);
					startActivityForResult(intent, 4);
					this.overridePendingTransition(
							R.anim.umeng_fb_slide_in_from_right,
							R.anim.umeng_fb_slide_out_from_left);
				} else {
					Log.d(TAG, "data = null.");
				}
				break;
			}
			case 4: {
				if (null != data) {
					// A missing id reads as 0 and is forwarded as is.
					long fileid = data.getLongExtra("fileIdInDb", 0);
					Intent intent = new Intent(this, RegInfoDetailActivity.class);
					intent.putExtra("fileIdInDb", fileid);
					intent.putExtra("gender", userGender);
					intent.putExtra("raw", mRawPictureFilename);
					// Each third-party extra is added only when it was present in the starting
					// intent.
					if (mQQSinaUsername != null)
						intent.putExtra("username", mQQSinaUsername);
					if (mQQUID != null)
						intent.putExtra("QQUid", mQQUID);
					if (mSinaUID != null)
						intent.putExtra("SinaUID", mSinaUID);
					startActivity(intent);
					this.overridePendingTransition(
							R.anim.umeng_fb_slide_in_from_right,
							R.anim.umeng_fb_slide_out_from_left);
				} else {
					Log.d(TAG, "data = null.");
				}
				break;
			}
			}
			// Handled results are still passed to the base class afterwards.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** 处理文件 */
	private void handleFile(File file) {
		// A null or missing file is ignored with no feedback, leaving mRawPictureFilename
		// unchanged.
		if (file != null && file.exists()) {
			Log.d(TAG, "handleFile " + file.getName());
			mRawPictureFilename = file.getAbsolutePath();
			cropPicture(mRawPictureFilename);
		}
	}

	/** 裁剪图片 */
	private void cropPicture(String filename) {
		Log.d(TAG, "cropPicture " + filename);
		Intent i = new Intent(this, CropPictureActivity.class);
		i.putExtra("url", filename);
		startActivityForResult(i, 3);
	}

	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		MobclickAgent.onPause(this);
	}

	/** 反馈 */
	private synchronized void rxResponse() {
		// Each call counts one response off mFlag; only the call that brings it to exactly zero
		// dismisses the dialog and moves on, so further calls going below zero do nothing.
		mFlag--;
		if (mFlag == 0) {
			// 都接收到了
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			registerSuccess();
		}
	}

	/** 注册成功 */
	private void registerSuccess() {
		SettingUtils.getInstance().setNotFirstIn();
		Intent intent = new Intent(this, HomeActivity.class);
		// CLEAR_TOP finishes the activities above an existing HomeActivity in the task, this one
		// included, and brings it to the front; register_success is set to true for it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("register_success", true);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the same slide animation as the close button, and the event still
		// goes on to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
					R.anim.umeng_fb_slide_out_from_right);
		}
		return super.onKeyDown(keyCode, event);
	}
}
