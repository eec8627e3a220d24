/*
 * Shows a match screen that pairs the user's round avatar with another user's avatar and name,
 * taken from the launching intent's extras "userId", "username" and "url". onCreate builds the
 * views, fills a Matcher from the extras, starts a looping vibration, and sizes both avatars once
 * the first layout pass has measured the views. The back key or a tap on the gif opens a confirm
 * dialog that either finishes or opens chat. The chat button and the photo area also start
 * ChatActivity for a result, and an OK result from it finishes this screen as well. While
 * mVibrating is set, onPause stops the vibration and onResume starts it again.
 */
package com.brilarix.jahl.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.utils.ImageUtils;
import com.brilarix.jahl.utils.SettingUtils;
import com.brilarix.jahl.utils.Utils;
import com.brilarix.jahl.view.GifView.GifView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchActivity extends BaseActivity {

	private static final String TAG = MatchActivity.class.getSimpleName();
	
	/**
	 * onActivityResult uses this code to pick out the result coming back from ChatActivity.
	 */
	private static final int REQUEST_CODE_CHAT = 100;
	private ImageView mMyHeadphoto;
	private ImageView mHerHeadphoto;
	private TextView mHerNameTv;
	private View mChatBtn;
	private GifView mGifView;
	private Vibrator mVib;
	private Resources mRes;
	private RelativeLayout mPhotoLayout;
	
	/**
	 * Holds the other user's data; it is filled in onCreate before initMatcher runs, and the click
	 * handlers check it for null.
	 */
	private Matcher matcher = null;
	/**
	 * Set by vibrate; once true, onPause cancels the vibration and onResume starts the pattern
	 * again.
	 */
	private boolean mVibrating = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_match);

		Log.d(TAG, "onCreate");

		mVib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		mRes = getResources();
		initView();

		
		matcher = new Matcher();
		// Falls back to -1 when the intent carries no "userId" extra.
		matcher.userId = getIntent().getLongExtra("userId", -1);
		matcher.username = getIntent().getStringExtra("username");
		matcher.url = getIntent().getStringExtra("url");
		// Must run after initView, because it writes into mHerHeadphoto and mHerNameTv, which
		// initView looks up.
		initMatcher();
		
		vibrate();
		
		// View widths are still 0 during onCreate, so sizing waits for the first global layout.
		// The listener removes itself so calImageWidth runs only once.
		final LinearLayout text = (LinearLayout) findViewById(R.id.text);
		ViewTreeObserver vto = text.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				calImageWidth(); 
				text.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}

	/**
	 * Vibrator patterns alternate off and on times, starting with a delay: wait 800 ms, buzz 50,
	 * wait 400, buzz 15. Repeat index 2 loops from the 400 ms pause, so the 800 ms lead-in plays
	 * only once.
	 */
	public void vibrate() {
		mVibrating = true;
		long pattern[] = { 800, 50, 400, 15 };
		mVib.vibrate(pattern, 2);
	}


	/**
	 * Sums the horizontal margins of mPhotoLayout and each ancestor, subtracts them from the
	 * display width, then subtracts the text block. Each avatar gets three quarters of one half of
	 * what is left. Example: display 1080 with 40 px of margins gives 1040; a 240 px text gives
	 * (1040-240)/2 = 400, so each avatar becomes 300×300.
	 */
	private void calImageWidth() {
		
		int margin = 0; 
		ViewParent vp = mPhotoLayout;
		// The walk ends when getParent returns null at the root. Parents that are not ViewGroups
		// add no margin.
		while (vp != null) {
			if (ViewGroup.class.isInstance(vp)) {  
				Class<ViewGroup.MarginLayoutParams> c = ViewGroup.MarginLayoutParams.class;
				ViewGroup.LayoutParams lp = ((ViewGroup) vp).getLayoutParams();
				if (c.isInstance(lp)) {
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
					margin += mlp.leftMargin + mlp.rightMargin;
				}
			}
			vp = vp.getParent(); 
		}
	
		int photoLayoutWidth = Utils.getDisplayWidth() - margin;

		LinearLayout text = (LinearLayout) findViewById(R.id.text);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) text.getLayoutParams();
		text.requestLayout();
		// Reads the width from the layout pass that has already run; requestLayout above only
		// schedules a new pass.
		int photoWidth = (photoLayoutWidth - text.getWidth()) / 2;

		Log.d(TAG, "photoLayoutWidth:" + photoLayoutWidth + ",text.getWidth()" + text.getWidth());

		// Multiplying before dividing keeps integer precision, as in 400*3/4 = 300.
		photoWidth = photoWidth * 3 / 4;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMyHeadphoto.getLayoutParams();
		params.height = photoWidth;
		params.width = photoWidth;
		mMyHeadphoto.setLayoutParams(params);

		RelativeLayout.LayoutParams herParams = (RelativeLayout.LayoutParams) mHerHeadphoto.getLayoutParams();  
		herParams.height = photoWidth;
		herParams.width = photoWidth;
		mHerHeadphoto.setLayoutParams(herParams);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Log.d(TAG, "onSaveInstanceState");
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(TAG, "onRestoreInstanceState");
	}

	private void initView() {
		Log.d(TAG, "initView");
		
		mPhotoLayout = (RelativeLayout) findViewById(R.id.photo_layout);
		
		mMyHeadphoto = (ImageView) findViewById(R.id.me);
		// With a saved avatar URL the image loads at once. Otherwise a placeholder is shown while
		// the URL is fetched from the server.
		if (SettingUtils.getInstance().getMyHeaderUrl() != null) {
			JApplication.mApp.loadImage(SettingUtils.getInstance().getMyHeaderUrl(), true,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							// a copy: the bitmap UIL keeps in its memory cache must not be recycled
							final Bitmap bm = ImageUtils.convert2CircleAndRecycle(loadedImage.copy(loadedImage.getConfig(), false));
							if (bm != null) {
								mMyHeadphoto.setImageBitmap(bm);
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
		} else {
			Bitmap bmp = null;
			// The matched user's placeholder in initMatcher uses the opposite test (== 1). So for
			// gender values 0 and 1, the two sides get different placeholder drawables.
			if (JApi.sharedAPI().getMyGender() == 0) {
				bmp = BitmapFactory.decodeResource(mRes, R.drawable.brilarix_pic_place_holder_sh_nv);
			} else {
				bmp = BitmapFactory.decodeResource(mRes, R.drawable.brilarix_pic_place_holder_sh_nan);
			}

			if (bmp != null) {
				final Bitmap bm = ImageUtils.convert2CircleAndRecycle(bmp);
				if (bm != null) {
					mMyHeadphoto.setImageBitmap(bm);
				}
			}

			// Only a success reply that contains "url" changes the avatar. The fail,
			// request-failed and hit callbacks leave the placeholder in place, and a JSON parse
			// error is only printed.
			JApi.sharedAPI().getUserHeadphoto(this, SettingUtils.getInstance().getMyUserId(),
					new JApi.JApiResponse() {

						@Override
						public void onResponseSuccess(String jsonReply) {
							try {
								JSONObject response = new JSONObject(jsonReply);
								if (response.has("url")) {
									final String url = response.getString("url");
									// Saving first means later visits take the cached-URL branch
									// above, with no server call.
									SettingUtils.getInstance().saveMyHeaderUrl(url);

									JApplication.mApp.loadImage(SettingUtils.getInstance().getMyHeaderUrl(),
											true, new ImageLoadingListener() {

												@Override
												public void onLoadingStarted(String imageUri,
														View view) {

												}

												@Override
												public void onLoadingFailed(String imageUri,
														View view, FailReason failReason) {
												}

												@Override
												public void onLoadingComplete(String imageUri,
														View view, Bitmap loadedImage) {
													final Bitmap bm = ImageUtils
															.convert2CircleAndRecycle(loadedImage.copy(loadedImage.getConfig(), false));
													if (bm != null) {
														mMyHeadphoto.setImageBitmap(bm);
													}
												}

												@Override
												public void onLoadingCancelled(String imageUri,
														View view) {
												}
											});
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

		mHerHeadphoto = (ImageView) findViewById(R.id.her);

		mHerNameTv = (TextView) findViewById(R.id.her_name);
		mChatBtn = findViewById(R.id.chat);
		mGifView = (GifView) findViewById(R.id.gif);

		// Tapping the animation asks the same confirmation as the back key.
		mGifView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}

		});

		mMyHeadphoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyInfoActivity.startMe(MatchActivity.this);
			}
		});

		mHerHeadphoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the other user's profile by the id from the intent, which is -1 if the
				// extra was absent.
				if (matcher != null) {
					UserInfoActivity.startMe(MatchActivity.this, matcher.userId);
				}
			}
		});

		mChatBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chat();
			}
		});

		// A tap anywhere in the photo area opens chat, like the chat button.
		mPhotoLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chat();
			}
		});

		mGifView.setGifImage(R.drawable.brilarix_match);
		mGifView.setLoopAnimation();

	}

	private void initMatcher() {
		if (matcher != null) {
			// Without a URL a bundled placeholder is decoded and made round, so no network load
			// happens.
			if (matcher.url != null) {
				JApplication.mApp.loadImage(matcher.url, true, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						final Bitmap bm = ImageUtils.convert2CircleAndRecycle(loadedImage.copy(loadedImage.getConfig(), false));
						if (bm != null) {
							mHerHeadphoto.setImageBitmap(bm);
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
			} else {
				Bitmap bmp = null;
				if (JApi.sharedAPI().getMyGender() == 1) {
					bmp = BitmapFactory.decodeResource(mRes, R.drawable.brilarix_pic_place_holder_sh_nv);
				} else {
					bmp = BitmapFactory.decodeResource(mRes, R.drawable.brilarix_pic_place_holder_sh_nan);
				}

				if (bmp != null) {
					final Bitmap bm = ImageUtils.convert2CircleAndRecycle(bmp);
					if (bm != null) {
						mHerHeadphoto.setImageBitmap(bm);
					}
				}
			}
			mHerNameTv.setText(matcher.username);
		}
	}

	@Override
	public void onResume() {
		// The vibration pattern restarts from its 800 ms lead-in on every resume, because vibrate
		// starts a new pattern.
		super.onResume();
		Log.d(TAG, "onResume");
		MobclickAgent.onResume(this);
		if (mVibrating) {
			vibrate();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		MobclickAgent.onPause(this);
		if (mVibrating) {
			mVib.cancel();
		}
	}

	// BACK
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true for the back key stops the default handling from finishing the activity,
		// so the dialog decides. Other keys go to the superclass.
		boolean handled;
		Log.d(TAG, "onKeyDown " + keyCode);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * The positive button finishes the screen and the negative button opens chat. Closing the
	 * dialog any other way leaves the match screen open.
	 */
	private void back() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon_small);
		builder.setTitle("提示");
		builder.setMessage("我们一见钟情，千万不要轻易放弃哦！");
		builder.setPositiveButton("忍痛割爱", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MatchActivity.this.finish();
			}
		});
		builder.setNegativeButton("我们约会吧", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				chat();
			}
		});
		builder.create().show(); 
	}

	private void chat() {
		if (matcher != null) {
			// Started for a result so that onActivityResult can close this screen when the chat
			// returns OK.
			ChatActivity.startMeForResult(this, matcher.userId, matcher.username, matcher.url, REQUEST_CODE_CHAT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + "," + resultCode);
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_CODE_CHAT:
			// Any result code other than OK keeps the match screen, so the user comes back to it
			// from chat.
			if (resultCode == this.RESULT_OK) {
				finish();	
			}
			break;

		}

	}

	/**
	 * An inner class holding the other user's id, name and avatar URL as package-private fields,
	 * copied from the intent extras.
	 */
	public class Matcher {
		long userId;
		String username;
		String url;

	}


}
