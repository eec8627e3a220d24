/*
 * Renders recent chat sessions from the base list adapter's data, one row each with head photo,
 * name, message preview, time and unread count. Tapping a head photo opens a profile using the
 * member id kept in the image view's tag. When a session has no photo url, getView shows a
 * placeholder and, unless scrolling, asks JApi for the url; the success callback stores it through
 * updateSession, whose refresh lets the next bind load the image.
 */
package com.brilarix.jahl.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.entity.ChatSession;
import com.brilarix.jahl.ui.MyInfoActivity;
import com.brilarix.jahl.ui.UserInfoActivity;
import com.brilarix.jahl.utils.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRencentAdapter extends BaseListAdapter<ChatSession> {
	
	private static final String TAG = ChatRencentAdapter.class.getSimpleName();
	
	private LayoutInflater mInflater;
	private Context mContext;
	
	private boolean mScrolling = false;
	
	public void setScrolling(boolean sc) {
		mScrolling = sc;
		if (!mScrolling) notifyDataSetChanged();
	}
	
	public ChatRencentAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.brilarix_rencent_listview, null);
			holder = new ViewHolder();
			holder.headPhotoIv = (ImageView) convertView.findViewById(R.id.history_userHeader);
			holder.nameTv = (TextView)convertView.findViewById(R.id.history_list_item_name);
			holder.contentTv = (TextView)convertView.findViewById(R.id.history_list_item_msg);
			holder.timeTv = (TextView)convertView.findViewById(R.id.history_list_item_time);
			holder.unreadMsgCntTv = (TextView)convertView.findViewById(R.id.unreadmsg);
			
			// Attached once per inflated row; it reads the tag at click time, and the tag is reset
			// on every bind, so a recycled row opens the member it currently shows.
			holder.headPhotoIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					long memberId = (Long) v.getTag();
					// Ids below 1000 do nothing, which covers the ids 0 and 999 drawn with fixed
					// icons below; the signed-in user's own id opens MyInfoActivity instead of
					// UserInfoActivity.
					if (memberId >= 1000L) {
						if (memberId == JApi.sharedAPI().getUserId()) {
							MyInfoActivity.startMe(mContext);
						} else {
							UserInfoActivity.startMe(mContext, memberId);
						}
					}
				}
			});
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final ChatSession cs = (ChatSession) super.getItem(position);
		holder.headPhotoIv.setTag(cs.getMemberId());
		
		// A url equal to HEADPHOTO_CHECKING gets the gender-based placeholder (1 selects one
		// drawable, other values the other); any other url is loaded only while not scrolling.
		if (cs.getMemberUrl() != null) {
			if (Constants.HEADPHOTO_CHECKING.equals(cs.getMemberUrl())) {
				if (JApi.sharedAPI().getMyGender() == 1)
					holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
				else
					holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
			} else {
				if (!mScrolling)
					JApplication.mApp.displayImage(cs.getMemberUrl(), holder.headPhotoIv);
			}
		} else {
			// Without a url, ids 0 and 999 get fixed drawables; every other id gets a placeholder
			// first, so the row does not keep a recycled photo while the lookup runs.
			if (cs.getMemberId() == 0L) {
				holder.headPhotoIv.setImageResource(R.drawable.brilarix_notice_new_hi);
			} else if (cs.getMemberId() == 999L) {
				holder.headPhotoIv.setImageResource(R.drawable.brilarix_reg1_hongniang1);
			} else {
				if (JApi.sharedAPI().getMyGender() == 1)
					holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
				else
					holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
				if (!mScrolling) {
					JApi.sharedAPI().getUserHeadphoto(
							mContext,
							cs.getMemberId(), 
							new JApi.JApiResponse() {
								@Override
								public void onHit(String jsonReply) {
								}
								
								@Override
								public void onResponseSuccess(String jsonReply) {
									Log.d(TAG, jsonReply);
									try {
										// Only a reply with a url key updates the session;
										// malformed JSON is printed and ignored, leaving the
										// placeholder.
										JSONObject response = new JSONObject(jsonReply);
										if (response.has("url")) {
											updateSession(cs.getMemberId(), response.getString("url"));
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								
								@Override
								public void onResponseFail(String jsonReply, int ret,
										String errorMessage) {
								}
								
								@Override
								public void onRequestFailed(String jsonReply) {
								}
							});
				}
			}
		}
		
		holder.nameTv.setTextColor(Color.rgb(0, 0, 0));
		
		holder.nameTv.setText(cs.getMemberName());
		
		// voiceLen selects the preview: -1 shows a fixed label, 0 shows the text content, and a
		// positive length shows a second fixed label; values below -1 leave the view's existing
		// text.
		if (cs.getVoiceLen() == -1) {
			holder.contentTv.setText("图片消息");
		} else if (cs.getVoiceLen() == 0) {
			holder.contentTv.setText(cs.getContent());
		} else if (cs.getVoiceLen() > 0) {
			holder.contentTv.setText("语音消息");
		}
		
		// Id 0 and non-positive times show no time; otherwise formatDateTime0 is tried first, and
		// formatDateTime is the fallback when it returns null.
		if (cs.getMemberId() == 0 || cs.getLastMessageTime() <= 0) {
			holder.timeTv.setText("");
		} else {
			long lastMsgMills = DateUtils.readableTimeToMills(cs.getLastMessageTime());
			String date = DateUtils.formatDateTime0(lastMsgMills);
			if (date == null) {
				date = DateUtils.formatDateTime(lastMsgMills);
			}
			holder.timeTv.setText(date);
			
		}
		
		// A zero count hides the badge; any other count makes it visible as plain decimal text.
		if (cs.getUnreadMsgCount() == 0) {
			holder.unreadMsgCntTv.setVisibility(View.GONE);
		} else {
			holder.unreadMsgCntTv.setVisibility(View.VISIBLE);
			holder.unreadMsgCntTv.setText(""+cs.getUnreadMsgCount());
		}
		
		return convertView;
	}
	
	/**
	 * Returns early when there is no data, updates only the first session with this member id,
	 * then refreshes even if none matched.
	 */
	private void updateSession(long memberId, String url) {
		Log.d(TAG, "updateSession");
		if (super.getData() == null || super.getData().size() == 0) return;
		for (ChatSession cs : super.getData()) {
			if (cs.getMemberId() == memberId) {
				cs.setMemberUrl(url);
				break;
			}
		}
		notifyDataSetChanged();
	}
	
	class ViewHolder{
		ImageView headPhotoIv;
		
		TextView nameTv;
		TextView contentTv;
		TextView timeTv;
		TextView unreadMsgCntTv;
	}

}
