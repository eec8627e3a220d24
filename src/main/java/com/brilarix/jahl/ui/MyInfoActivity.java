/*
 * Shows the signed-in user's own profile page. On creation it downloads the user record, fills in
 * the name, badges and head photos, then opens the info tab. The two tabs swap a new fragment into
 * R.id.user_page. Reaching the bottom of the scroll view is debounced through mTimeoutHandler,
 * which then asks the state fragment for its next page. A head-photo change runs gallery or
 * camera, then CropPictureActivity, then compression and upload, then an upload of a rotated raw
 * copy; mHeadphotoFile and mRawPictureFilename carry paths across these activity results and are
 * kept in instance state.
 */
package com.brilarix.jahl.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.db.FileDbManager;
import com.brilarix.jahl.ui.Fragment.MyInfoFragement;
import com.brilarix.jahl.ui.Fragment.UserStateFragment2;
import com.brilarix.jahl.utils.ImageUtils;
import com.brilarix.jahl.utils.SettingUtils;
import com.brilarix.jahl.utils.Utils;
import com.brilarix.jahl.view.BorderScrollView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseFragmentActivity so the tab fragments can be swapped through
 * getSupportFragmentManager.
 */
public class MyInfoActivity extends BaseFragmentActivity {
	private static final String TAG = MyInfoActivity.class.getSimpleName();

	/**
	 * These three codes tell apart the results handled in onActivityResult, so they must stay
	 * distinct.
	 */
	private static final int GALLERY_REQUEST_CODE = 23;
	private static final int CAMERA_REQUEST_CODE = 24;
	private static final int CROP_REQUEST_CODE = 25;
	/**
	 * Relative to the cache base dir; the camera writes here through EXTRA_OUTPUT,
	 * onActivityResult reads it back and onDestroy deletes it.
	 */
	private static final String CAMERA_FILE_PATH = "/image/camera_temp.jpg";
	
	private static final int TAB_INFO = 0;
	private static final int TAB_STATE = 1;
	/**
	 * Read only by updateSelectBg, where it hides both selection markers.
	 */
	private static final int TAB_VIDEO = 2;

	private TextView mInfoTab;
	private TextView mStateTab;
	private ImageView mSelectInfoBg;
	private ImageView mSelectStateBg;
	
	/**
	 * -1 means no tab chosen yet, so the first tab click always passes the mCurrTab check and
	 * builds a fragment.
	 */
	private int mCurrTab = -1;
	
	private TextView mNickName;
	private ImageView mPhoto;
	/**
	 * Null until the download succeeds; every click handler returns early while it is null, so the
	 * page stays inert until data arrives.
	 */
	private JSONObject mUserObj;
	private long mUserId;
	/** 用户性别 */
	private int mUserGender;
	private TextView mFollowMe;
	private TextView mLikeMe;
	private ImageView mSmallPhoto;
	private LinearLayout mSmallPhotoLo;
	
	private ImageView mPersonalId;
	private ImageView mWeibo;
	private ImageView mMobileVerify;
	private ImageView mLevel;
	
	/**
	 * Target of the compressed cropped photo, renamed on each photo tap; its name is also reused
	 * for the raw copy in uploadLivingPicture.
	 */
	private File mHeadphotoFile;
	/**
	 * Absolute path of the uncropped picture, kept so the raw upload can read the original after
	 * cropping.
	 */
	private String mRawPictureFilename;

	private Fragment mCurrFragment;

	private ProgressDialog mProgressDialog;
	
	private ImageView mPhotoCheckingStateIV;
	
	/**
	 * Static, so it is shared by every instance; initView reassigns it each time.
	 */
	private static BorderScrollView mScrollView;

	/**
	 * Message 0 is posted when scrolling hits the bottom; it only has an effect while the current
	 * fragment is the state fragment.
	 */
	private Handler mTimeoutHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (UserStateFragment2.class.isInstance(mCurrFragment)) {
					((UserStateFragment2) mCurrFragment).nextPage();
				}
				break;
			default:
				break;
			}
		}
	};

	public static void startMe(Context context) {
		if (context != null) {
			Intent intent = new Intent(context, MyInfoActivity.class);
			context.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_my_info);
		
		// Read before initView and refreshMyInfo because the download and the fragment arguments
		// both use it.
		mUserId = JApi.sharedAPI().getUserId();

		initView();
		refreshMyInfo();
	}

	private void initView() {
		mScrollView = (BorderScrollView) findViewById(R.id.scrollView);
		mScrollView.setOnBorderListener(new BorderScrollView.OnBorderListener() {
			
			@Override
			public void onTop() {
				
			}
			
			@Override
			public void onBottom() {
				// Dropping the pending message before posting again collapses bottom events closer
				// than 200 ms into one nextPage call.
				mTimeoutHandler.removeMessages(0);
				mTimeoutHandler.sendEmptyMessageDelayed(0, 200);
			}
		});

		mNickName = (TextView) findViewById(R.id.user_center_name);
		mPhoto = (ImageView) findViewById(R.id.user_center_headphoto);
		mSmallPhoto = (ImageView) findViewById(R.id.small_headphoto);
		mSmallPhotoLo = (LinearLayout) findViewById(R.id.small_headphoto_layout);
		mPhotoCheckingStateIV = (ImageView) findViewById(R.id.checking_state_iv);
		
		mPersonalId = (ImageView) findViewById(R.id.brilarix_yhxq_mpersonalId);
		mWeibo = (ImageView) findViewById(R.id.brilarix_yhxq_mweibo);
		mLevel = (ImageView) findViewById(R.id.brilarix_yhxq_mlevel);
		mMobileVerify = (ImageView) findViewById(R.id.brilarix_mobile_verify);

		mFollowMe = (TextView) findViewById(R.id.follow_me);
		mLikeMe = (TextView) findViewById(R.id.like_me);

		// The large photo is a square as wide as the display, and the small photo box is a quarter
		// of that, e.g. 1080 gives 270.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPhoto.getLayoutParams();
		lp.width = lp.height = Utils.getDisplayWidth();
		mPhoto.setLayoutParams(lp);
		
		RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) mSmallPhotoLo.getLayoutParams();
		lp1.width = lp1.height = Utils.getDisplayWidth() / 4;
		mSmallPhotoLo.setLayoutParams(lp1);

		mInfoTab = (TextView) findViewById(R.id.info_tab);
		mInfoTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only switches when data is loaded and the tab differs, so a repeated click does
				// not rebuild the fragment.
				if (mUserObj != null && mCurrTab != TAB_INFO) {
					mCurrTab = TAB_INFO;
					updateMyInfoFragment();
				}
			}
		});

		mStateTab = (TextView) findViewById(R.id.state_tab);
		mStateTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mUserObj != null && mCurrTab != TAB_STATE) {
					mCurrTab = TAB_STATE;
					updateMyInfoFragment();
				}
			}
		});

		mSelectInfoBg = (ImageView) findViewById(R.id.select_info);
		mSelectStateBg = (ImageView) findViewById(R.id.select_state);

		// Both photo views open the same chooser.
		mPhoto.setOnClickListener(changeHeadphotoListener);
		mSmallPhotoLo.setOnClickListener(changeHeadphotoListener);

		mFollowMe.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mUserObj != null) {
					UserListActivity2.start2Follows(MyInfoActivity.this);
				}
			}
		});

		mLikeMe.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mUserObj != null) {
					UserListActivity.startMyLike(MyInfoActivity.this);
				}
			}
		});
	}
	
	/**
	 * Returns the parsed user record, or null before the download has succeeded.
	 */
	final public JSONObject getUserObject() {
		return mUserObj;
	}
	
	private View.OnClickListener changeHeadphotoListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mUserObj == null) {
				return;
			}

			// Item order matters: index 0 opens the gallery and index 1 the camera in the switch
			// below.
			String[] items = new String[] { "选择本地图片", "拍照" };
			// Built from the user id and current milliseconds, so each tap gets a new file name.
			String hpFilename = "/image/headphoto_" + 
					SettingUtils.getInstance().getMyUserId() + "_"
					+ Calendar.getInstance().getTimeInMillis() + ".jpg";
			mHeadphotoFile = new File(JApplication.mApp
					.getCacheManager().getCacheBaseDir(), hpFilename);
			// Creates the folder before anything tries to write into it.
			mHeadphotoFile.getParentFile().mkdirs();

			new AlertDialog.Builder(MyInfoActivity.this).setTitle("更换头像")
					.setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								Intent intentFromGallery = new Intent(
										Intent.ACTION_GET_CONTENT, null);
								intentFromGallery.setType("image/*");
								startActivityForResult(intentFromGallery,
										GALLERY_REQUEST_CODE);
								break;
							case 1:
								// The camera always writes to the same fixed file; its folder is
								// created first so the capture can be stored.
								File cameraFile = new File(JApplication.mApp.getCacheManager()
										.getCacheBaseDir(), CAMERA_FILE_PATH);
								cameraFile.getParentFile().mkdirs();
								Intent mStartCameraIntent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE, null);
								mStartCameraIntent.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(cameraFile));
								startActivityForResult(mStartCameraIntent,
										CAMERA_REQUEST_CODE);
								break;
							default:
								break;
							}
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + "," + resultCode);
		// Runs whenever data is non-null, whatever the result code; a cancelled pick with null
		// data does nothing.
		if (requestCode == GALLERY_REQUEST_CODE) {
			if (data != null) {
				// Resolves the content Uri to a file path; when none is found a toast is shown and
				// no crop starts.
				String path = ImageUtils.getRealPathFromUri(this, data.getData());
				if (path != null) {
					handleFile(new File(path));
				} else {
					Toast.makeText(this, "系统无法从此处打开图片", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == CROP_REQUEST_CODE) {
			if (data != null && resultCode == RESULT_OK) {
				if (mHeadphotoFile != null) {
					// The crop activity returns a row id in FileDbManager rather than the image
					// itself; 0 means no id, so nothing happens.
					long fileIdInDb = data.getLongExtra("fileIdInDb", 0);
					if (fileIdInDb != 0) {
						byte[] bytes = FileDbManager.getInstance(this).getFile(fileIdInDb);
						if (bytes != null && bytes.length > 0) {
							Bitmap tmp = ImageUtils.Bytes2Bitmap(bytes);
							// The compressed bitmap is written to mHeadphotoFile, shown, and that
							// file is uploaded.
							tmp = ImageUtils.compressImage(tmp);
							ImageUtils.bitmap2File(tmp, mHeadphotoFile.getAbsolutePath());
							mPhoto.setImageBitmap(tmp);
							sendHeadPhoto(mHeadphotoFile);
						}
					}
				} 
			} else {
				Log.d(TAG, "data = null.");
			}
		} else if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK) {
			// Only a taken photo is cropped: after a cancel the file may still hold an earlier
			// capture. handleFile's exists check skips the crop when no file is present.
			handleFile(new File(JApplication.mApp.getCacheManager()
					.getCacheBaseDir(), CAMERA_FILE_PATH));
		}
		// Called after the branches so the base class still sees every result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void handleFile(File file) {
		if (file != null && file.exists()) {
			Log.d(TAG, "handleFile " + file.getName());
			// Stored before cropping so uploadLivingPicture can later read the original picture.
			mRawPictureFilename = file.getAbsolutePath();
			cropPicture(mRawPictureFilename);
		}
	}

	private void cropPicture(String path) {
		Log.d(TAG, "cropPicture " + path);
		Intent intent = new Intent(this,
				CropPictureActivity.class);
		intent.putExtra("url", path);
		// The crop result lands in the crop branch of onActivityResult.
		startActivityForResult(intent, CROP_REQUEST_CODE);
	}

	/**
	 * Shows a cancelable progress dialog while uploading the cropped file. On success the
	 * head-photo pass becomes 2 if it was 2 or less, otherwise 3 (e.g. 0 gives 2, 4 gives 3); then
	 * the checking marker is shown and the raw copy is uploaded. Both failure callbacks only
	 * dismiss the dialog.
	 */
	private void sendHeadPhoto(File f) {
		Log.d(TAG, "sendVoice");

		if (f == null) {
			Log.e(TAG, "file not exist.");
		} else {
			final ProgressDialog dialog = ProgressDialog.show(this, null,
					"正在上传头像", true, true);
			JApi.sharedAPI().uploadHeadphoto(this, f, new JApi.JApiResponse() {

				@Override
				public void onResponseSuccess(String jsonReply) {
					dialog.dismiss();
					if (SettingUtils.getInstance().getHeadPhotoPass() <= 2) {
						SettingUtils.getInstance().saveHeadPhotoPass(2);
					} else {
						SettingUtils.getInstance().saveHeadPhotoPass(3);
					}
					mPhotoCheckingStateIV.setVisibility(View.VISIBLE);
					uploadLivingPicture();
				}

				@Override
				public void onResponseFail(String jsonReply, int ret,
						String errorMessage) {
					dialog.dismiss();
				}

				@Override
				public void onHit(String jsonReply) {
				}

				@Override
				public void onRequestFailed(String jsonReply) {
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Reads the rotation from the original file, compresses it and rotates by that angle when
	 * non-zero (e.g. 90). It writes the result into the cache as "/image/" plus
	 * HEADPHOTO_RAW_PREFIX plus the head photo's name, uploads it with no callback, and deletes
	 * the temp file once the call returns. Needs mRawPictureFilename and mHeadphotoFile to be set.
	 */
	private void uploadLivingPicture() {
		int degree = ImageUtils.getPictureOrientation(mRawPictureFilename);

		Bitmap bmp = ImageUtils.getCompressImage(mRawPictureFilename);
		if (bmp != null) {
			if (degree != 0) {
				bmp = ImageUtils.rotate(bmp, degree);
			}
			String tmp = "/image/" + Constants.HEADPHOTO_RAW_PREFIX
					+ mHeadphotoFile.getName();
			File tmpFile = new File(JApplication.mApp.getCacheManager()
					.getCacheBaseDir(), tmp);
			ImageUtils.bitmap2File(bmp, tmpFile.getAbsolutePath());
			// The bitmap is no longer needed once written, so its pixel memory is released.
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
				System.gc();
			}
			// If the file is not yet on disk, waits one second before uploading.
			if (!tmpFile.exists()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			JApi.sharedAPI().uploadHeadPhotoRawPicture(this,
					tmpFile.getAbsolutePath(),
					null);

			tmpFile.delete();
		}
	}

	/**
	 * Builds a new fragment for mCurrTab, passes it the user id, and replaces the content without
	 * a back stack entry. commitAllowingStateLoss lets the commit go through even after instance
	 * state is saved. Callers only set mCurrTab to TAB_INFO or TAB_STATE before calling.
	 */
	private void updateMyInfoFragment() {
		switch (mCurrTab) {
		case TAB_INFO:
			mCurrFragment = new MyInfoFragement();
			break;

		case TAB_STATE:
			mCurrFragment = new UserStateFragment2();
			break;

		default:
			break;
		}

		Bundle args = new Bundle();
		args.putLong("userId", mUserId);
		mCurrFragment.setArguments(args);
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.disallowAddToBackStack();
		ft.replace(R.id.user_page, mCurrFragment);
		ft.commitAllowingStateLoss();
		
		updateSelectBg();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Paired with MobclickAgent.onPause in onPause for the analytics session.
		MobclickAgent.onResume(this);
	}

	/**
	 * 下载并显示我的资料
	 */
	private void refreshMyInfo() {
		Log.d(TAG, "refreshMyInfo");
		mProgressDialog = ProgressDialog.show(MyInfoActivity.this, null,
				"正在下载我的资料", true, true);
		// Only a VIP whose pass is neither 2 nor 3 skips the cache; e.g. a VIP with pass 4 gets a
		// fresh download, while pass 2 allows the cache. The first argument is the inverse of
		// useCache.
		boolean useCache = true;
		if (!(SettingUtils.getInstance().getHeadPhotoPass() == 2 || 
				SettingUtils.getInstance().getHeadPhotoPass() == 3) && 
				SettingUtils.getInstance().imVip()) {
			useCache = false;
		} 
		JApi.sharedAPI().downloadUserInfo(!useCache, this, mUserId,
				new JApi.JApiResponse() {

					@Override
					public void onResponseSuccess(String jsonReply) {
						Log.d(TAG, jsonReply);
						mProgressDialog.dismiss();
						try {
							JSONObject response = new JSONObject(jsonReply);
							// "user", "vip" and "username" are read without a has check, so if any
							// is missing the catch below reports the error.
							mUserObj = response.getJSONObject("user");
							if (mUserObj != null) {
								SettingUtils.getInstance().saveMyVip(mUserObj.getBoolean("vip"));
								mNickName.setText(mUserObj.getString("username"));
								
								if (mUserObj.has("personalId")) {
									String personalId = mUserObj.getString("personalId");
									// Badges are only ever switched to their true images here and
									// never reset.
									if (personalId != null && !personalId.equals("")) {
										mPersonalId.setBackgroundResource(R.drawable.brilarix_auth_person_true);
									}
								}
								
								if (mUserObj.has("weibo")) {
									String weibo = mUserObj.getString("weibo");
									if (weibo != null && !weibo.equals("")) {
										mWeibo.setBackgroundResource(R.drawable.brilarix_auth_sina_true);
									}
								}
								
								if (mUserObj.has("vip") && mUserObj.getBoolean("vip")) {
									mLevel.setBackgroundResource(R.drawable.brilarix_auth_vip_true);
								}
								
								if (mUserObj.has("gender")) {
									mUserGender = mUserObj.getInt("gender");
								}

								if (mUserObj.has("mobileVerify") && mUserObj.getBoolean("mobileVerify")) {
									mMobileVerify.setBackgroundResource(R.drawable.brilarix_auth_mobile_true);
								}
								
								// Sets the head-photo pass from the two URLs: a head photo with a
								// raw one not failed gives 3, otherwise 4; with no head photo, a
								// failed raw gives 1, another raw gives 2, and no raw gives 0.
								if (mUserObj.has("headPhotoUrl")) {
									String hpurl = mUserObj.getString("headPhotoUrl");
									JApplication.mApp.displayImage(hpurl, mSmallPhoto);
									mSmallPhotoLo.setVisibility(View.VISIBLE);
									SettingUtils.getInstance().saveMyHeaderUrl(hpurl);
									
									// 如果已经发送过原始图片，且还未被审核通过，则显示原始图片
									if (mUserObj.has("rawHeadPhotoUrl") && 
											!mUserObj.getString("rawHeadPhotoUrl").startsWith(Constants.AUDIT_FAIL_PREFIX)) {
										SettingUtils.getInstance().saveHeadPhotoPass(3);
										JApplication.mApp.displayImageBig(
												mUserObj.getString("rawHeadPhotoUrl"), mPhoto);
										mPhotoCheckingStateIV.setVisibility(View.VISIBLE);
									} else {
										SettingUtils.getInstance().saveHeadPhotoPass(4);
										JApplication.mApp.displayImageBig(hpurl, mPhoto);
									}
								} else {
									SettingUtils.getInstance().saveMyHeaderUrl(null);
									if (mUserObj.has("rawHeadPhotoUrl")) {
										if (mUserObj.getString("rawHeadPhotoUrl").startsWith(Constants.AUDIT_FAIL_PREFIX)) {
											SettingUtils.getInstance().saveHeadPhotoPass(1);
											mPhoto.setImageResource(R.drawable.brilarix_pic_place_holder);
											mSmallPhotoLo.setVisibility(View.GONE);
										} else {
											SettingUtils.getInstance().saveHeadPhotoPass(2);
											final String rhpurl = mUserObj.getString("rawHeadPhotoUrl");
											JApplication.mApp.displayImageBig(rhpurl, mPhoto);
											JApplication.mApp.displayImage(rhpurl, mSmallPhoto);
											mSmallPhotoLo.setVisibility(View.VISIBLE);
											mPhotoCheckingStateIV.setVisibility(View.VISIBLE);
										}
									} else {
										SettingUtils.getInstance().saveHeadPhotoPass(0);
										mPhoto.setImageResource(R.drawable.brilarix_pic_place_holder);
										mSmallPhotoLo.setVisibility(View.GONE);
									}
								}

								// Fires the info tab listener; with mUserObj now set and mCurrTab
								// still -1 it loads the info fragment, while on a later reload
								// with the info tab already chosen it does nothing.
								mInfoTab.performClick();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							MobclickAgent.reportError(MyInfoActivity.this, "refreshMyInfo个人基本资料数据格式出错! Id:" + mUserId);
						}
					}

					@Override
					public void onResponseFail(String jsonReply, int ret,
							String errorMessage) {
						// Both failure paths only dismiss the dialog, so mUserObj stays null and
						// the page keeps ignoring clicks.
						mProgressDialog.dismiss();
					}

					@Override
					public void onHit(String jsonReply) {
						
					}

					@Override
					public void onRequestFailed(String jsonReply) {
						mProgressDialog.dismiss();
					}
				});
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The camera temp file lives only as long as this activity.
		File cameraTmpFile = new File(
				JApplication.mApp.getCacheManager().getCacheBaseDir(), CAMERA_FILE_PATH);
		if (cameraTmpFile != null && cameraTmpFile.exists()) {
			cameraTmpFile.delete();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Log.d(TAG, "onSaveInstanceState");
		// Keeps both paths in the bundle so a crop or camera result can still find them if the
		// activity is recreated meanwhile.
		if (mHeadphotoFile != null) {
			savedInstanceState.putString("headphoto_filename", mHeadphotoFile.getAbsolutePath());
		}
		savedInstanceState.putString("mRawPictureFilename", mRawPictureFilename);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(TAG, "onRestoreInstanceState");
		String hpFilename = savedInstanceState.getString("headphoto_filename");
		if (hpFilename != null) {
			// the saved value is already an absolute path
			mHeadphotoFile = new File(hpFilename);
		}
		mRawPictureFilename = savedInstanceState.getString("mRawPictureFilename");
	}
	
	/**
	 * Shows only the selected tab's marker; TAB_VIDEO hides both, and both tab backgrounds are
	 * reset to white on every call.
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

		mStateTab.setBackgroundColor(getResources().getColor(R.color.white));
		mInfoTab.setBackgroundColor(getResources().getColor(R.color.white));
	}
}
