/*
 * Binds hot-member search results to reusable list rows and lets the user follow, unfollow or
 * greet a member from a row. update replaces the contents of the adapter's list and refreshes.
 * getView inflates or reuses a row, caches its subviews in a ViewHolder, fills the profile fields,
 * and attaches one extra block picked by the result's additional-info type through showLabels,
 * showUserState, showPics or showSignature. The mScrolling flag, set through setScrolling, holds
 * back remote image loads while the list scrolls. Follow and greet taps change the icon before the
 * request is sent and restore it when the request fails.
 */
package com.brilarix.jahl.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApi.JApiResponse;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.Tag;
import com.brilarix.jahl.msg.HotMemberSearchResult;
import com.brilarix.jahl.msg.HttpCode;
import com.brilarix.jahl.utils.SettingUtils;
import com.brilarix.jahl.utils.Utils;
import com.wole56.sdk.Video;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HotMemberListAdapter extends BaseListAdapter<HotMemberSearchResult> {

	/**
	 * Caches one row's view lookups. The four extra block views are inflated once per row and stay
	 * detached until getView adds the selected one to container.
	 */
	private class ViewHolder {
		ImageView headPhotoIv;
		TextView nameTv;
		TextView ageTv;
		TextView hightTv;
		TextView eduTv;
		TextView moneyTv;
		TextView locationTv;
		ImageView vipIv;
		ImageView mobileIv;
		ImageView personalIdIv;
		ImageView weiboIv;
		ImageView fllow;
		ImageView hi;
		public RelativeLayout container;
		View labelsView;
		View userStatesView;
		View picsView;
		View signatureView;
	}

	private Activity mContext;
	/**
	 * While true, getView, initGallery and initVideo skip every displayImage call, so no remote
	 * images load until setScrolling(false) rebinds the visible rows.
	 */
	private boolean mScrolling = false;

	/**
	 * Seeds an empty list so that getData is non-null when update first clears and refills it.
	 */
	public HotMemberListAdapter(Activity context) {
		super.setData(new ArrayList<HotMemberSearchResult>());
		this.mContext = context;
	}

	@Override
	public int getCount() {
		// Reports zero rows instead of delegating when the base adapter holds no list.
		return super.getData() == null ? 0 : super.getCount();
	}

	/**
	 * A null argument is ignored and the current rows stay. Otherwise the adapter's own list is
	 * cleared and refilled from data. Results with user ids from 1000 to 1999 inclusive get their
	 * province and city overwritten with the values in SettingUtils. For example, id 1500 takes
	 * the current setting values, while ids 999 and 2000 keep their own.
	 */
	public void update(ArrayList<HotMemberSearchResult> data) {
		if (data != null) {
			ArrayList<HotMemberSearchResult> dataSources = super.getData();
			dataSources.clear();
			for (HotMemberSearchResult usr : data) {
				// 各省运营总经理
				if(usr.getUserId()>999 && usr.getUserId() <=1999)
				{
					usr.setCurrProvince(SettingUtils.getInstance().getCurrProvince());
					usr.setCurrCity(SettingUtils.getInstance().getCurrCity());
				}
				dataSources.add(usr);
			}
			// Hands back the list instance that was just refilled, so the base adapter and this
			// method keep sharing one list.
			super.setData(dataSources);
			this.notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Declared final because the click listeners and request callbacks below capture it.
		final ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.brilarix_search_main_page_user_list_item_layout,
					null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.headPhotoIv = (ImageView) convertView
					.findViewById(R.id.picture_iv);
			holder.headPhotoIv.setScaleType(ScaleType.CENTER_CROP);
			holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
			holder.ageTv = (TextView) convertView.findViewById(R.id.age_tv);
			holder.hightTv = (TextView) convertView.findViewById(R.id.hight_tv);
			holder.eduTv = (TextView) convertView.findViewById(R.id.edu_tv);
			holder.moneyTv = (TextView) convertView.findViewById(R.id.money_tv);
			holder.vipIv = (ImageView) convertView.findViewById(R.id.vip_flag);
			holder.mobileIv = (ImageView) convertView
					.findViewById(R.id.mobile_flag);
			holder.personalIdIv = (ImageView) convertView
					.findViewById(R.id.personalId_flag);
			holder.weiboIv = (ImageView) convertView
					.findViewById(R.id.weibo_flag);
			holder.container = (RelativeLayout) convertView
					.findViewById(R.id.user_additional_info_container);
			holder.fllow = (ImageView) convertView.findViewById(R.id.fllow);
			holder.hi = (ImageView) convertView.findViewById(R.id.hi);
			holder.locationTv = (TextView) convertView
					.findViewById(R.id.location_tv);
			// The extra blocks are inflated with no parent so that getView can add and remove them
			// from container on each bind.
			holder.labelsView = LayoutInflater.from(mContext).inflate(
					R.layout.brilarix_hotmember_additional_info_container, null);
			holder.userStatesView = LayoutInflater.from(mContext).inflate(
					R.layout.brilarix_hotmember_user_states_container, null);
			holder.picsView = LayoutInflater.from(mContext).inflate(
					R.layout.brilarix_hotmember_pics_container, null);
			holder.signatureView = LayoutInflater.from(mContext).inflate(
					R.layout.brilarix_hotmember_signature_container, null);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final HotMemberSearchResult userReply = (HotMemberSearchResult) super.getItem(position);
		if (userReply != null) {
			// 清除已添加的，免得View重用多行添加
			holder.container.removeAllViews();
			// All four blocks are hidden before one is chosen. An additional-info type outside 1
			// to 5 therefore leaves container empty.
			holder.labelsView.setVisibility(View.GONE); // 系统标签
			holder.userStatesView.setVisibility(View.GONE); // 个人动态、动态
			holder.picsView.setVisibility(View.GONE); // 个人相册
			holder.signatureView.setVisibility(View.GONE); // 个人签名
			// Types 2 and 3 share the user-states block, and showUserState receives the type so it
			// can pick the heading.
			switch (userReply.getAdditionalInfoType()) { // 1-系统标签 2-最新“秀”
															// 3-动态 4-个人相册
															// 5-个人签名
			case 1:
				holder.labelsView.setVisibility(View.VISIBLE);
				holder.container.addView(holder.labelsView);
				showLabels(holder.labelsView, userReply.getSystemLabelBit());
				break;
			case 2:
			case 3:
				holder.userStatesView.setVisibility(View.VISIBLE);
				holder.container.addView(holder.userStatesView);
				showUserState(holder.userStatesView, userReply,
						userReply.getAdditionalInfoType());
				break;
			case 4:
				holder.picsView.setVisibility(View.VISIBLE);
				holder.container.addView(holder.picsView);
				showPics(holder.picsView, userReply);
				break;
			case 5:
				holder.signatureView.setVisibility(View.VISIBLE);
				holder.container.addView(holder.signatureView);
				showSignature(holder.signatureView, userReply);
				break;
			}

			// 基本信息
			holder.nameTv.setText(userReply.getUsername());
			// prov indexes Constants.provinces directly. Ids from 1000 to 1999 use the current
			// province from settings, matching the override in update.
			int prov = userReply.getCurrProvince();
			// 各省运营总经理
			if(userReply.getUserId()>999 && userReply.getUserId() <=1999)
				prov = SettingUtils.getInstance().getCurrProvince();
			String location = Constants.provinces[prov];
			holder.locationTv.setText(location);
			// A height of zero or less hides the view. A height of 170 shows "170cm".
			if (userReply.getHeight() > 0) {
				holder.hightTv.setVisibility(View.VISIBLE);
				holder.hightTv.setText(userReply.getHeight() + "cm");
			} else
				holder.hightTv.setVisibility(View.GONE);
			// A degree of 0 hides the view. Any other value is used directly as an index into
			// Constants.degrees0. Income below follows the same rule with Constants.incomeRanges.
			if (userReply.getDegree() == 0)
				holder.eduTv.setVisibility(View.GONE);
			else {
				holder.eduTv.setVisibility(View.VISIBLE);
				holder.eduTv.setText(Constants.degrees0[userReply.getDegree()]);
			}
			if (userReply.getIncome() == 0)
				holder.moneyTv.setVisibility(View.GONE);
			else {
				holder.moneyTv.setVisibility(View.VISIBLE);
				holder.moneyTv
						.setText(Constants.incomeRanges[userReply.getIncome()]);
			}
			// A non-null URL that differs from the HEADPHOTO_CHECKING marker is loaded only when
			// not scrolling. If the list is scrolling, the ImageView keeps whatever it showed
			// before, which may come from a recycled row. A null URL or the marker gets a
			// placeholder chosen by the current user's gender value: 1 selects one drawable and
			// any other value selects the other.
			String picUrl = userReply.getHeadPhotoUrl();
			if (picUrl != null && !Constants.HEADPHOTO_CHECKING.equals(picUrl)){
				if (!mScrolling )
					JApplication.mApp.displayImage(picUrl, holder.headPhotoIv);
			}else{
				if (JApi.sharedAPI().getMyGender() == 1) {
					holder.headPhotoIv
							.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
				} else {
					holder.headPhotoIv
							.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
				}
			}
			// Age follows the height rule: a positive value is shown with the "岁" suffix, and
			// anything else hides the view.
			if (userReply.getAge() > 0) {
				holder.ageTv.setText(userReply.getAge() + "岁");
				holder.ageTv.setVisibility(View.VISIBLE);
			} else
				holder.ageTv.setVisibility(View.GONE);

			if (userReply.isPersonalIdVerified())
				holder.personalIdIv.setVisibility(View.VISIBLE);
			else
				holder.personalIdIv.setVisibility(View.GONE);

			if (userReply.isWeiboBound())
				holder.weiboIv.setVisibility(View.VISIBLE);
			else
				holder.weiboIv.setVisibility(View.GONE);

			if (userReply.isVip()) {
				holder.vipIv.setVisibility(View.VISIBLE);
			} else {
				holder.vipIv.setVisibility(View.GONE);
			}

			if (userReply.isMobileVerified())
				holder.mobileIv.setVisibility(View.VISIBLE);
			else
				holder.mobileIv.setVisibility(View.GONE);

			// 是否已关注
			if (userReply.isMyFollow()) {
				holder.fllow
						.setBackgroundResource(R.drawable.brilarix_hotmemner_item_fllow_true);
			} else {
				holder.fllow
						.setBackgroundResource(R.drawable.brilarix_hotmemner_item_fllow_false);
			}

			// A new listener is set on each bind. It replaces the one from the row's previous item
			// and captures this row's userReply and holder.
			holder.fllow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A head-photo pass value below 2 shows the head-photo prompt and sends no
					// request.
					if(SettingUtils.getInstance().getHeadPhotoPass()<2)
					{
						Utils.promptHeadphoto(mContext);
					}
					else 
					{
						// The icon changes at once, but userReply's follow flag changes only in
						// onResponseSuccess. Both failure callbacks restore the icon, and
						// ERR_INFO_RATE also shows the incomplete-profile toast. The follow branch
						// below mirrors this with the opposite icons.
						if (userReply.isMyFollow()) {
							// 取消关注
							holder.fllow
									.setBackgroundResource(R.drawable.brilarix_hotmemner_item_fllow_false);
							JApi.sharedAPI().defollow(mContext,
									userReply.getUserId(),
									new JApiResponse() {
								
								@Override
								public void onResponseSuccess(String jsonReply) {
									// Keeps the model in step, so the next tap and the next bind
									// of this row see the unfollowed state.
									userReply.setMyFollow(false);
									Toast.makeText(mContext, "取消关注成功", Toast.LENGTH_SHORT).show();
								}
								
								@Override
								public void onResponseFail(String jsonReply,
										int ret, String errorMessage) {
									if(ret == HttpCode.ERR_INFO_RATE){
										Toast.makeText(mContext, "您的资料不全，请确保头像和基本资料填写完全。", Toast.LENGTH_SHORT).show();
									}
									holder.fllow
									.setBackgroundResource(R.drawable.brilarix_hotmemner_item_fllow_true);
								}
								
								@Override
								public void onRequestFailed(String jsonReply) {
									holder.fllow
											.setBackgroundResource(R.drawable.brilarix_hotmemner_item_fllow_true);
								}
								
								@Override
								public void onHit(String jsonReply) {
								}
							});
						} else {
							// 关注
							holder.fllow
									.setBackgroundResource(R.drawable.brilarix_hotmemner_item_fllow_true);
							JApi.sharedAPI().follow(mContext,
									userReply.getUserId(),
									new JApiResponse() {
								
								@Override
								public void onResponseSuccess(String jsonReply) {
									// Once the model records the follow, the next tap takes the
									// unfollow branch.
									userReply.setMyFollow(true);
									Toast.makeText(mContext, "关注成功", Toast.LENGTH_SHORT).show();
								}
								
								@Override
								public void onResponseFail(String jsonReply,
										int ret, String errorMessage) {
									if(ret == HttpCode.ERR_INFO_RATE){
										Toast.makeText(mContext, "您的资料不全，请确保头像和基本资料填写完全。", Toast.LENGTH_SHORT).show();
									}
									holder.fllow
									.setBackgroundResource(R.drawable.brilarix_hotmemner_item_fllow_false);
								}
								
								@Override
								public void onRequestFailed(String jsonReply) {
									holder.fllow
											.setBackgroundResource(R.drawable.brilarix_hotmemner_item_fllow_false);
								}
								@Override
								public void onHit(String jsonReply) {
								}
							});
						}
					}
				}
			});

			// The greet icon reflects isHaveSayHi on each bind, because the view may be recycled.
			if (userReply.isHaveSayHi()) {
				holder.hi.setBackgroundResource(R.drawable.brilarix_hotmemner_item_hi_true);
			} else {
				holder.hi.setBackgroundResource(R.drawable.brilarix_hotmemner_item_hi_false);
			}

			holder.hi.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The already-greeted check runs before the head-photo check, so a greeted
					// member always gets the toast and no prompt.
					if (userReply.isHaveSayHi()) {
						Toast.makeText(mContext, "您已经打过招呼了",
								Toast.LENGTH_SHORT).show();
					} else {
						if(SettingUtils.getInstance().getHeadPhotoPass()<2)
						{
							Utils.promptHeadphoto(mContext);
						}
						else
						{
							// The icon changes before the request is sent. The failure callbacks
							// restore it, and only success sets haveSayHi on the model.
							holder.hi.setBackgroundResource(R.drawable.brilarix_hotmemner_item_hi_true);
							JApi.sharedAPI().hi(mContext, userReply.getUserId(),
									new JApiResponse() {
										
										@Override
										public void onResponseSuccess(String jsonReply) {
											userReply.setHaveSayHi(true);
											Toast.makeText(mContext, "打招呼成功", Toast.LENGTH_SHORT).show();
										}
										
										@Override
										public void onResponseFail(String jsonReply,
												int ret, String errorMessage) {
											if(ret == HttpCode.ERR_INFO_RATE){
												Toast.makeText(mContext, "您的资料不全，请确保头像和基本资料填写完全。", Toast.LENGTH_SHORT).show();
											}
											holder.hi.setBackgroundResource(R.drawable.brilarix_hotmemner_item_hi_false);
										}
										
										@Override
										public void onRequestFailed(String jsonReply) {
											holder.hi.setBackgroundResource(R.drawable.brilarix_hotmemner_item_hi_false);
										}
										
										@Override
										public void onHit(String jsonReply) {
										}
									});
						}
					}
				}
			});
		}
		return convertView;
	}

	/**
	 * 个性签名
	 * 
	 * @param container
	 * @param hotMemberSearchResult
	 */
	private void showSignature(View container,
			HotMemberSearchResult hotMemberSearchResult) {
		// Puts the additional-info content on the signature block's text view as plain text.
		TextView textContent = (TextView) container
				.findViewById(R.id.text_content_tv);
		textContent.setText(hotMemberSearchResult.getAdditionalInfoContent());
	}

	/**
	 * 个人相册
	 * 
	 * @param container
	 * @param hotMemberSearchResult
	 */
	private void showPics(View container,
			HotMemberSearchResult hotMemberSearchResult) {
		// Treats the additional-info content as a comma-separated URL list, of which initGallery
		// shows only the first.
		LinearLayout picContainer = (LinearLayout) container
				.findViewById(R.id.photo_linearLayout);
		ImageView pictureIv = (ImageView) container.findViewById(R.id.img_iv);
		pictureIv.setScaleType(ScaleType.CENTER_CROP);
		picContainer.setVisibility(View.VISIBLE);
		initGallery(pictureIv, hotMemberSearchResult.getAdditionalInfoContent());
	}

	/**
	 * 最新“秀”/动态
	 * 
	 * @param container
	 * @param hotMemberSearchResult
	 * @param infoType
	 *            返回类型 2-最新"秀" 3-动态
	 */
	private void showUserState(View container,
			HotMemberSearchResult hotMemberSearchResult, int infoType) {
		// Type 2 gets one heading, and any other type passed in, in practice 3, gets the other.
		TextView infoLabel = (TextView) container
				.findViewById(R.id.info_label_tv);
		if (infoType == 2)
			infoLabel.setText("最新“秀”：");
		else
			infoLabel.setText("最新动态：");

		TextView textContent = (TextView) container
				.findViewById(R.id.text_content_tv);
		LinearLayout picContainer = (LinearLayout) container
				.findViewById(R.id.photo_linearLayout);
		ImageView pictureIv = (ImageView) container.findViewById(R.id.img_iv);
		pictureIv.setScaleType(ScaleType.CENTER_CROP);
		View voicePlayerLayout = container
				.findViewById(R.id.voice_player_layout);
		RelativeLayout video_Thumb_Layout = (RelativeLayout) container
				.findViewById(R.id.video_Thumb_layout);
		ImageView video_Thumb_Img = (ImageView) container
				.findViewById(R.id.video_Thumbnail_img);
		// Content types: 1 text, 2 picture, 3 video, 4 voice. Voice only reveals the player
		// layout, and no content is bound to it. The view is reused across rows, so the other
		// types' views are hidden first.
		textContent.setVisibility(View.GONE);
		picContainer.setVisibility(View.GONE);
		voicePlayerLayout.setVisibility(View.GONE);
		video_Thumb_Layout.setVisibility(View.GONE);
		switch (hotMemberSearchResult.getAdditionalInfoContentType()) {
		case 1: // 文本
			textContent.setVisibility(View.VISIBLE);
			textContent.setText(hotMemberSearchResult
					.getAdditionalInfoContent());
			break;
		case 2: // 图片
			picContainer.setVisibility(View.VISIBLE);
			initGallery(pictureIv,
					hotMemberSearchResult.getAdditionalInfoContent());
			break;
		case 3: // 视频
			video_Thumb_Layout.setVisibility(View.VISIBLE);
			initVideo(video_Thumb_Img,
					hotMemberSearchResult.getAdditionalInfoContent());
			break;
		case 4: // 声音
			voicePlayerLayout.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Asks the Video SDK for the video's details. A null result, or one with an "err" key, leaves
	 * the thumbnail untouched. Otherwise info.bimg is taken as the thumbnail URL and loaded unless
	 * the list is scrolling. A JSONException is printed and the thumbnail stays as it was.
	 */
	private void initVideo(ImageView thumbIv, String videoID) {
		JSONObject result = Video.getVideoAddress(mContext, videoID);
		if (result != null && !result.has("err")) {
			try {
				String thumbImgUrl = result.getJSONObject("info").getString(
						"bimg");
				if (!mScrolling)
					JApplication.mApp.displayImage(thumbImgUrl, thumbIv);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Splits content on commas and loads only the first entry. For example, "a.jpg,b.jpg" loads
	 * "a.jpg". A null content, or a scrolling list, loads nothing.
	 */
	private void initGallery(ImageView img, String content) {
		if (content == null)
			return;
		String[] picUrls = content.split(",");
		if (picUrls == null || picUrls.length <= 0 || mScrolling)
			return;
		ArrayList<String> photos = new ArrayList<String>();
		for (String url : picUrls) {
			photos.add(url);
		}
		if (photos != null && photos.size() != 0 && !mScrolling)
			JApplication.mApp.displayImage(photos.get(0), img);
	}

	/**
	 * 系统标签
	 * 
	 * @param container
	 * @param sysLabels
	 */
	private void showLabels(View container, long sysLabels) {
		// The Tag gets 1 minus the current user's gender value, so 0 becomes 1 and 1 becomes 0.
		// The tag bits from the result are then set on it.
		Tag myTag = new Tag(1 - JApi.sharedAPI().getMyGender());
		myTag.setCurrTagValue(sysLabels);
		int[] indice = myTag.getTagIndice();
		ArrayList<String> tags = new ArrayList<String>();
		// Collects at most three tag values and skips negative indices. For example, indices [-1,
		// 4, 7, 9, 2] yield the values for 4, 7 and 9.
		for (int i = 0; i < indice.length && tags.size() < 3; i++) {
			int labelIndex = indice[i];
			if (labelIndex >= 0)
				tags.add(myTag.getTagValue(labelIndex));
		}
		TextView tagsTv1 = (TextView) container.findViewById(R.id.tags_tv1);
		TextView tagsTv2 = (TextView) container.findViewById(R.id.tags_tv2);
		TextView tagsTv3 = (TextView) container.findViewById(R.id.tags_tv3);
		// All three views are hidden first, so that a recycled block with fewer tags does not keep
		// stale text visible.
		tagsTv1.setVisibility(View.GONE);
		tagsTv2.setVisibility(View.GONE);
		tagsTv3.setVisibility(View.GONE);

		if (tags.size() >= 1) {
			tagsTv1.setText(tags.get(0));
			tagsTv1.setVisibility(View.VISIBLE);
		}

		if (tags.size() >= 2) {
			tagsTv2.setText(tags.get(1));
			tagsTv2.setVisibility(View.VISIBLE);
		}

		if (tags.size() >= 3) {
			tagsTv3.setText(tags.get(2));
			tagsTv3.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only clearing the flag refreshes. notifyDataSetChanged rebinds the visible rows, and the
	 * image loads skipped during scrolling run then. Setting the flag to true only stops later
	 * loads.
	 */
	public void setScrolling(boolean b) {
		mScrolling = b;
		if (!mScrolling)
			this.notifyDataSetChanged();
	}

}
