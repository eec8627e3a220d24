/*
 * Shows a list of ChatNotice rows, each with a head photo, name, content and time. setData
 * replaces the adapter's own list and refreshes, and getView reuses row views through a ViewHolder
 * kept as the view's tag. Remote head photos load only while mScrolling is false, and
 * setScrolling(false) refreshes so rows skipped during a scroll get their images.
 */
package com.brilarix.jahl.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.entity.ChatNotice;
import com.brilarix.jahl.utils.DateUtils;
import com.brilarix.jahl.utils.SettingUtils;

import java.util.ArrayList;

public class ChatNoticeAdapter extends BaseAdapter {
	
	private static final String TAG = ChatNoticeAdapter.class.getSimpleName();
	
	private LayoutInflater mInflater;
	private Context mContext;
	private boolean mScrolling = false;
	
	/**
	 * Owned by the adapter; setData copies elements in, so later changes to the caller's list do
	 * not show until setData runs again.
	 */
	private ArrayList<ChatNotice> mNotices = new ArrayList<ChatNotice>();
	
	public void setScrolling(boolean sc) {
		mScrolling = sc;
		if (!mScrolling) notifyDataSetChanged();
	}

	public ChatNoticeAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    public void setData(ArrayList<ChatNotice> notices) {
    	// A null argument is ignored and keeps the current rows, while an empty list clears them.
    	if (notices != null) {
    		mNotices.clear();
    		mNotices.addAll(notices);
    		notifyDataSetChanged();
    	}
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.brilarix_chat_notice_listview, null);
			holder = new ViewHolder();
			holder.headPhotoIv = (ImageView) convertView.findViewById(R.id.userHeader);
			holder.nameTv = (TextView)convertView.findViewById(R.id.list_item_name);
			holder.contentTv = (TextView)convertView.findViewById(R.id.notice_catg);
			holder.timeTv = (TextView)convertView.findViewById(R.id.list_item_time);
			
			// Storing the holder on the row lets a recycled convertView skip the findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ChatNotice n = mNotices.get(position);
		// A null url or the HEADPHOTO_CHECKING marker shows a placeholder picked by the user's own
		// gender setting: 1 selects one drawable, any other value the other. While scrolling, a
		// remote url is skipped and the row keeps whatever image its recycled view last held.
		if (n.getHeadPhotoUrl() != null &&
				!Constants.HEADPHOTO_CHECKING.equals(n.getHeadPhotoUrl())) {
			if (!mScrolling)
				JApplication.mApp.displayImage(n.getHeadPhotoUrl(), holder.headPhotoIv);
		} else {
			if (SettingUtils.getInstance().getMyGender() == 1)
				holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
			else 
			    holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
		}
		holder.nameTv.setText(n.getUsername());
		holder.contentTv.setText(n.getContent());
		holder.timeTv.setText(DateUtils.formatDateTime3(DateUtils.readableTimeToMills(n.getTime())));
		return convertView;
	}
	
	class ViewHolder{
		ImageView headPhotoIv;
		
		TextView nameTv;
		TextView contentTv;
		TextView timeTv;
	}

	@Override
	public int getCount() {
		return mNotices.size();
	}

	@Override
	public Object getItem(int position) {
		return mNotices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids do not stay tied to a notice once setData changes
		// the list.
		return position;
	}

}
