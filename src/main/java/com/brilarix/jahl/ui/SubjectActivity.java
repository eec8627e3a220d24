/*
 * Shows one post passed in as JSON and lets the viewer like it, greet its publisher, delete it if
 * it is their own, play its voice clip or video, and open its pictures. start() puts the post's
 * JSON in the intent, onCreate parses it into mSubject, and initView binds every view from it and
 * sets up the click handlers. The like and greeting handlers change mSubject before the server
 * replies, undo that on failure, and set bUpdated on success. The back key then returns the
 * changed post to the caller, while a confirmed delete returns a result and finishes at once. The
 * VoicePlayer is created after initView, stopped in onPause and released in onDestroy.
 */
package com.brilarix.jahl.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.msg.SubjectObj;
import com.brilarix.jahl.utils.DateUtils;
import com.brilarix.jahl.utils.SettingUtils;
import com.brilarix.jahl.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.wole56.sdk.Video;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SubjectActivity extends BaseActivity {
	private final static String TAG = SubjectActivity.class.getSimpleName();
	/**
	 * The post being shown, parsed from the intent's "json" extra. Every view and handler reads
	 * it, and the like and greeting handlers change it in place, so the result returned on back
	 * carries those changes.
	 */
	private SubjectObj mSubject;
	private LinearLayout mImageLayout;
	/**
	 * Set only when a like or greeting request succeeds; onKeyDown uses it to choose between
	 * RESULT_OK with the post and RESULT_CANCELED.
	 */
	private boolean bUpdated = false;	

	private TextView mAgeTv;
	private ImageView mVipIv;
	private ImageView mWeiboBoundIv;
	private ImageView mPersonalIdVerifiedIv;
	private ImageView mMobileIv;
	private TextView mContentTv;

	private View mVoiceLo;
	private TextView mVoiceLen;
	private TextView mTimeTv;
	private SeekBar mSeekBar;
	private ImageView mPlayBtn;
	private String videoUrl;
	private ImageView mHeadPhotoIv;
	private TextView mNameTv;
	private LinearLayout mVipLayout;
	private TextView mHeightTv;
	private TextView mLocationTv;
	private TextView mIncomeTv;
	private ImageView mLikesIv;
	private RelativeLayout mZanLayout;
	private TextView mLikesNumber;
	private View mLocationLayout;
	private View mAgeLayout;
	private View mBottomLayout;
	private ImageView mHiIv;
	private ImageView mDelIv;
	

	private ImageView mPlayView;
	

	private VoicePlayer mVoicePlayer;
	/**
	 * Callback for the like request sent by the like button. That click has already marked the
	 * post liked, added one to the reply number and disabled the button. A success keeps that
	 * state and flags the post as updated. A server error or failed request undoes the like and
	 * the count and redraws. Every path except onHit enables the button again.
	 */
	JApi.JApiResponse mZanResponse= new JApi.JApiResponse(){
		@Override
		public void onResponseSuccess(String jsonReply) {
			bUpdated = true;
			mLikesIv.setEnabled(true);	
		}
		@Override
		public void onResponseFail(String jsonReply, int ret, String errorMessage) {
			mSubject.setZan(false);	
			mSubject.setReplyNumber((short) (mSubject.getReplyNumber() - 1));
			updateZanDrawable();
			mLikesIv.setEnabled(true);
		}
		@Override
		public void onRequestFailed(String jsonReply) {
			mSubject.setZan(false);	
			mSubject.setReplyNumber((short) (mSubject.getReplyNumber() - 1));
			updateZanDrawable();
			mLikesIv.setEnabled(true);	
		}
		@Override
		public void onHit(String jsonReply) {
		}
	};

	/**
	 * The post travels as its JSON text under "json" so that onCreate can rebuild a SubjectObj
	 * from it.
	 */
	public static void start(Context ctx, SubjectObj subject){ 
		Log.d(TAG, "start SubjectActivity, subjectId" + subject.getSubjectId());
		Intent intent = new Intent(ctx, SubjectActivity.class);
		intent.putExtra("json", subject.getSubjectObj().toString());
		ctx.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_subject);
		Log.d(TAG, "onCreate");

		// If the extra is missing or its JSON fails to parse, the exception is only printed and
		// mSubject stays null.
		if(getIntent().hasExtra("json")){
			JSONObject obj = null;
			try {
				obj = new JSONObject(getIntent().getExtras().getString("json"));
				mSubject = new SubjectObj(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		initView();
		// The player is created after initView, so the play button's click handler checks it for
		// null.
		mVoicePlayer = new VoicePlayer(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
		// Releases the player's resources; onPause has already stopped any playback.
		mVoicePlayer.release();
	}

	private void initView(){
		Log.d(TAG, "initView");
		mPlayBtn = (ImageView) findViewById(R.id.play_btn);

		mContentTv = (TextView) findViewById(R.id.content);
		mContentTv.setText(mSubject.getContent());
						
		mHeadPhotoIv = (ImageView) findViewById(R.id.headphoto);
		mVoiceLo = findViewById(R.id.voice_layout);

		// A real head photo is loaded unless the URL is null or equals
		// Constants.HEADPHOTO_CHECKING; otherwise a placeholder is chosen by gender, with 0 taking
		// the first drawable.
		if(mSubject.getPublisherHeadPhotoUrl() != null && !Constants.HEADPHOTO_CHECKING.equals(mSubject.getPublisherHeadPhotoUrl())){
			JApplication.mApp.displayImage(mSubject.getPublisherHeadPhotoUrl(),mHeadPhotoIv);
		}
		else{
			if(mSubject.getGender() == 0)
				mHeadPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
			else
				mHeadPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
		}
			
		mHeadPhotoIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A tap on your own head photo opens your own profile screen instead of the user
				// profile for that id.
				if(mSubject.getPublisherId() == JApi.sharedAPI().getUserId())
					MyInfoActivity.startMe(SubjectActivity.this);
				else
					UserInfoActivity.startMe(SubjectActivity.this, mSubject.getPublisherId());
			}
		});
				
		final RelativeLayout video_Thumb_Layout = (RelativeLayout) findViewById(R.id.video_Thumb_layout);
		final ImageView video_Thumb_Img = (ImageView) findViewById(R.id.video_Thumbnail_img);
		
		// The thumbnail is resized once, on the first layout pass, and the listener then removes
		// itself so later layouts do not resize it again.
		ViewTreeObserver vto = video_Thumb_Img.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		    @Override 
		    public void onGlobalLayout() { 
		    	 
		  	  //实际长宽设定为 显示宽度的75%,缩略图大小为宽度的75%，然后缩略图再缩放75%
		    	RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) video_Thumb_Img.getLayoutParams();
		    	// For example, a display 1080 pixels wide gives a width of 810 and a height of 810
		    	// × 0.75 × 0.75 = 455.6, truncated to 455.
		    	param.width = (int) ((Utils.getDisplayWidth())*0.75);
		    	param.height = (int) (param.width*0.75*0.75);
		    	video_Thumb_Img.setLayoutParams(param);
		        video_Thumb_Img.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
		    }
		});
		
		// The video address is looked up only when the post has a video id. A null result or one
		// with an "err" key shows the checking image, hides the play button and disables the
		// thumbnail.
		if(mSubject.getVideoId() != null){
			JSONObject result = Video.getVideoAddress(this, mSubject.getVideoId());
			if(result == null || result.has("err")){
				video_Thumb_Img.setImageResource(R.drawable.brilarix_video_checking_bg);
				mPlayBtn.setVisibility(View.INVISIBLE);
				video_Thumb_Img.setEnabled(false);
			}
			else{
				try {
					JSONObject info = result.getJSONObject("info");
					String thumbImgUrl = info.getString("bimg");
					// Takes the URL of the second entry in "rfiles". A missing key, or an array
					// with fewer than two entries, throws JSONException, which is only printed,
					// and the layout below is still made visible.
					videoUrl = info.getJSONArray("rfiles").getJSONObject(1).getString("url");					
					video_Thumb_Layout.setVisibility(View.VISIBLE);
					
					video_Thumb_Img.setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View v) {
							// Playing the video also records a recent visit to the publisher.
							Video.play(getApplicationContext(), videoUrl);
							
							//视频贴播放用户记录
							JApi.sharedAPI().recentVisit(SubjectActivity.this, mSubject.getPublisherId());
						}
					});
					JApplication.mApp.displayImage(thumbImgUrl,video_Thumb_Img);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			
			video_Thumb_Layout.setVisibility(View.VISIBLE);	
		}
				
		mTimeTv = (TextView) findViewById(R.id.time);		
		// The post's readable time string is turned into milliseconds and then formatted again for
		// display.
		mTimeTv.setText(DateUtils.formatDateTime(DateUtils.readableTimeToMills(mSubject.getTime())));
		
		mNameTv = (TextView) findViewById(R.id.name_tv);
		mNameTv.setText(mSubject.getName());
		
		mHeightTv = (TextView)findViewById(R.id.height_tv);
		mHeightTv.setText(mSubject.getHeight() + "cm");
		
		mImageLayout = (LinearLayout) findViewById(R.id.image_layout);
		mAgeLayout = findViewById(R.id.age_lay);
		mLocationLayout = findViewById(R.id.location_lay);
		mVipLayout = (LinearLayout) findViewById(R.id.vip_lay);
		mBottomLayout = findViewById(R.id.bottom_layout);
		
		mSeekBar = (SeekBar) findViewById(R.id.seekBar);
		mPlayView = (ImageView) findViewById(R.id.play);
		mPlayView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Nothing happens if the player does not exist yet or the post has no voice clip.
				if(mVoicePlayer == null || mSubject.getVoiceUrl() == null)
					return;
				// The same button toggles play and stop for this URL. On completion, the listener
				// resets the icon and rewinds the seek bar to 0.
				if(mVoicePlayer.isPlaying(mSubject.getVoiceUrl())) {
					mVoicePlayer.stop();
					mPlayView.setBackgroundResource(R.drawable.brilarix_main_play_up);
				} else {
					mVoicePlayer.play(mSubject.getVoiceUrl(),mSeekBar);
					mPlayView.setBackgroundResource(R.drawable.brilarix_main_pause_up);
	            	mVoicePlayer.setCompletionListener(new VoicePlayer.VoicePlayerCompletionListener() {
	            		@Override
	            		public void onComplete() {
	            			if(mPlayView != null)
		            			mPlayView.setBackgroundResource(R.drawable.brilarix_main_play_up);
	            			if(mSeekBar != null)
	            				mSeekBar.setProgress(0);
	            		}
	            	});
	            }
			}			
		});
		mVoiceLen = (TextView) findViewById(R.id.voice_len_tv);
		mVoiceLen.setText(""+mSubject.getVoiceLength());
				
		// The voice section is shown only when a voice URL exists; otherwise it is GONE and takes
		// no space.
		if(mSubject.getVoiceUrl() != null){

			mVoiceLo.setVisibility(View.VISIBLE);
		}else {
			mVoiceLo.setVisibility(View.GONE);
		}

		if(mSubject.getImageUrl() != null){
			mImageLayout.setVisibility(View.VISIBLE);
			// A single URL with no comma that ends in ".gif" (in any letter case) uses the GIF
			// view; anything else, including a comma-separated list, goes through showImages.
			if(!mSubject.getImageUrl().contains(",") && mSubject.getImageUrl().toLowerCase().endsWith(".gif")){
				showGif();
			}
			else{
				showImages();	
			}		
		}
		else
			mImageLayout.setVisibility(View.GONE);
		
				
		mPersonalIdVerifiedIv = (ImageView) findViewById(R.id.personalId_verified_iv);
		// Publisher id 998 always shows this badge, and the next three badges too, whatever the
		// post's own flags say.
		if(mSubject.getPublisherId()==998 || mSubject.isPersonalIdVerified())
			mPersonalIdVerifiedIv.setVisibility(View.VISIBLE);
		else
			mPersonalIdVerifiedIv.setVisibility(View.GONE);
		
		mWeiboBoundIv = (ImageView) findViewById(R.id.weibo_bound_iv);
		if(mSubject.getPublisherId()==998 || mSubject.isWeiboBound())
			mWeiboBoundIv.setVisibility(View.VISIBLE);
		else
			mWeiboBoundIv.setVisibility(View.GONE);
		

		mVipIv = (ImageView) findViewById(R.id.vip_flag_iv);
		if(mSubject.getPublisherId()==998 || mSubject.isVip())
			mVipIv.setVisibility(View.VISIBLE);
		else
			mVipIv.setVisibility(View.GONE);
		
		mMobileIv = (ImageView) findViewById(R.id.mobile_flag_iv);
		if(mSubject.getPublisherId()==998 || mSubject.isMobileVerified())
			mMobileIv.setVisibility(View.VISIBLE);
		else
			mMobileIv.setVisibility(View.GONE);
		
		mAgeTv = (TextView) findViewById(R.id.age_tv);
		mAgeTv.setText(""+mSubject.getAge());
				
		mLocationTv = (TextView) findViewById(R.id.location_tv);
		int prov = mSubject.getCurrProvince();
		int city = mSubject.getCurrCity();
		// For publisher ids from 1000 through 1999, the location comes from the local settings
		// instead of the post.
		if(mSubject.getPublisherId() > 999 && mSubject.getPublisherId() <= 1999){
			prov = SettingUtils.getInstance().getCurrProvince(); 
			city = SettingUtils.getInstance().getCurrCity();
		}
		// The province index picks the name, and a city index of 0 means the province name is
		// shown alone; a nonzero city is appended from that province's city table.
		String location = Constants.provinces[prov];
		if(city != 0){
			location += Constants.cities[prov][city];
		}
		mLocationTv.setText(location);
		
		mIncomeTv = (TextView) findViewById(R.id.income);
		// An income of 0 shows a fixed "income not filled" label; other values index
		// Constants.incomeRanges.
		if(mSubject.getIncome() == 0)
			mIncomeTv.setText("收入未填");
		else
			mIncomeTv.setText(Constants.incomeRanges[mSubject.getIncome()]);
		
		mZanLayout = (RelativeLayout) findViewById(R.id.zan_layout);
		mLikesNumber = (TextView) findViewById(R.id.likes);
		mLikesIv = (ImageView) findViewById(R.id.likes_iv);
		updateZanDrawable();
		mLikesIv.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				// The checks run in order: your own post opens the list of users who liked it;
				// same-gender liking is refused for publisher ids above 999; a head-photo pass
				// level below 2 prompts for a head photo; a post already liked only shows a toast.
				if(mSubject.getPublisherId()==SettingUtils.getInstance().getMyUserId()){
					UserListActivity.startZanSubject(SubjectActivity.this, mSubject.getSubjectId());
				}
				else if(mSubject.getPublisherId() > 999 && mSubject.getGender() == SettingUtils.getInstance().getMyGender()){
					Toast.makeText(SubjectActivity.this, "不支持同性之间互赞", Toast.LENGTH_SHORT).show();
				}
				else if(SettingUtils.getInstance().getHeadPhotoPass() < 2){
					Utils.promptHeadphoto(SubjectActivity.this);
				}
				else if(mSubject.isZan()){
					Toast.makeText(SubjectActivity.this, "您已经赞过", Toast.LENGTH_SHORT).show();
				}
				else{
					// The like is shown before the server answers, and the button is disabled
					// until mZanResponse enables it again. This stops a second tap from sending a
					// duplicate request.
					mSubject.setZan(true);	
					mSubject.setReplyNumber((short) (mSubject.getReplyNumber() + 1));
					updateZanDrawable();
					mLikesIv.setEnabled(false);	
					JApi.sharedAPI().zanSubject(SubjectActivity.this, mSubject.getSubjectId(), mZanResponse);
				}
			}
		});
		
		mHiIv = (ImageView) findViewById(R.id.chat_her);
		mDelIv = (ImageView) findViewById(R.id.delete);
		
		// Your own post shows the delete button instead of the greeting button.
		if(mSubject.getPublisherId()==SettingUtils.getInstance().getMyUserId()){
			mHiIv.setVisibility(View.GONE);
			mDelIv.setVisibility(View.VISIBLE);
		}
		else{
			mHiIv.setVisibility(View.VISIBLE);
			mDelIv.setVisibility(View.GONE);			
		}
		
		mDelIv.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SubjectActivity.this);
				builder.setIcon(R.drawable.icon_small);
				builder.setTitle("提示");
				builder.setMessage("删除此贴吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deleting happens only after the dialog is confirmed. On success the
						// post's JSON and a "delete" flag are returned with RESULT_OK, and the
						// screen finishes.
						JApi.sharedAPI().deleteSubject(SubjectActivity.this, mSubject.getSubjectId(), new JApi.JApiResponse() {					
							@Override
							public void onResponseSuccess(String jsonReply) {
								Toast.makeText(SubjectActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
								Intent intent = new Intent();
								intent.putExtra("subject", mSubject.getSubjectObj().toString());
								intent.putExtra("delete", true);
								setResult(RESULT_OK, intent);							
								finish();
								
							}
							@Override
							public void onResponseFail(String jsonReply, int ret, String errorMessage) {
								Toast.makeText(SubjectActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
								
							}					
							@Override
							public void onRequestFailed(String jsonReply) {}
							@Override
							public void onHit(String jsonReply) {}
						});						
					}
				});
				builder.setNegativeButton("取消", null);
				builder.create().show();	
			}
		});
		// The greeting icon starts lit if this post's publisher has already been greeted.
		if(mSubject.isHi())
			mHiIv.setImageResource(R.drawable.msg_light);
		else
			mHiIv.setImageResource(R.drawable.msg);	
		
		mHiIv.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Greetings are refused between users of the same gender, refused if already sent,
				// and need a head-photo pass level of at least 2.
				if(mSubject.getGender() == SettingUtils.getInstance().getMyGender()){
					Toast.makeText(SubjectActivity.this, "不支持同性之间打招呼", Toast.LENGTH_SHORT).show();	
				}
				else if(mSubject.isHi()){
					Toast.makeText(SubjectActivity.this, "您已经打过招呼了", Toast.LENGTH_SHORT).show();
				}
				else if(SettingUtils.getInstance().getHeadPhotoPass() < 2){
					Utils.promptHeadphoto(SubjectActivity.this);
				}
				else{
					// The icon lights up at once and goes back to the unlit icon if the request
					// fails. mSubject and bUpdated change only on success.
					mHiIv.setImageResource(R.drawable.msg_light);
					JApi.sharedAPI().hi(SubjectActivity.this, mSubject.getPublisherId(),new JApi.JApiResponse() {					
						@Override
						public void onResponseSuccess(String jsonReply) {
							Toast.makeText(SubjectActivity.this, "您已成功打招呼", Toast.LENGTH_SHORT).show();
							mSubject.setHi(true);
							bUpdated = true;
						}
						
						@Override
						public void onResponseFail(String jsonReply, int ret, String errorMessage) {
							mHiIv.setImageResource(R.drawable.msg);
							Toast.makeText(SubjectActivity.this, "打招呼失败，再来一次", Toast.LENGTH_SHORT).show();
							
						}
						
						@Override
						public void onRequestFailed(String jsonReply) {
							mHiIv.setImageResource(R.drawable.msg);
						}
						@Override
						public void onHit(String jsonReply) {}
					});					
				}
			}
		});
		
		// Publisher id 998 hides the whole bottom bar. Ids up to 998 also hide age and location
		// and make the VIP and chat areas invisible, so those areas still take up their space.
		if(mSubject.getPublisherId()==998){
			mBottomLayout.setVisibility(View.GONE);
		}
		
		if(mSubject.getPublisherId()<=998){
			mAgeLayout.setVisibility(View.GONE);
			mLocationLayout.setVisibility(View.GONE);
			mVipLayout.setVisibility(View.INVISIBLE);
			findViewById(R.id.chat_layout).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Each URL in the comma-separated list fills one of three slots in a row view. Each slot is
	 * tagged with its index in the list so a click can open the viewer at that picture.
	 */
	private void showImages(){
		String[] parts = mSubject.getImageUrl().split(",");
		ImageView iv = null;

		LayoutInflater inflater = LayoutInflater.from(this);
		View picContainer = null;
		for(int i=0;i<parts.length;i++){
			// three pictures per row
			if(i%3==0){
				picContainer=inflater.inflate(R.layout.brilarix_pictures, null);
				// A new row is inflated at every third picture and inserted at index i/3. For
				// example, 5 URLs give row 0 for pictures 0–2 and row 1 for pictures 3–4, with the
				// last slot left as the layout has it.
				mImageLayout.addView(picContainer, i/3);
				iv = (ImageView) picContainer.findViewById(R.id.image_iv0);
			}
			else if(i%3==1){
				iv = (ImageView) picContainer.findViewById(R.id.image_iv1);
			}
			else if(i%3==2){
				iv = (ImageView) picContainer.findViewById(R.id.image_iv2);
			}
			
			iv.setVisibility(View.VISIBLE);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			JApplication.mApp.displayImage(parts[i],iv);
			iv.setTag(i);
			iv.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// The URL list is split again at click time. A lone ".gif" URL (lowercase only
					// here) opens the GIF screen; otherwise the full list goes to the picture
					// viewer with the clicked index as the selection.
					if(mSubject.getImageUrl() != null){
						String[] parts = mSubject.getImageUrl().split(",");
						if(parts.length == 1 && mSubject.getImageUrl().endsWith(".gif")){
							Intent intent = new Intent(SubjectActivity.this, GifActivity.class);
							intent.putExtra("url", mSubject.getImageUrl());
							startActivity(intent);
						}
						else{
							ArrayList<String> pictures = new ArrayList<String>();
							for(String part : parts){
								pictures.add(part);
							}			
							int curr = (Integer)v.getTag();	
							Intent intent = new Intent(SubjectActivity.this, ShowLivingPicturesActivity.class);
							intent.putStringArrayListExtra("pictures", pictures);
							intent.putExtra("selection", curr);
							intent.putExtra("isMy", false);

							startActivity(intent);
						}
						//增加足迹
						JApi.sharedAPI().recentVisit(SubjectActivity.this, mSubject.getPublisherId());
					}
				}
			});
		}	
	}
	
	/**
	 * The GIF view is added at index 0 of the image layout, and a click anywhere on it opens the
	 * GIF screen with the same URL.
	 */
	private void showGif(){
		LayoutInflater inflater = LayoutInflater.from(SubjectActivity.this);
		View picContainer = inflater.inflate(R.layout.brilarix_gif, null);
		mImageLayout.addView(picContainer, 0);
		ImageView gv = (ImageView) picContainer.findViewById(R.id.gif);
		JApplication.mApp.displayImage(mSubject.getImageUrl(),gv);
		picContainer.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {	
				Intent intent = new Intent(SubjectActivity.this, GifActivity.class);
				intent.putExtra("url", mSubject.getImageUrl());
				startActivity(intent);
			}
		});
	}
	
	/**
	 * The like icon and its background follow the liked state, and the count shown is the post's
	 * reply number, which the like handlers raise and lower.
	 */
	private void updateZanDrawable(){
		if(mSubject.isZan()){
			mLikesIv.setBackgroundResource(R.drawable.brilarix_video_zan_true);
			mZanLayout.setBackgroundResource(R.drawable.brilarix_video_zan_layout_true);
		}
		else{
			mLikesIv.setBackgroundResource(R.drawable.brilarix_video_zan_false);
			mZanLayout.setBackgroundResource(R.drawable.brilarix_video_zan_layout_false);
		}
		mLikesNumber.setText(""+mSubject.getReplyNumber());
	}
	
	@Override
	public void onResume(){
		super.onResume();
		Log.d(TAG, "onResume");
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause(){
		super.onPause();
		Log.d(TAG, "onPause");
		MobclickAgent.onPause(this);
		
		// Leaving the screen stops voice playback; onDestroy later releases the player.
		if(mVoicePlayer != null)
			mVoicePlayer.stop();
	}
	
	@Override 
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");    
    }
	
	@Override 
    public void onStop() {
        Log.d(TAG, "onStart()");   
        super.onStop();
    }
	
	 @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 Log.d(TAG, "onKeyDown " + keyCode); 
	        boolean bRet = true;
	        // Only the back key is handled here; every other key goes to the superclass, and its
	        // return value is passed on.
	        if(keyCode == KeyEvent.KEYCODE_BACK) {
	            Log.i(TAG, "onKeyDown BACK");         
	            // The post's current JSON and a "modify" flag go back to the caller only if a like
	            // or greeting succeeded on this screen.
	            if(bUpdated){
	    			Intent intent = new Intent();
	    			intent.putExtra("subject", mSubject.getSubjectObj().toString());
	    			intent.putExtra("modify", true);
	    			setResult(RESULT_OK, intent);				
				}
	            else{
	            	setResult(RESULT_CANCELED, null);	
	    		}
	            finish();
	        } else {
	            bRet = super.onKeyDown(keyCode, event);
	        }
	        
	        return bRet;
	}
}
