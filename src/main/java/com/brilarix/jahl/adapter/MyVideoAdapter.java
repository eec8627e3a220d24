/*
 * Shows a list of video posts, one row per Videos item: the poster's name, a head photo or
 * placeholder, the post time, age, province, an optional video thumbnail and a like button.
 * setData refills the row list and notifies the list view. getView binds each row through a cached
 * ViewHolder and calls getVideoURL to fill the thumbnail. It also sets the click handlers: the
 * head photo opens the user's own profile or the poster's, the thumbnail plays the URL stored in
 * its tag, and the like button sends zanVideo and marks the item liked when the call succeeds.
 */
package com.brilarix.jahl.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.msg.Videos;
import com.brilarix.jahl.ui.MyInfoActivity;
import com.brilarix.jahl.ui.UserInfoActivity;
import com.brilarix.jahl.utils.DateUtils;
import com.brilarix.jahl.utils.SettingUtils;
import com.brilarix.jahl.utils.Utils;
import com.wole56.sdk.Video;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyVideoAdapter extends BaseAdapter {
	private static final String TAG=MyVideoAdapter.class.getSimpleName();
	/**
	 * Rows shown by the adapter. It starts empty, and setData refills this same list rather than
	 * replacing it.
	 */
	private ArrayList<Videos> mState = new ArrayList<Videos>();
	private Context mContext;
	/**
	 * Item of the row being bound. Each getView call overwrites it, so the click handlers use the
	 * final local copy instead of reading this field.
	 */
	private Videos state;
	public MyVideoAdapter(Context context) {
		mContext=context;
	}

	@Override
	public int getCount() {
		// The count follows the list filled by setData, so it is 0 before the first setData.
		return mState == null ? 0 : mState.size();
	}

	@Override
	public Object getItem(int position) {

		// A position outside 0 to getCount()-1 throws IndexOutOfBoundsException from the list.
		return mState.get(position);
	}

	@Override
	public long getItemId(int position) {
        // The position is used as the id, so an id points to a different item after setData
        // reorders or changes the rows.
        return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child views are inflated and looked up only for a new row; a recycled row reuses the
		// holder kept in its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.brilarix_follows_states, null);

			holder = new ViewHolder();
			
			holder.headPhotoIv=(ImageView)convertView.findViewById(R.id.head_photo);
			
			holder.timeTv=(TextView)convertView.findViewById(R.id.time);
			holder.nameTv=(TextView)convertView.findViewById(R.id.name);
			holder.ageTv=(TextView)convertView.findViewById(R.id.age);
			holder.areaTv=(TextView)convertView.findViewById(R.id.area);
			holder.content=(TextView)convertView.findViewById(R.id.content);
			holder.zan_Tv=(TextView)convertView.findViewById(R.id.likes);
			
			holder.video_Thumb_Layout=(RelativeLayout)convertView.findViewById(R.id.video_Thumb_layout);
			holder.video_Thumb_Img=(ImageView)convertView.findViewById(R.id.video_Thumbnail_img);

			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();
		}
		state = mState.get(position);
		// 本行对应的数据，供点击回调使用
		final Videos item = state;
		holder.nameTv.setText(state.getUsername());
		//显示头像
		if (state.getHeadPhotoUrl() != null && !Constants.HEADPHOTO_CHECKING.equals(state.getHeadPhotoUrl())) {
			JApplication.mApp.displayImage(state.getHeadPhotoUrl(), holder.headPhotoIv);
		} else if (state.getUserId() == SettingUtils.getInstance().getMyUserId()) {
			// 这是我发的
			if (SettingUtils.getInstance().getHeadPhotoPass() == 2) {
				if (SettingUtils.getInstance().getMyGender() == 0)
					holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
				else
					holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
			} else {
				holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder);
			}
		} else {
			// For another user's post, the logged-in user's gender picks the placeholder: 1 gives
			// brilarix_pic_place_holder_sh_nv, anything else gives
			// brilarix_pic_place_holder_sh_nan.
			if (SettingUtils.getInstance().getMyGender() == 1)
				holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
			else
				holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
		}
		holder.headPhotoIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The item's user id is compared with the logged-in id when clicked, which decides
				// the own-profile screen or the other user's.
				if (item.getUserId() == SettingUtils.getInstance().getMyUserId()) {
					MyInfoActivity.startMe(mContext);
				} else {
					UserInfoActivity.startMe(mContext, item.getUserId());
				}
			}
		});

		
		//发表时间
		holder.timeTv.setText(DateUtils.formatDateTime(DateUtils
				.readableTimeToMills(state.getTime())));
		//显示用户年龄
		holder.ageTv.setText(state.getAge()+"岁");
		int prov = state.getProvince();
		// Ids 1000 to 1999 show the logged-in user's current province instead of the post's own.
		// For example, id 1500 uses getCurrProvince(), while id 2000 uses getProvince(). The
		// result indexes Constants.provinces directly.
		if (state.getUserId() > 999 && state.getUserId() <= 1999) {
			prov = SettingUtils.getInstance().getCurrProvince();
		}
		//显示用户地区
		holder.areaTv.setText(Constants.provinces[prov]);
		if(state.getVideoId() != null){
			// The thumbnail is bound inside this call, before the rest of the row is filled.
			getVideoURL(state.getVideoId(),holder,position);
		}else{
			// no video: hidden, so a recycled view keeps no earlier row's video
			holder.video_Thumb_Layout.setVisibility(View.GONE);
		}
		// The background is set on every bind, so a recycled row shows this item's liked state
		// rather than an earlier one.
		if(state.isZan()){
			holder.zan_Tv.setBackgroundResource(R.drawable.brilarix_follow_state_like);

		}else{
			holder.zan_Tv.setBackgroundResource(R.drawable.brilarix_follow_state_like_not);

		}
		
		// A final copy of the holder, so the asynchronous response below can reach this row's
		// views; the tag names the row's current item, which that response checks.
		final ViewHolder zanHolder=holder;
		holder.zan_Tv.setTag(item);
		holder.zan_Tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An item already liked only gets a toast. A head-photo status below 2 prompts for
				// a photo and sends nothing.
				if(!item.isZan()){
					if(SettingUtils.getInstance().getHeadPhotoPass()<2){
						Utils.promptHeadphoto(mContext);
					}else{
						JApi.sharedAPI().zanVideo(mContext, item.getFrom(), item.getSourceContentId(), new JApi.JApiResponse() {
							
							@Override
							public void onResponseSuccess(String jsonReply) {
								// The item is updated before the row check, so its liked flag and
								// count stay correct even when the row now shows another item.
								item.setZan(true);
								item.setZanNumber(item.getZanNumber()+1);
								// A recycled view that now shows another row keeps that row's state.
								if(zanHolder.zan_Tv.getTag()!=item){
									return;
								}
								// On success the row shows the liked icon as a left compound
								// drawable, sized to its minimum width and height, with the new
								// count as its text.
								Drawable zanBtn_drawable=mContext.getResources().getDrawable(R.drawable.brilarix_follow_state_like);
								zanBtn_drawable.setBounds(0, 0, zanBtn_drawable.getMinimumWidth(), zanBtn_drawable.getMinimumHeight());
								zanHolder.zan_Tv.setCompoundDrawables(zanBtn_drawable, null, null, null);
								zanHolder.zan_Tv.setText(item.getZanNumber()+"");
							}

							@Override
							public void onResponseFail(String jsonReply, int ret,
									String errorMessage) {
								
							}

							@Override
							public void onRequestFailed(String jsonReply) {
								
							}

							@Override
							public void onHit(String jsonReply) {
								
							}
						});
					}
					
				}else{
					Toast.makeText(mContext, "您已经赞过", Toast.LENGTH_SHORT).show();
				}
			}
		});
		return convertView;
	}

	/**
	 * Holds the child views found once per inflated row; it is stored as that row view's tag.
	 */
	class ViewHolder {
		ImageView headPhotoIv;
		TextView timeTv;
		TextView nameTv;
		TextView ageTv;
		TextView areaTv;
		TextView content;
		TextView zan_Tv;
		ImageView genderIv;
		
		
		RelativeLayout video_Thumb_Layout;
		ImageView video_Thumb_Img;
	}
	
	/**
	 * Fills the thumbnail from the video address reply. An "err" key gives the icon and a disabled
	 * image. Otherwise info.bimg becomes the thumbnail and the url of the second rfiles entry is
	 * played. Fewer than two entries throws a JSONException, which is logged and hides the layout.
	 * The layout is shown for any other non-null reply, including an error.
	 */
	private void getVideoURL(String videoID,ViewHolder holder,int position){
		JSONObject videoAdressObject = Video.getVideoAddress(mContext, videoID);
		// A null reply changes nothing, so the thumbnail layout keeps the visibility the recycled
		// row already had.
		if(videoAdressObject != null){
			if(videoAdressObject.has("err")){
				//获取失败
				holder.video_Thumb_Img.setImageResource(R.drawable.icon);
				holder.video_Thumb_Img.setEnabled(false);
			}else{
				//获取成功
				try {
					JSONObject info = videoAdressObject.getJSONObject("info");
					String bimg = info.getString("bimg");
					JSONObject rfile = info.getJSONArray("rfiles").getJSONObject(1);
					final ImageView videoThumbImg = holder.video_Thumb_Img;
					holder.video_Thumb_Img.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The URL is read from the tag when clicked, so the latest binding of
							// this view decides what plays.
							String videoUrl = (String)videoThumbImg.getTag();
							Video.play(mContext.getApplicationContext(), videoUrl);
						}
					});
					holder.video_Thumb_Img.setTag(rfile.getString("url"));
					JApplication.mApp.displayImage(bimg, holder.video_Thumb_Img);
				} catch (JSONException e) {
					e.printStackTrace();
					holder.video_Thumb_Layout.setVisibility(View.GONE);
					return;
				}
			}
			holder.video_Thumb_Layout.setVisibility(View.VISIBLE);
		}
	}
	

	/**
	 * Synchronized on the adapter. A null list is ignored and the current rows stay. Otherwise the
	 * elements are copied into mState, so later changes to the caller's list do not show until
	 * setData is called again.
	 */
	public synchronized void setData(ArrayList<Videos> states) {

		if (states != null) {

			mState.clear();
			mState.addAll(states);
			notifyDataSetChanged();
		}
	}


}
