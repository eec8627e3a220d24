/*
 * Feeds a list of photo URLs into image views through JApplication's image loader. An entry that
 * starts with Constants.AUDIT_FAIL_PREFIX shows the failure label and loads the URL after that
 * prefix; any other entry hides the label and loads as is. update swaps in a new list by reference
 * and rebinds.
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

import java.util.ArrayList;

public class UserPhotoAdapter extends BaseAdapter {
    private Context context;

    /**
     * Shared with the caller, not copied: changes the caller makes to this list appear after the
     * next notifyDataSetChanged.
     */
    private ArrayList<String> mPhotoList;
    
    private LayoutInflater mInflater;

    private int mItemLayoutId;

    public UserPhotoAdapter(Context context, ArrayList<String> photoList) {
        this.context = context;
        mPhotoList = photoList;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemLayoutId = R.layout.brilarix_user_photo_item;
    }

    /**
     * The given layout must contain views with ids user_photo and checking_fail, since getView
     * looks both up.
     */
    public UserPhotoAdapter(Context context, ArrayList<String> photoList, int layout) {
        this.context = context;
        mPhotoList = photoList;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemLayoutId = layout;
    }

    /**
     * Null is accepted and shows an empty list, because getCount returns 0 for it.
     */
    public void update(ArrayList<String> pictureUrls) {
        mPhotoList = pictureUrls;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPhotoList == null ? 0 : mPhotoList.size();
    }

    @Override
    public Object getItem(int position) {
        return mPhotoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(mItemLayoutId, null);
            holder = new ViewHolder();
            holder.photo = (ImageView) convertView.findViewById(R.id.user_photo);
            holder.failedTv = (TextView) convertView.findViewById(R.id.checking_fail);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String picUrl = mPhotoList.get(position);
        
        // For example, an entry made of the prefix followed by a URL shows the label and loads
        // only the URL after the prefix.
        if(picUrl.startsWith(Constants.AUDIT_FAIL_PREFIX)){
            holder.failedTv.setVisibility(View.VISIBLE);
            JApplication.mApp.displayImage(picUrl.substring(Constants.AUDIT_FAIL_PREFIX.length()), holder.photo);
        }else{
            // Setting GONE resets the label on recycled rows that last showed a failed photo.
            holder.failedTv.setVisibility(View.GONE);
            JApplication.mApp.displayImage(picUrl, holder.photo);
        }
        
        return convertView;
    }

    class ViewHolder {
        ImageView photo;
        TextView failedTv;
    }
}
