/*
 * Shows a list of user search results, each FavoriteUserSearchResult row showing name, province,
 * login date, age, height, income and head photo. update refills the base list and, for user ids
 * up to 1999, replaces each result's province and city with the logged-in user's current ones. The
 * category chosen at construction sets the mutual icon; in category 4 it also shows an unfollow
 * button, which calls defollow and removes the row when it succeeds. setScrolling pauses
 * head-photo loading while scrolling and rebinds the rows once scrolling stops.
 */
package com.brilarix.jahl.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.msg.FavoriteUserSearchResult;
import com.brilarix.jahl.utils.DateUtils;
import com.brilarix.jahl.utils.SettingUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class SearchListAdapter extends BaseListAdapter<FavoriteUserSearchResult> {

	/**
	 * The Activity is used to inflate rows, show toasts and make JApi calls.
	 */
	private Activity mContext;
	/**
	 * Categories 3 and 4 show the follow icon for mutual users, and 1 and 2 show the like icon.
	 * Only category 4 shows and acts on the delete button.
	 */
	private int mCategory;
	private boolean bShowLoginTime = true;
	/**
	 * While true, getView skips loading head photos from URLs.
	 */
	private boolean bScrolling = false;

	public SearchListAdapter(Activity context, int category) {
		super.setData(new ArrayList<FavoriteUserSearchResult>());
		mContext = context;
		mCategory = category;
	}

	public void showLoginTime(boolean show) {
		bShowLoginTime = show;
	}

	public void update(ArrayList<FavoriteUserSearchResult> data) {
		if (data != null) {
			// The list from getData is cleared and refilled in place, then passed back to setData.
			ArrayList<FavoriteUserSearchResult> dataSources = super.getData();
			dataSources.clear();
	
			Iterator<FavoriteUserSearchResult> it =  data.iterator();
			while(it.hasNext()){
				FavoriteUserSearchResult usr = it.next();
				// Ids up to 1999 take the current province and city from settings. For example,
				// ids 5 and 1500 are overwritten, while id 2000 keeps its own values.
				if(usr.getUserId() <= 1999){
					usr.setCurrProvince(SettingUtils.getInstance().getCurrProvince());
					usr.setCurrCity(SettingUtils.getInstance().getCurrCity());
				}
				dataSources.add(usr);

			}
			super.setData(dataSources);

		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.brilarix_search_user_list_item_layout, null);
			holder = new ViewHolder();
			
			
			
			// Setting the tag before the lookups is fine, because the tag holds the same holder
			// object that is filled next.
			convertView.setTag(holder);

			holder.headPhotoIv = (ImageView) convertView.findViewById(R.id.picture_iv);
			holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
			holder.timeTv = (TextView) convertView.findViewById(R.id.time_tv);
			holder.ageTv = (TextView) convertView.findViewById(R.id.age_tv);
			holder.heightTv = (TextView) convertView.findViewById(R.id.height_tv);
			holder.locationTv = (TextView) convertView.findViewById(R.id.location_tv);
			holder.incomeTv = (TextView) convertView.findViewById(R.id.income_tv);
			holder.mutualIv = (ImageView) convertView.findViewById(R.id.mutual_iv);

			holder.deleteTv = (TextView) convertView.findViewById(R.id.delete_tv);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Visibility is applied on every bind, since showLoginTime can change between binds and
		// rows are recycled.
		if (bShowLoginTime) {
			holder.timeTv.setVisibility(View.VISIBLE);
		} else {
			holder.timeTv.setVisibility(View.GONE);
		}
		
		final FavoriteUserSearchResult userReply = (FavoriteUserSearchResult) super.getItem(position);
		if (userReply != null) {
			holder.nameTv.setText(userReply.getUsername());
			
			int prov = userReply.getCurrProvince(); 
			// Here only ids 1000 to 1999 use the settings province again; the value indexes
			// Constants.provinces.
			if (userReply.getUserId() > 999 && userReply.getUserId() <= 1999) {
				prov = SettingUtils.getInstance().getCurrProvince();
			}
			String location = Constants.provinces[prov];
			holder.locationTv.setText(location);

			// The icon is reset to hidden first, so a recycled row never keeps an earlier row's
			// mutual icon.
			holder.mutualIv.setVisibility(View.GONE);
			if (userReply.isMutual()) {
				if (mCategory == 4 || mCategory == 3) {
					holder.mutualIv.setVisibility(View.VISIBLE);
					holder.mutualIv.setImageResource(R.drawable.brilarix_mutual_follow);
				} else if (mCategory == 2 || mCategory == 1) {
					holder.mutualIv.setVisibility(View.VISIBLE);
					holder.mutualIv.setImageResource(R.drawable.brilarix_mutual_like);
				}
			}
			
			if (mCategory == 4) {
				holder.deleteTv.setVisibility(View.VISIBLE);
				if (mCategory == 4) {
					holder.deleteTv.setText("取消关注");
				} else {
					holder.deleteTv.setText("取消喜欢");
				}
			} else {
				holder.deleteTv.setVisibility(View.GONE);
			}
			
			// The listener is set on every row, but the click does nothing outside category 4.
			holder.deleteTv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mCategory == 4) {
						JApi.sharedAPI().defollow(mContext, userReply.getUserId(), response);
					}
					
				}
				
				// A new response object is made with each bind, capturing this row's position and
				// item. On success it clears the mutual flag and removes the row at the position
				// it had when bound.
				private JApi.JApiResponse response = new JApi.JApiResponse() {
					
					@Override
					public void onResponseSuccess(String jsonReply) {
						Toast.makeText(mContext, "取消成功", Toast.LENGTH_SHORT).show();
						
						if (userReply.isMutual()) {
							userReply.setMutual(false);
						}
						
						SearchListAdapter.this.remove(position);
					}
					
					@Override
					public void onResponseFail(String jsonReply, int ret, String errorMessage) {
						Toast.makeText(mContext, "取消失败", Toast.LENGTH_SHORT).show();
					}
					
					@Override
					public void onRequestFailed(String jsonReply) {
					}
					
					@Override
					public void onHit(String jsonReply) {
					}
				};
			});
			
			holder.headPhotoIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			String picUrl = userReply.getHeadPhotoUrl();
			if (picUrl == null || Constants.HEADPHOTO_CHECKING.equals(picUrl)) {
				if (SettingUtils.getInstance().getMyGender() == 1) {
					holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
				} else {
					holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
				}
			} else {
				// While scrolling, the ImageView keeps what it showed before; setScrolling(false)
				// calls notifyDataSetChanged so that visible rows bind again and load their
				// photos.
				if (!bScrolling) {
					JApplication.mApp.displayImage(picUrl, holder.headPhotoIv);
				}
			}
			
			// The login time is shown as year/month/day separated by slashes.
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
			holder.timeTv.setText(format.format(DateUtils.readableTimeToMills(userReply.getTime())));
			
			holder.ageTv.setText(userReply.getAge()+"");
			holder.heightTv.setText(userReply.getHeight()+"cm");
			// The income value is used directly as an index into Constants.incomeRanges.
			holder.incomeTv.setText(Constants.incomeRanges[userReply.getIncome()]);
		}

		return convertView;
	}
	
	public void setScrolling(boolean scrolling) {
		this.bScrolling = scrolling;
		
		// Only the switch to not scrolling triggers a rebind; starting to scroll changes just the
		// flag.
		if (!this.bScrolling) {
			notifyDataSetChanged();
		}
	}
	
	private class ViewHolder {
		ImageView  headPhotoIv;
		TextView   nameTv;
		TextView   timeTv;
		TextView   ageTv;
		TextView   heightTv;
		TextView   locationTv;
		TextView   incomeTv;
		ImageView  mutualIv;
		TextView   deleteTv;
	}

}
