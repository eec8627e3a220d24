/*
 * Binds a list of user status posts to list rows, each showing publish time, text, an optional
 * voice clip, pictures or a single GIF, a video thumbnail, a like button and, on the owner's own
 * list, a delete button. setData supplies the list. getView reuses rows through a ViewHolder kept
 * as the row's tag and resets every part for the current item. Clicks start JApi network calls
 * whose replies update the item and repaint the row. While setScrolling(true) is in effect,
 * picture and thumbnail loading is skipped, and rows are rebound once scrolling stops. One
 * VoicePlayer is shared by every row.
 */
package com.brilarix.jahl.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.msg.ExUserState;
import com.brilarix.jahl.ui.GifActivity;
import com.brilarix.jahl.ui.ShowOtherPicturesActivity;
import com.brilarix.jahl.ui.UserListActivity;
import com.brilarix.jahl.ui.VoicePlayer;
import com.brilarix.jahl.utils.DateUtils;
import com.brilarix.jahl.utils.SettingUtils;
import com.brilarix.jahl.utils.Utils;
import com.wole56.sdk.Video;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户状态适配器
 * 
 */
public class UserStatesAdapter extends BaseAdapter {

	private static final String TAG = UserStatesAdapter.class.getSimpleName();

	/**
	 * Starts empty and is replaced by the caller's own list in setData; getView and the delete
	 * flow index into it by row position.
	 */
	private ArrayList<ExUserState> mState = new ArrayList<ExUserState>();
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Shared by all rows; each play installs a new completion listener, so only the row started
	 * last has its button and SeekBar reset when a clip ends.
	 */
	private VoicePlayer mPlayer;
	/**
	 * True for the owner's own posts: rows show the delete icon, and the like button opens the
	 * list of likers instead of sending a like.
	 */
	private boolean self;
	/**
	 * Set through setScrolling; while true, getView hides pictures and GIFs and skips loading
	 * video thumbnails.
	 */
	private boolean mScrolling = false;

	public UserStatesAdapter(Context context, boolean self) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPlayer = new VoicePlayer(mContext);
		this.self = self;
	}

	/**
	 * Stops whichever clip the shared player is playing, whichever row started it.
	 */
	public void stopVoice() {
		mPlayer.stop();
	}

	/**
	 * Removes by equality from the list given to setData, and refreshes the list.
	 */
	private void removeState(ExUserState state) {
		mState.remove(state);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mState == null ? 0 : mState.size();
	}

	@Override
	public Object getItem(int position) {
		return mState.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an id changes when an earlier item is removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// A row is inflated and its views looked up once; later binds of a recycled row reuse the
		// holder stored as its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.brilarix_user_state_item,
					null);
			holder = new ViewHolder();
			holder.galleryLayout = (RelativeLayout) convertView
					.findViewById(R.id.gallery_layout);
			holder.timeTv = (TextView) convertView.findViewById(R.id.time_tv);
			holder.voicePlayerLayout = (View) convertView
					.findViewById(R.id.voice_player_layout);
			holder.player = (ImageView) convertView
					.findViewById(R.id.voice_player);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.voiceLenLayout = (LinearLayout) convertView
					.findViewById(R.id.voice_len_layout);
			holder.voiceLen = (TextView) convertView.findViewById(R.id.voice_len);
			holder.seekBar = (SeekBar) convertView
					.findViewById(R.id.seekBar);
			holder.voicePlayerLayout = (View) convertView
					.findViewById(R.id.voice_player_layout);
			holder.likesTv = (TextView) convertView
					.findViewById(R.id.zan_number);
			holder.gif_Layout = (LinearLayout) convertView
					.findViewById(R.id.gif_layout);
			holder.video_Thumb_Layout = (RelativeLayout) convertView
					.findViewById(R.id.video_Thumb_layout);
			holder.video_Thumb_Img = (ImageView) convertView
					.findViewById(R.id.video_Thumbnail_img);
			holder.video_PlayBtn = (ImageView) convertView
					.findViewById(R.id.play_btn);
			holder.thumbIv = (ImageView) convertView.findViewById(R.id.thumb_iv);
			holder.zanBg = (RelativeLayout) convertView
					.findViewById(R.id.zan_bg_layout);
			holder.contentIv = (ImageView) convertView
					.findViewById(R.id.content_img);
			holder.deleteIv = (ImageView) convertView
					.findViewById(R.id.delete_iv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Visibility is set on every bind because a recycled row may come from either setting.
		if (self) {
			holder.deleteIv.setVisibility(View.VISIBLE);
		} else {
			holder.deleteIv.setVisibility(View.GONE);
		}

		final ExUserState state = mState.get(position);

		// A video takes precedence; any non-null picture array, even an empty one, selects the
		// image icon, and only a null array selects the text icon.
		if (state.getVideoId() != null) {
			holder.contentIv
					.setImageResource(R.drawable.brilarix_follow_content_video);
		} else if (state.getPicUrls() == null) {
			holder.contentIv
					.setImageResource(R.drawable.brilarix_follow_content_text);
		} else {
			holder.contentIv
					.setImageResource(R.drawable.brilarix_follow_content_image);
		}
		// The publish time arrives as a readable string, is parsed to milliseconds, then formatted
		// again for display.
		holder.timeTv.setText(DateUtils.formatDateTime3(DateUtils
				.readableTimeToMills(state.getPublishTime())));
		if (state.getContent() != null && !"".equals(state.getContent())) {
			holder.content.setVisibility(View.VISIBLE);
			holder.content.setText(state.getContent());
		} else {
			holder.content.setVisibility(View.GONE);
		}

		// 初始化播放按钮
		holder.player.setBackgroundResource(R.drawable.brilarix_main_play_up);
		// The button image was reset just above so a recycled row never shows pause for a clip it
		// is not playing; the length is cast to int, so for example 3.7 displays as "3".
		if (state.getVoiceUrl() != null) {
			holder.voicePlayerLayout.setVisibility(View.VISIBLE);
			holder.voiceLenLayout.setVisibility(View.VISIBLE);
			holder.voiceLen.setText(((int) state.getVoiceLen()) + "");
		} else {
			holder.voicePlayerLayout.setVisibility(View.GONE);
			holder.voiceLenLayout.setVisibility(View.GONE);
		}

		// Final copy for the listeners; by the time a callback runs, this holder may already be
		// bound to another item.
		final ViewHolder holderRef = holder;
		holder.player.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Acts as a toggle keyed by URL: a second click on the clip now playing stops it,
				// while a click on any other clip calls play for that clip.
				if (mPlayer.isPlaying(state.getVoiceUrl())) {
					mPlayer.stop();
					holderRef.player
							.setBackgroundResource(R.drawable.brilarix_main_play_up);
				} else {
					mPlayer.play(state.getVoiceUrl(), holderRef.seekBar);

					// 开启播放
					holderRef.player
							.setBackgroundResource(R.drawable.brilarix_main_pause_up);

					// Installed after play, replacing the listener of any row that started a clip
					// earlier.
					mPlayer.setCompletionListener(new VoicePlayer.VoicePlayerCompletionListener() {

						@Override
						public void onComplete() {
							holderRef.player
									.setBackgroundResource(R.drawable.brilarix_main_play_up);
							// 复位SeekBar
							holderRef.seekBar.setProgress(0);
						}

					});
				}

			}
		});

		final String[] picUrls = state.getPicUrls();
		
		// Exactly one URL ending in ".gif" uses the GIF view; otherwise all URLs, GIFs included,
		// go to the gallery. While scrolling, both areas are hidden and refilled on the rebind
		// that setScrolling(false) triggers.
		if (picUrls != null && picUrls.length > 0 && !mScrolling) {
			// The check ignores case, so "a.GIF" qualifies.
			if (picUrls.length == 1
					&& picUrls[0].toLowerCase().endsWith(".gif")) {
				holder.galleryLayout.setVisibility(View.GONE);
				holder.gif_Layout.setVisibility(View.VISIBLE);
				// Cleared before adding so a recycled row never holds two GIF views or an earlier
				// item's image.
				holder.gif_Layout.removeAllViews();
				View gifView = LayoutInflater.from(mContext).inflate(
						R.layout.brilarix_gif, null);
				holder.gifImg = (ImageView) gifView.findViewById(R.id.gif);
				holder.gif_Layout.addView(gifView);
				
				holder.gifImg.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, GifActivity.class);
						intent.putExtra("url", picUrls[0]);
						mContext.startActivity(intent);
					}
				});
								
				JApplication.mApp.displayImage(picUrls[0], holder.gifImg);
			} else {	
				holder.galleryLayout.setVisibility(View.VISIBLE);
				// Copied into an ArrayList because initGallery and the picture viewer intent take
				// an ArrayList.
				ArrayList<String> photos = new ArrayList<String>();
				for (String pic : picUrls) {
					photos.add(pic);
				}
				initGallery(convertView, photos);
				holder.gif_Layout.setVisibility(View.GONE);
				holder.gif_Layout.removeAllViews();
			}
		} else {
			holder.galleryLayout.setVisibility(View.GONE);
			holder.gif_Layout.setVisibility(View.GONE);
			holder.gif_Layout.removeAllViews();
		}

		// Both branches set white text; only the icon and background differ between liked and not
		// liked.
		if (state.isLiked()) {
			holder.thumbIv.setImageResource(R.drawable.brilarix_video_zan_true);
			holder.zanBg.setBackgroundResource(R.drawable.brilarix_video_zan_layout_true);
			holder.likesTv.setTextColor(Color.parseColor("#ffffff"));
		} else {
			holder.thumbIv.setImageResource(R.drawable.brilarix_video_zan_false);
			holder.zanBg.setBackgroundResource(R.drawable.brilarix_video_zan_layout_false);
			holder.likesTv.setTextColor(Color.parseColor("#ffffff"));
		}
		holder.likesTv.setText(state.getLikesNumber() + "");
		// The row's current item: a like reply paints the row only while it still shows that item.
		holder.zanBg.setTag(state);

		holder.zanBg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// On the owner's list, the button shows who liked the post instead of liking it.
				if (self) {
					UserListActivity.startZanState(mContext, state.getId());
					return;
				}
				if (!state.isLiked()) {
					// 头像状态不满足要求时提示设置头像
					if (SettingUtils.getInstance().getHeadPhotoPass() < 2) {
						Utils.promptHeadphoto(mContext);
						return;
					}
					// Disabled until a reply arrives so repeated taps cannot send several like
					// requests.
					holderRef.zanBg.setEnabled(false);
					JApi.sharedAPI().zan(mContext, state.getId(),
							new JApi.JApiResponse() {
						
						@Override
						public void onResponseSuccess(String jsonReply) {
							// The item itself is updated even if the row has moved on, so the next
							// bind of this item shows it as liked with the new count.
							state.setLiked(true);
							state.setLikesNumber(state.getLikesNumber() + 1);
							if (holderRef.zanBg.getTag() == state) {
								holderRef.thumbIv
										.setImageResource(R.drawable.brilarix_video_zan_true);
								holderRef.likesTv.setText(state.getLikesNumber()
										+ "");
								holderRef.likesTv.setTextColor(Color.rgb(231, 82,
										128));
								holderRef.zanBg
										.setBackgroundResource(R.drawable.brilarix_video_zan_layout_true);
							}
							// Re-enabled on success and on every failure path; onHit leaves it
							// disabled.
							holderRef.zanBg.setEnabled(true);
						}

						@Override
						public void onResponseFail(String jsonReply, int ret,
								String errorMessage) {
							holderRef.zanBg.setEnabled(true);
						}

						@Override
						public void onRequestFailed(String jsonReply) {
							holderRef.zanBg.setEnabled(true);
						}

						@Override
						public void onHit(String jsonReply) {
						}
					});
				} else {
					// An item already liked is never sent again; the user is told instead.
					Toast.makeText(mContext, "您已经赞过", Toast.LENGTH_SHORT).show();
				}
			}

		});

		// 删除动作
		holder.deleteIv.setTag(position);
		// The position is read from the tag at click time, and the dialog fetches the item again
		// when confirmed, so it uses mState as it is then.
		holder.deleteIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final int position = (Integer) v.getTag();
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext);
					builder.setIcon(R.drawable.icon_small);
					builder.setTitle("提示");
					builder.setMessage("确定要删除该动态吗");
					builder.setNegativeButton("点错了", null);
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									final ExUserState state = mState
											.get(position);
									JApi.sharedAPI().removeUserState(mContext,
											state.getId(), new JApi.JApiResponse() {
										
										@Override
										public void onResponseSuccess(
												String jsonReply) {
											Toast.makeText(mContext, "删除成功",
													Toast.LENGTH_SHORT).show();
											// Removal goes through ArrayList.remove(Object) on the
											// state fetched at confirmation, not by position, and
											// the list refreshes afterwards.
											removeState(state);
										}

										
										@Override
										public void onResponseFail(
												String jsonReply, int ret,
												String errorMessage) {
											// On failure the item stays in the list; only a toast
											// is shown.
											Toast.makeText(mContext, "删除失败",
													Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onRequestFailed(
												String jsonReply) {
											Toast.makeText(mContext, "删除失败",
													Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onHit(String jsonReply) {
										}
									});
								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();
			}
		});

		// Runs on every bind of a video item, so the address lookup is repeated each time the row
		// appears.
		if (state.getVideoId() != null) {
			getVideoURL(state.getVideoId(), holder, position);
		} else {
			holder.video_Thumb_Layout.setVisibility(View.GONE);
		}

		// The thumbnail is sized on every bind, even when hidden: width is 75% of the display and
		// height is width times 0.5625, so a 1080 px display gives 810 by 455.
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.video_Thumb_Img
				.getLayoutParams();
		param.width = (int) (Utils.getDisplayWidth() * 0.75);
		param.height = (int) (param.width * 0.75 * 0.75);
		holder.video_Thumb_Img.setLayoutParams(param);
		// Requests a fresh layout so the changed size takes effect on a recycled row.
		convertView.forceLayout();

		return convertView;
	}

	/**
	 * Resolves a video id with Video.getVideoAddress and sets up the row's thumbnail: a null
	 * result hides the area, an "err" key shows a placeholder with no play button, and otherwise
	 * the thumbnail comes from info.bimg and the play URL from rfiles[1].url.
	 */
	private void getVideoURL(String videoID, ViewHolder holder, int position) {
		JSONObject result = Video.getVideoAddress(mContext, videoID);
		if (result == null) {
			holder.video_Thumb_Layout.setVisibility(View.GONE);
		} else {
			if (result.has("err")) {
				holder.video_Thumb_Img
						.setImageResource(R.drawable.brilarix_video_checking_bg);
				holder.video_PlayBtn.setVisibility(View.INVISIBLE);
				// Disabled so a click listener left from an earlier bind of this row cannot play a
				// video.
				holder.video_Thumb_Img.setEnabled(false);
			} else {
				holder.video_PlayBtn.setVisibility(View.VISIBLE);
				holder.video_Thumb_Img.setEnabled(true);
				try {
					JSONObject info = result.getJSONObject("info");
					String thumbImgUrl = info.getString("bimg");

					JSONArray rfiles = info.getJSONArray("rfiles");
					// Plays the second entry of "rfiles". If there are fewer than two entries, the
					// JSONException is caught and the video area is hidden, as for a null result, so
					// a recycled row keeps no earlier thumbnail or click target.
					JSONObject rfile = rfiles.getJSONObject(1);
					final ImageView videoThumbImg = holder.video_Thumb_Img;
					holder.video_Thumb_Img.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The URL is read from the tag at click time, so it always matches the
							// item this row shows when clicked.
							final String uri = (String) videoThumbImg.getTag();
							if (uri != null) {
								Video.play(
										mContext.getApplicationContext(), uri);
							}
						}
					});
					holder.video_Thumb_Img.setTag(rfile.getString("url"));
					// While scrolling, the thumbnail image is not loaded; setScrolling(false)
					// rebinds the row and loads it then.
					if (!mScrolling) {						
						JApplication.mApp.displayImage(thumbImgUrl,
								holder.video_Thumb_Img);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					holder.video_Thumb_Layout.setVisibility(View.GONE);
					return;
				}
			}
			// Reached both for the "err" placeholder and for a video whose info was read
			// successfully.
			holder.video_Thumb_Layout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 更新数据
	 * 
	 * @param states
	 */
	public synchronized void setData(ArrayList<ExUserState> states) {
		// A null list is ignored and keeps the current data. A non-null list becomes the adapter's
		// list, so removeState also takes a deleted state out of the caller's list.
		if (states != null) {
			mState = states;
			notifyDataSetChanged();
		}
	}

	/**
	 * One per inflated row, stored as its tag, so getView looks each view up only once.
	 */
	class ViewHolder {
		RelativeLayout galleryLayout;
		TextView timeTv;
		View voicePlayerLayout;
		ImageView player;
		LinearLayout voiceLenLayout;
		TextView voiceLen;
		SeekBar seekBar;
		TextView content;
		View pictures;
		TextView likesTv;
		RelativeLayout video_Thumb_Layout;
		ImageView video_PlayBtn;
		ImageView video_Thumb_Img;
		LinearLayout gif_Layout;
		ImageView gifImg;
		ImageView thumbIv;
		RelativeLayout zanBg;
		ImageView deleteIv;
		ImageView contentIv;
	}

	/**
	 * 多个图片
	 * 
	 * @param photos
	 */
	private void initGallery(View parent, final ArrayList<String> photos) {

		// Rebuilds the row's gallery on every bind: old views are removed and a fresh GridView,
		// holding one column per photo, goes inside a LinearLayout sized to fit all photos in a
		// single row.
		LinearLayout photo_linearLayout = (LinearLayout) parent
				.findViewById(R.id.photo_linearLayout);
		TextView photo_tag_textview = (TextView) parent
				.findViewById(R.id.photo_tag);
		LinearLayout photo_tag_layout = (LinearLayout) parent
				.findViewById(R.id.photo_tag_layout);
		{
			// getView passes only non-empty lists; the count badge is shown from two photos up and
			// kept in place as INVISIBLE for one.
			if (photos == null || photos.size() == 0) {
				photo_linearLayout.setVisibility(View.GONE);
			} else {
				if (photos.size() >= 2) {
					photo_tag_textview.setText(photos.size() + "");
					photo_tag_layout.setVisibility(View.VISIBLE);
				} else {
					photo_tag_layout.setVisibility(View.INVISIBLE);
				}
				photo_linearLayout.setVisibility(View.VISIBLE);
			}
		}
		photo_linearLayout.removeAllViews();
		final GridView gridView = new GridView(mContext);
		final LinearLayout galleryLL_sub = new LinearLayout(mContext);
		int photoWidth = Utils.dipToPixels(mContext, 170);
		// Width is 170 dp per photo plus 10 px per gap; for three photos at 2 px per dp, that is 3
		// × 340 + 2 × 10 = 1040 px.
		ViewGroup.LayoutParams galleryLL_subParams = new ViewGroup.LayoutParams(
				photoWidth * photos.size() + (photos.size() - 1) * 10,
				ViewGroup.LayoutParams.MATCH_PARENT);
		ViewGroup.LayoutParams gridViewParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		galleryLL_sub.setGravity(Gravity.CENTER_VERTICAL);
		galleryLL_sub.setLayoutParams(galleryLL_subParams);
		gridView.setLayoutParams(gridViewParams);
		gridView.setSelector(R.drawable.list_grid_selector_xml);
		photo_linearLayout.addView(galleryLL_sub);
		galleryLL_sub.addView(gridView);
		// One column per photo keeps all pictures in a single horizontal row.
		gridView.setNumColumns(photos.size());
		gridView.setHorizontalSpacing(10);
		UserPhotoAdapter adapter = new UserPhotoAdapter(mContext, photos,
				R.layout.brilarix_user_photo_item_100x100);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(mContext,
						ShowOtherPicturesActivity.class);
				// The viewer gets the whole list and the tapped index, so it opens at that photo.
				intent.putStringArrayListExtra("pictures", photos);
				intent.putExtra("selection", position);
				intent.putExtra("isMy", false);
				mContext.startActivity(intent);
			}
		});
	}

	/**
	 * Turning scrolling off refreshes the list so the visible rows are bound again and load the
	 * images skipped during scrolling.
	 */
	public void setScrolling(boolean scrolling) {
		mScrolling = scrolling;
		if (!mScrolling) {
			notifyDataSetChanged();
		}
	}

}
