/*
 * Runs the screen where a user writes either a subject or a short state and attaches pictures, one
 * recorded voice clip or one video before publishing. Click handlers and activity results fill the
 * attachment fields. The same handlers enable and disable the camera, video and record buttons so
 * that adding one kind of attachment blocks the others. Publishing is a chain of callbacks.
 * onPublish uploads the voice clip if there is one, otherwise the pictures one at a time,
 * otherwise the video. The matching success callback ends in publish(), which sends the text
 * together with the uploaded URLs. The progress dialog opened by the publish button is dismissed
 * either by a failure callback or by the final publish response.
 */
package com.brilarix.jahl.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.utils.DirtyFilter;
import com.brilarix.jahl.utils.ImageUtils;
import com.brilarix.jahl.utils.SettingUtils;
import com.brilarix.jahl.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.wole56.sdk.Uploader;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布状态或主题界面
 * 
 */
public class PublishStateDialogActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = PublishStateDialogActivity.class.getSimpleName();

	/**
	 * Read from the "category" intent extra. CAT_SUBJECT adds the title and length checks in
	 * validate() and publishes through publishSubject. Every other value publishes through
	 * publishState.
	 */
	public static final int CAT_SUBJECT = 0; // 分类，主题
	public static final int CAT_STATE = 1; // 分类，说说

	/**
	 * Relative to the cache base directory. The camera intent is given this file as EXTRA_OUTPUT,
	 * and the CAMERA_REQUEST_CODE result reads it back from the same path.
	 */
	private static final String CAMERA_FILE_PATH = "/image/camera_temp.jpg";

	/**
	 * Request codes that onActivityResult switches on to tell which picker or capture returned.
	 */
	private static final int CAMERA_REQUEST_CODE = 3;
	private static final int GALLERY_REQUEST_CODE = 2;
	private static final int VIDEO_REQUEST_CODE = 4;
	private static final int RECORD_VIDEO = 1; // 录制视频

	// 查看选择图片
	private static final int SHOW_PICS = 5;

	private ImageView mCheckCamera;
	private ImageView mRecorderAudio;
	private ImageView mRecorderVideo;
	private EditText mTitleEt; // 主题
	private EditText mContentEt; // 内容输入
	private TextView mTextContentEt;// 内容展示
	private ImageView mPublishTV; // 发布按钮

	private LinearLayout mImageLayout; // 图片布局对象
	/**
	 * Side length in pixels of each square picture thumbnail. It is computed once in onCreate by
	 * calImageWidth.
	 */
	private int mImageWidth;

	private RelativeLayout mPlayLayout; // 录音布局对象
	private ImageView mPlayView;
	private SeekBar mSeekBar;
	private TextView mVoiceLenTV;
	private ImageView mDeleteVideoView;
	private ImageView mDeleteVoiceView;

	private DirtyFilter mFilter; // 敏感词过滤器

	private ImageView mBgView;
	private ImageView mCancel;
	private RelativeLayout mThumb_layout;

	/**
	 * Local path resolved from a video picked through the gallery. It is only used while is4SdCard
	 * is true.
	 */
	private String videoPath4SdCard;

	// 录音控件展示时间
	private TextView mRecordTime;
	/**
	 * Fixed output file for camera-recorded video. It is deleted before each new recording and by
	 * the delete-video confirmation.
	 */
	private static final String videoPath = Environment.getExternalStorageDirectory().getPath() + "/BrilaRix/temple.3gp";
	private Intent intent;

	/**
	 * Chooses which path preview and upload use: true means videoPath4SdCard, false means
	 * videoPath.
	 */
	private boolean is4SdCard;

	private boolean bAudioFlag = false;// 录音标志
	/**
	 * Local cache copies of the attached pictures, kept in the same order as the thumbnail views
	 * in mImageLayout. During publishing the head entry is removed after each successful upload.
	 */
	private ArrayList<String> mImageUrls = new ArrayList<String>(); // 图片文件
	/**
	 * Server URLs collected from picture uploads. publish() joins them with commas.
	 */
	private ArrayList<String> mUploadedPicUrl = new ArrayList<String>(); // 上传成功的图片

	/**
	 * Server URL returned for the voice upload. It stays null when no voice was uploaded or when
	 * the reply had no readable "url".
	 */
	private String mUploadedVoiceUrl = null;
	/**
	 * Local file of the recorded voice. Non-null means a voice clip is attached, which shows the
	 * play layout and disables the camera and video buttons.
	 */
	private String mVoiceUrl = null;

	// 上传是否在进行中
	private boolean bUploadingVoice;
	private boolean bUploadingPicture;

	/**
	 * Set by either video result. It makes onPublish upload the video and back() ask for
	 * confirmation.
	 */
	private boolean isHasVideo;
	/**
	 * Filled from the "videoId" field of the video upload reply and passed to publish(). It stays
	 * null when there is no video.
	 */
	private String videoId;

	private MyVoiceRecorder mRecorderListener;

	private int mCategory;// 当前分类编号
	private int mPublishCategory; // 发布分类；

	/**
	 * Created on the first completed recording and reused after that. It is released and set to
	 * null when the voice is deleted or the screen is left through back().
	 */
	protected VoicePlayer mPlayer; // 播放器对象

	/**
	 * 语音长度
	 */
	protected int mVoiceLen;

	/**
	 * 上传进度提示
	 */
	protected ProgressDialog mPublishDalog;

	/**
	 * 上传语音响应
	 */
	private JApi.JApiResponse uploadVoiceResponse = new JApi.JApiResponse() {

		// The JSON is parsed for "url". publish() runs even when parsing fails, and the post then
		// goes out without a voice URL. Success goes straight to publish(), not back into
		// onPublish.
		@Override
		public void onResponseSuccess(String jsonReply) {
			try {
				JSONObject obj = new JSONObject(jsonReply);

				mUploadedVoiceUrl = obj.getString("url");
			} catch (JSONException e) {
				e.printStackTrace();
				MobclickAgent.reportError(PublishStateDialogActivity.this, "上传语音文件出现异常!");
			}

			publish();
		}

		// Only the dialog is closed. mVoiceUrl is unchanged, so pressing publish again retries the
		// voice upload.
		@Override
		public void onResponseFail(String jsonReply, int ret, String errorMessage) {
			mPublishDalog.dismiss();
		}

		@Override
		public void onRequestFailed(String jsonReply) {
			mPublishDalog.dismiss();
		}

		@Override
		public void onHit(String jsonReply) {

		}

	};

	/**
	 * 上传图片响应
	 */
	private JApi.JApiResponse uploadPictureResponse = new JApi.JApiResponse() {

		// Each success stores the URL, drops the head path and re-enters onPublish. With paths [a,
		// b]: a is uploaded, leaving [b] and [urlA]; b is uploaded, leaving [] and [urlA, urlB];
		// onPublish then uploads the video or calls publish().
		@Override
		public void onResponseSuccess(String jsonReply) {
			try {
				JSONObject o = new JSONObject(jsonReply);
				String url = o.getString("url");

				mUploadedPicUrl.add(url);
				mImageUrls.remove(0);
				onPublish();
			} catch (JSONException e) {
				e.printStackTrace();
				MobclickAgent.reportError(PublishStateDialogActivity.this, "上传图片文件出现异常!");
				mPublishDalog.dismiss();
			}
		}

		@Override
		public void onResponseFail(String jsonReply, int ret, String errorMessage) {
			// Paths that were already uploaded stay removed and their URLs stay collected, so a
			// later publish continues with only the remaining paths.
			mPublishDalog.dismiss();
		}

		@Override
		public void onRequestFailed(String jsonReply) {
			mPublishDalog.dismiss();
		}

		@Override
		public void onHit(String jsonReply) {

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.brilarix_activity_dialog_publish_state);

		Log.d(TAG, "onCreate");

		// initView must run first because calImageWidth starts from mImageLayout, which initView
		// looks up.
		initView();
		// 计算图片显示的宽度
		mImageWidth = calImageWidth();

		// When the extra is absent the default 0 selects CAT_SUBJECT.
		mPublishCategory = getIntent().getIntExtra("category", 0);

		if (mPublishCategory == CAT_SUBJECT) {
			mContentEt.setHint("发布我的秀......");
		}
		// The title row is hidden for both categories.
		mTitleLayout.setVisibility(View.GONE);
		mTextContentEt.setVisibility(View.GONE);

		// 创建过滤器
		mFilter = new DirtyFilter(this);
	}

	/**
	 * 计算图片显示的宽度
	 * 
	 * @return
	 */
	private int calImageWidth() {
		// Starts at mImageLayout itself and walks up getParent() until it returns null. Along the
		// way it adds the left and right margins of every ViewGroup whose layout params are
		// MarginLayoutParams. Example: a 720 px display with 40 px of margins gives (720 - 40) / 4
		// = 170 px per thumbnail, using integer division.
		ViewParent v = mImageLayout;
		int margin = 0;

		// 找到所有父对布局，统计宽度
		for (;;) {
			if (v == null) {
				break;
			}

			// The topmost parent is not a ViewGroup, so it adds nothing before the loop ends.
			if (ViewGroup.class.isInstance(v)) {
				ViewGroup g = (ViewGroup) v;
				Class<ViewGroup.MarginLayoutParams> c = ViewGroup.MarginLayoutParams.class;
				ViewGroup.LayoutParams lp = g.getLayoutParams();

				if (c.isInstance(lp)) {
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
					margin += mlp.leftMargin + mlp.rightMargin;
				}
			}

			v = v.getParent();
		}

		// 显示四张图
		int columnWidth = (Utils.getDisplayWidth() - margin) / 4;
		return columnWidth;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "onDestroy");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Log.d(TAG, "onSaveInstanceState");
		// The keys written here are the ones onRestoreInstanceState reads. Empty text and a
		// missing voice clip write no key.
		if (mTitleEt.getText().length() > 0) {
			outState.putString("mTitleEt", mTitleEt.getText().toString());
		}

		if (mContentEt.getText().length() > 0) {
			outState.putString("mContentEt", mContentEt.getText().toString());
		}

		if (mVoiceUrl != null) {
			outState.putString("mVoiceUrl", mVoiceUrl);
			outState.putInt("mVoiceLen", mVoiceLen);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(TAG, "onRestoreInstanceState");

		if (savedInstanceState.getString("mTitleEt") != null) {
			mTitleEt.setText(savedInstanceState.getString("mTitleEt"));
		}

		if (savedInstanceState.getString("mContentEt") != null) {
			mContentEt.setText(savedInstanceState.getString("mContentEt"));
		}

		if (savedInstanceState.getString("mVoiceUrl") != null) {
			mVoiceUrl = savedInstanceState.getString("mVoiceUrl");
			mVoiceLen = savedInstanceState.getInt("mVoiceLen");
			// The length is shown with a trailing double quote, for example 12 becomes 12".
			mVoiceLenTV.setText(mVoiceLen + "\"");
		}

		// Camera and video stay disabled while a voice is attached.
		updateVoiceBtn();
	}

	/**
	 * Ties the play layout and the camera and video buttons to whether mVoiceUrl is set. It is
	 * called after restore, after a deleted voice, and after a completed recording.
	 */
	private void updateVoiceBtn() {

		if (mVoiceUrl != null) {
			mPlayLayout.setVisibility(View.VISIBLE);
		} else {
			mPlayLayout.setVisibility(View.GONE);
		}
		mCheckCamera.setEnabled(mVoiceUrl == null);
		mRecorderVideo.setEnabled(mVoiceUrl == null);
	}

	/**
	 * Hidden in onCreate for both categories. It is kept as a field so that onCreate can reach it
	 * after initView.
	 */
	private View mTitleLayout;

	/**
	 * 初始化视图
	 */
	private void initView() {
		Log.d(TAG, "initView");

		final View bottomView = findViewById(R.id.layout_linear2);
		// An alpha of 200 out of 255 makes the bottom bar's background partly transparent.
		bottomView.getBackground().setAlpha(200);

		mBgView = (ImageView) findViewById(R.id.layout_relative);
		mBgView.setOnClickListener(this);
		mCheckCamera = (ImageView) findViewById(R.id.camera_img);
		mRecorderVideo = (ImageView) findViewById(R.id.video_img);

		mCheckCamera.setOnClickListener(this);
		mRecorderVideo.setOnClickListener(this);

		mTitleEt = (EditText) findViewById(R.id.title);
		mTitleLayout = findViewById(R.id.title_layout);
		mContentEt = (EditText) findViewById(R.id.content);
		mTextContentEt = (TextView) findViewById(R.id.publish_content);
		mPublishTV = (ImageView) findViewById(R.id.publish);
		mPublishTV.setEnabled(true);
		mPublishTV.setOnClickListener(this);

		mImageLayout = (LinearLayout) findViewById(R.id.image_layout);
		mImageLayout.setVisibility(View.GONE);

		mPlayLayout = (RelativeLayout) findViewById(R.id.play_layout);
		mPlayLayout.setVisibility(View.GONE);
		mVoiceLenTV = (TextView) findViewById(R.id.voice_len);

		mDeleteVideoView = (ImageView) findViewById(R.id.delete_video);
		mDeleteVideoView.setOnClickListener(this);
		mDeleteVoiceView = (ImageView) findViewById(R.id.delete_voice);
		mDeleteVoiceView.setOnClickListener(this);

		mPlayView = (ImageView) findViewById(R.id.play);
		mSeekBar = (SeekBar) findViewById(R.id.voice_seekBar);
		mPlayLayout.setVisibility(View.GONE);
		mPlayView.setOnClickListener(this);

		mThumb_layout = (RelativeLayout) findViewById(R.id.video_Thumb_layout);
		mThumb_layout.setOnClickListener(this);

		mRecordTime = (TextView) findViewById(R.id.record_time);
		mRecordTime.setVisibility(View.GONE);
		mRecorderAudio = (ImageView) findViewById(R.id.record);

		// The recorder object is also the record button's click listener (see the end of this
		// method). onStart disables publishing while a recording runs. onComplete handles the
		// result only when a file was produced.
		mRecorderListener = new MyVoiceRecorder(this, new MyVoiceRecorderListener() {
			@Override
			public void onStart() {
				mRecorderAudio.setBackgroundResource(R.drawable.brilarix_main_rec_stop_up);
				mRecordTime.setVisibility(View.VISIBLE);
				mPublishTV.setEnabled(false);
			}

			@Override
			public void onProgress(float progress) {
				mRecordTime.setText(Utils.round(progress, 2) + "'");
			}

			@Override
			public void onComplete(String file, int voiceLen) {
				mRecorderAudio.setBackgroundResource(R.drawable.brilarix_main_rec_start_up);

				if (file != null) {
					mVoiceUrl = file;
					mVoiceLen = voiceLen;

					mVoiceLenTV.setText(mVoiceLen + "\"");
					// The player is created once. Its completion listener resets the play icon and
					// returns the seek bar to 0.
					if (mPlayer == null) {
						mPlayer = new VoicePlayer(PublishStateDialogActivity.this);
						mPlayer.setCompletionListener(new VoicePlayer.VoicePlayerCompletionListener() {
							@Override
							public void onComplete() {
								if (mPlayView != null) {
									mPlayView.setBackgroundResource(R.drawable.brilarix_main_play_up);
								}

								if (mSeekBar != null) {
									mSeekBar.setProgress(0);
								}
							}
						});
					}

					updateVoiceBtn();
					mRecordTime.setVisibility(View.GONE);
					mPublishTV.setEnabled(true);
					mCheckCamera.setEnabled(false);
					mRecorderVideo.setEnabled(false);

				}
			}
		});
		mRecorderAudio.setOnClickListener(mRecorderListener);
	}

	/**
	 * 更新图片布局
	 * 
	 * @param bm
	 * @param fn
	 */
	private void updateImageHolder(Bitmap bm, final String fn) {
		// Callers add fn to mImageUrls before calling this, so count is at least 1 on those paths.
		// The new view is tagged with fn so that its delete handler can find the matching path.
		int count = mImageUrls.size();

		if (count > 0) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(1, 1, 1, 1);

			// 设置图片的宽度、高度
			params.height = params.width = mImageWidth;

			// 创建ImageView对象
			final ImageView currPicture = new ImageView(this);
			currPicture.setTag(fn);
			currPicture.setLayoutParams(params);
			mImageLayout.addView(currPicture);

			currPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);

			currPicture.setImageBitmap(bm);

			// Any attached picture blocks video and voice until the last picture is removed.
			mRecorderVideo.setEnabled(false);
			mRecorderAudio.setEnabled(false);

			// 弹出删除对话框
			currPicture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The index is looked up by path when the thumbnail is tapped. It matches the
					// child index because views and paths are appended together. Example: with
					// paths [a, b, c], tapping b removes child 1.
					final String filename = (String) v.getTag();
					final int idx = mImageUrls.indexOf(filename);

					AlertDialog.Builder dlg = new AlertDialog.Builder(PublishStateDialogActivity.this);

					dlg.setTitle("提示").setIcon(R.drawable.icon_small).setMessage("删除这张图片？").setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (mImageLayout.getChildAt(idx) != null) {
								mImageLayout.removeViewAt(idx);
							}

							mImageUrls.remove(filename);

							// Removing the last picture re-enables video and voice.
							if (mImageUrls.size() == 0) {
								mImageLayout.setVisibility(View.GONE);

								mRecorderVideo.setEnabled(true);
								mRecorderAudio.setEnabled(true);
							}
						}
					}).setNegativeButton("取消", null).create().show();
				}
			});
		}

		if (count > 0) {
			mImageLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 处理发布事件
	 */
	private void onPublish() {

		// Only one upload starts per call, in the order voice, then pictures, then video. With
		// nothing attached the text is published directly.
		if (mVoiceUrl != null || mImageUrls.size() > 0 || isHasVideo) {
			if (mVoiceUrl != null) {
				JApi.sharedAPI().uploadVoice(this, new File(mVoiceUrl), mVoiceLen, uploadVoiceResponse);
			} else if (mImageUrls.size() > 0) {
				// Each picture success removes the head of mImageUrls and calls back into this
				// method until the list is empty and publish() runs.
				String url = mImageUrls.get(0);
				JApi.sharedAPI().uploadLivingPicture(this, url, uploadPictureResponse);
			} else if (isHasVideo) {
				uploadVideo();

			}

		} else {
			publish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + "," + resultCode);

		// A non-OK result (a cancelled pick or capture) leaves what is attached as it is.
		if (resultCode != RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		// 处理各种回调事件
		switch (requestCode) {
		// The camera wrote to videoPath. is4SdCard is cleared so preview and upload use that path.
		case RECORD_VIDEO: // 回调事件～录制视频
			isHasVideo = true;
			is4SdCard = false;
			mCheckCamera.setEnabled(false);
			mRecorderAudio.setEnabled(false);
			showThumbnail(videoPath);
			break;
		case GALLERY_REQUEST_CODE: // 回调事件～本地选择图片
			if (data != null) {
				String sel = ImageUtils.getRealPathFromUri(this, data.getData());

				if (sel != null) {

					Log.d(TAG, sel);
					sel = sel.trim();

					// A GIF goes through showGif, which replaces every attached picture with this
					// one file.
					if (sel.toLowerCase().endsWith(".gif")) {
						showGif(sel);
					} else {

						//清空原来的GIF　图片
						if (mImageUrls.size() > 0 && mImageUrls.get(0).endsWith(".gif")) {
							mImageUrls.clear();
							mImageLayout.removeAllViews();
						}
						editPicture(sel);
					}
				}
			}

			break;
		case CAMERA_REQUEST_CODE: // 回调事件～拍照
			// editPicture saves a rotated, compressed copy under a unique name, so the same temp
			// path can be reused for the next capture.
			File cameraTmpFile = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), CAMERA_FILE_PATH);
			Log.d(TAG, cameraTmpFile.getAbsolutePath());
			editPicture(cameraTmpFile.getAbsolutePath());
			break;
		case VIDEO_REQUEST_CODE:// 回调事件～本地选择视频
			// The flag is set and the buttons disabled before the returned Uri is resolved to a
			// file path.
			isHasVideo = true;
			mCheckCamera.setEnabled(false);
			mRecorderAudio.setEnabled(false);
			if (data != null) {
				videoPath4SdCard = ImageUtils.getVideoRealPathFromUri(this, data.getData());
				is4SdCard = true;
				showThumbnail(videoPath4SdCard);
			}
			break;
		case SHOW_PICS: { // 回调时间～查看图片
			Log.d(TAG, "return from ShowPicturesActivity.");
			// The list is replaced with the "mPictures" extra. When that extra is absent, the list
			// ends up empty.
			mImageUrls.clear();

			ArrayList<String> ret = data.getStringArrayListExtra("mPictures");
			if (ret != null) {
				mImageUrls.addAll(ret);
			}

			break;
		}

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	private void showThumbnail(String mVideoPath) {
		// A mini-kind video thumbnail is cropped to 90×90. OPTIONS_RECYCLE_INPUT recycles the
		// intermediate bitmap.
		Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(mVideoPath, MediaStore.Images.Thumbnails.MINI_KIND);
		Bitmap thumbnail = ThumbnailUtils.extractThumbnail(videoThumbnail, 90, 90, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		ImageView thumbnailView = (ImageView) findViewById(R.id.video_Thumbnail);
		thumbnailView.setImageBitmap(thumbnail);
		mThumb_layout.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示GIF图片
	 * 
	 * @param path
	 */
	private void showGif(String path) {
		Log.d(TAG, "showGif() " + path);

		// Clears everything already attached, so a GIF is always the only picture.
		if (path != null) {
			mImageUrls.clear();
			mImageLayout.removeAllViews();

			// 复制文件到cache目录
			String tmpName = "/image/gif_" + SettingUtils.getInstance().getMyUserId() + "_" + System.currentTimeMillis() + ".gif";
			File tmpFile = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), tmpName);
			Utils.copyFile(path, tmpFile.getAbsolutePath());

			// 更新后续上传使用的文件路径以及缩略图
			mImageUrls.add(tmpFile.getAbsolutePath());
			updateImageHolder(ImageUtils.getCompressImage(tmpFile.getAbsolutePath()), tmpFile.getAbsolutePath());
		}
	}

	/**
	 * 编辑图片 输入:图片URL
	 * 
	 * @param url
	 */
	private void editPicture(String url) {
		// A non-zero orientation from ImageUtils rotates the bitmap before saving. The upload then
		// uses the saved JPEG in the cache, not the original file. When no bitmap is decoded,
		// nothing is attached.
		int degree = ImageUtils.getPictureOrientation(url);

		// 获取图片
		Bitmap bm = ImageUtils.getCompressImage(url);

		// 保存图片
		if (bm != null) {
			if (degree != 0) {
				bm = ImageUtils.rotate(bm, degree);
			}

			// 创建临时文件
			String tmpName = "/image/pic_" + SettingUtils.getInstance().getMyUserId() + "_" + System.currentTimeMillis() + ".jpg";
			File tmpFile = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), tmpName);

			// 保存临时文件
			ImageUtils.bitmap2File(bm, tmpFile.getAbsolutePath());

			// 更新后续上传使用的文件路径以及缩略图
			mImageUrls.add(tmpFile.getAbsolutePath());
			updateImageHolder(bm, tmpFile.getAbsolutePath());
		}
	}

	private boolean validate() {
		Log.d(TAG, "validate() ");

		// A subject needs a title that passes the word filter and trimmed content of at least 20
		// characters. For example, 19 characters is rejected for a subject but accepted for a
		// state.
		if (mPublishCategory == CAT_SUBJECT) {
			String dirty = mFilter.isDirty(mTitleEt.getText().toString());

			if (dirty != null) {
				Toast.makeText(this, "主题禁止发敏感词" + dirty, Toast.LENGTH_SHORT).show();
				return false;
			}

			if (mContentEt.getText().toString().trim().length() < 20) {
				Toast.makeText(this, "请输入20字以上的内容", Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		// isDirty returns the matched word or null. The matched word is appended to the message.
		String dirty = mFilter.isDirty(mContentEt.getText().toString());
		if (dirty != null) {
			Toast.makeText(this, "内容包含敏感文字" + dirty, Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Paired with MobclickAgent.onPause for analytics session tracking.
		MobclickAgent.onResume(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		MobclickAgent.onPause(this);

		// Recording and playback stop when the screen leaves the foreground. Both are kept, so the
		// record and play buttons still work after the screen comes back.
		if (mRecorderListener != null) {
			mRecorderListener.stop();
		}

		if (mPlayer != null) {
			mPlayer.stop();
		}
	}

	/**
	 * 发布消息主题调用API接口
	 */
	private void publish() {

		// Trims each uploaded URL and joins them with commas, for example [" a ", "b"] becomes
		// "a,b". No URLs leaves picUrl null.
		StringBuffer urls = new StringBuffer();
		for (String url : mUploadedPicUrl) {
			if (urls.length() > 0) {
				urls.append(",");
			}

			urls.append(url.trim());
		}

		String picUrl = null;
		if (urls.length() > 0) {
			picUrl = urls.toString();
		}

		Log.d(TAG, "publish() " + picUrl + "," + mUploadedVoiceUrl);
		// A subject sends the title. A state sends mCategory instead. In both, the voice length is
		// narrowed to short and videoId is null when there is no video.
		if (mPublishCategory == CAT_SUBJECT) {
			// 发布主题
			JApi.sharedAPI().publishSubject(this, mTitleEt.getText().toString(), mContentEt.getText().toString(), picUrl, mUploadedVoiceUrl, (short) mVoiceLen, videoId, mPublishResponse);
		} else {
			// 发布说说
			JApi.sharedAPI().publishState(this, mContentEt.getText().toString(), picUrl, mUploadedVoiceUrl, mCategory, (short) mVoiceLen, videoId, mPublishResponse);
		}
	}

	/**
	 * 接口回调
	 */
	JApi.JApiResponse mPublishResponse = new JApi.JApiResponse() {
		@Override
		public void onResponseSuccess(String jsonReply) {

			// Both categories set RESULT_OK and finish. Only a subject shows a review message, and
			// it differs when a video is attached.
			mPublishDalog.dismiss();
			if (mPublishCategory == CAT_SUBJECT) {//发布主题

				setResult(RESULT_OK, null);
				if (isHasVideo) {

					Toast.makeText(PublishStateDialogActivity.this, "发布审核中，视频审核后方可展示。", Toast.LENGTH_SHORT).show();
				} else {

					Toast.makeText(PublishStateDialogActivity.this, "发布审核中，请耐心等待。", Toast.LENGTH_SHORT).show();
				}


			} else {// 发布说说
				setResult(RESULT_OK, null);
			}

			finish();
		}

		@Override
		public void onResponseFail(String jsonReply, int ret, String errorMessage) {

			// The screen stays open with everything still attached, so the user can press publish
			// again.
			mPublishDalog.dismiss();
			Toast.makeText(PublishStateDialogActivity.this, "发布失败", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onRequestFailed(String jsonReply) {

			mPublishDalog.dismiss();
		}

		@Override
		public void onHit(String jsonReply) {

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown " + keyCode);

		// Back is consumed and handled the same way as a tap on the background view.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i(TAG, "onKeyDown BACK");
			back();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void back() {
		// Any text or attachment asks for confirmation first. Choosing "放弃" stops the recorder,
		// releases the player, clears the fields and finishes. "继续编辑" only closes the dialog.
		if (mVoiceUrl != null || mImageUrls.size() > 0 || mTitleEt.getText().length() > 0 || mContentEt.getText().length() > 0 || isHasVideo) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setIcon(R.drawable.icon_small);
			builder.setMessage("您要放弃发布这些内容吗?");

			// 放弃
			builder.setNegativeButton("放弃", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {

					if (mRecorderListener != null) {
						mRecorderListener.stop();
						mRecorderListener = null;
					}

					if (mPlayer != null) {
						mPlayer.release();
						mPlayer = null;
					}
					mVoiceUrl = null;
					mImageUrls = null;
					mTitleEt.setText(null);
					mContentEt.setText(null);
					finish();
				}
			});

			// 继续编辑
			builder.setPositiveButton("继续编辑", null);
			builder.create().show();
		} else {
			// With nothing entered, the recorder and player are released and the screen closes
			// without asking.
			if (mRecorderListener != null) {
				mRecorderListener.stop();
				mRecorderListener = null;
			}

			if (mPlayer != null) {
				mPlayer.release();
				mPlayer = null;
			}

			finish();
		}
	}

	@Override
	public void onClick(View v) {
		final String[] items;
		final File cameraFile;

		switch (v.getId()) {
		// 视频预览播放
		case R.id.video_Thumb_layout:
			intent = new Intent("android.intent.action.VIEW");
			// Opens an external viewer on whichever video path is current.
			intent.setDataAndType(Uri.fromFile(new File(is4SdCard ? videoPath4SdCard : videoPath)), "video/3gp");
			startActivity(intent);

			break;
		// 删除视频缩略图按钮
		case R.id.delete_video:
			new AlertDialog.Builder(this).setTitle("提示").setIcon(R.drawable.icon_small).setMessage("删除这段视频？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the recording output file is deleted. A picked video's own file is left
					// in place and is only detached.
					File videoPathFile = new File(videoPath);
					videoPathFile.delete();
					mThumb_layout.setVisibility(View.GONE);
					isHasVideo = false;
					is4SdCard = false;
					mCheckCamera.setEnabled(true);
					mRecorderAudio.setEnabled(true);
				}
			}).setNegativeButton("取消", null).create().show();
			break;
		// 发布按钮
		case R.id.publish:
			// Validation runs before the emptiness check. Whitespace-only text with no attachment
			// is rejected. The dialog is then made non-cancelable so the back key can't dismiss it
			// while uploads run.
			if (validate()) {
				// 检测是否有内容
				String content = mContentEt.getText().toString();
				if (content.trim().length() == 0 && mImageUrls.size() == 0 && mVoiceUrl == null && !isHasVideo) {
					Toast.makeText(this, "选些什么吧！", Toast.LENGTH_SHORT).show();
				} else {

					mPublishDalog = ProgressDialog.show(this, null, "发布中...请稍候", true, true);
					mPublishDalog.setCancelable(false);
					onPublish();
				}

			}
			break;

		case R.id.play:
			// mPlayer exists only after a recording completes in this instance. Until then,
			// tapping play does nothing.
			if (mPlayer != null) {
				// 开关播放
				if (!mPlayer.isPlaying()) {
					mPlayer.play(mVoiceUrl, mSeekBar);
					mPlayView.setBackgroundResource(R.drawable.brilarix_main_pause_up);
				} else {
					mPlayer.stop();
					mPlayView.setBackgroundResource(R.drawable.brilarix_main_play_up);
				}
			}
			break;

		// 移除声音按钮
		case R.id.delete_voice:
			// Releasing the player means the next recording creates a new one. Clearing mVoiceUrl
			// makes updateVoiceBtn re-enable the camera and video buttons.
			if (mPlayer != null) {
				mPlayer.release();
				mPlayer = null;
			}
			mVoiceUrl = null;
			mVoiceLenTV.setText("0");
			updateVoiceBtn();
			break;
		// 获取照片按钮
		case R.id.camera_img:
			items = new String[] { "选择本地图片", "拍照" };

			// 保存拍照临时文件
			cameraFile = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), CAMERA_FILE_PATH);
			cameraFile.getParentFile().mkdirs();
			new AlertDialog.Builder(this).setTitle("选择照片").setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						Intent intentFromGallery = new Intent(Intent.ACTION_GET_CONTENT, null);
						intentFromGallery.setType("image/*"); // 选择图片
						startActivityForResult(intentFromGallery, GALLERY_REQUEST_CODE);
						break;
					case 1:
						// 创建存储照片的文件。
						File cameraFile = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), CAMERA_FILE_PATH);
						// The parent directory is created so the camera app can write to
						// EXTRA_OUTPUT.
						cameraFile.getParentFile().mkdirs();
						Intent mStartCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
						mStartCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
						startActivityForResult(mStartCameraIntent, CAMERA_REQUEST_CODE);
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
			break;
		// 关闭布局
		case R.id.layout_relative:
			back();
			break;

		// 录制视频布局
		case R.id.video_img:
			items = new String[] { "选择本地视频", "录制视频" };
			new AlertDialog.Builder(this).setTitle("选择视频").setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						Intent intentFromGallery = new Intent(Intent.ACTION_GET_CONTENT, null);
						intentFromGallery.setType("video/*"); // 选择视频
						startActivityForResult(intentFromGallery, VIDEO_REQUEST_CODE);
						break;
					case 1:
						File file = new File(videoPath);
						Uri url = Uri.fromFile(file);
						// An earlier recording is deleted so that the file at videoPath comes only
						// from the new capture.
						if (file.exists()) {
							file.delete();
						}

						intent = new Intent();
						intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
						intent.addCategory(Intent.CATEGORY_DEFAULT);

						intent.putExtra(MediaStore.EXTRA_OUTPUT, url);

						startActivityForResult(intent, RECORD_VIDEO);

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

			break;

		default:
			break;
		}
	}

	/**
	 * 上传视频
	 */
	protected void uploadVideo() {
		// The metadata is built from the user id and the current time. A JSON error is only
		// printed, and the upload continues with whatever fields were set.
		JSONObject videoInfo = new JSONObject();
		try {
			videoInfo.put("tag", "" + JApi.sharedAPI().getUserId());
			videoInfo.put("title", JApi.sharedAPI().getUserId() + ":" + System.currentTimeMillis());
			videoInfo.put("desc", JApi.sharedAPI().getUserId() + ":" + System.currentTimeMillis());
			videoInfo.put("category", JApi.sharedAPI().getUserId() + ":" + System.currentTimeMillis());
			String time = System.currentTimeMillis() + "";
			videoInfo.put("time", time);
			videoInfo.put("sid", JApi.sharedAPI().getUserId());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		String s;
		// is4SdCard picks the gallery path or the recording path, the same choice the preview
		// makes.
		if (is4SdCard) {

			s = videoPath4SdCard;

		} else {
			s = videoPath;

		}
		Uploader.uploadVideo(getApplicationContext(), s, videoInfo, new Uploader.UploadCallback() {
			@Override
			public void onSuccess(final String info) {
				// Each callback is posted to the UI thread, so the dialog and publish() run there
				// whichever thread Uploader calls back on.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// When the reply has no readable videoId, publish() still runs with the
						// previous value.
						try {
							JSONObject response = new JSONObject(info);
							videoId = response.getString("videoId");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// 提交主题信息
						publish();
					}
				});

			}

			@Override
			public void onFail(final String info) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mPublishDalog.dismiss();
					}
				});
			}

			@Override
			public void onProgress(final int progress) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mPublishDalog.setProgress(progress);
					}
				});
			}

		});
	}

}
