/*
 * Feeds a Gallery with one full-screen ImageView for each string in the list given to setData.
 * getView reuses the recycled ImageView when there is one, strips Constants.AUDIT_FAIL_PREFIX from
 * the string and passes the rest to JApplication.mApp.displayImageBig.
 */
package com.brilarix.jahl.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.JApplication;

import java.util.ArrayList;

/**
 * Full-screen pictures for the PictuerGallery viewers: one ImageView per picture name or URL,
 * loaded at full size. An audit-fail prefix is stripped before loading.
 */
public class MyImageAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Starts as an empty list, so getCount is 0 before setData. setData must not be given null,
	 * because getCount calls size() on this list.
	 */
	private ArrayList<String> mUrls = new ArrayList<String>();

	public MyImageAdapter(Context context) {
		mContext = context;
	}

	/**
	 * The list is kept by reference, not copied.
	 */
	public void setData(ArrayList<String> urls) {
		mUrls = urls;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return mUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv = (ImageView) convertView;
		if (iv == null) {
			iv = new ImageView(mContext);
			// Gallery.LayoutParams because the parent is a Gallery; MATCH_PARENT makes the picture
			// fill a whole gallery slot.
			iv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		String url = mUrls.get(position);
		if (url.startsWith(Constants.AUDIT_FAIL_PREFIX)) {
			url = url.substring(Constants.AUDIT_FAIL_PREFIX.length());
		}
		JApplication.mApp.displayImageBig(url, iv);
		return iv;
	}

}
