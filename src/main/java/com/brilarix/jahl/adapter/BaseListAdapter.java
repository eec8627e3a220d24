/*
 * Keeps the rows in an ArrayList that the caller passes in, and subclasses supply getView. setData
 * and remove call notifyDataSetChanged so the list redraws. A null list counts as empty in
 * getCount and getItem.
 */
package com.brilarix.jahl.adapter;

import java.util.ArrayList;

import android.widget.BaseAdapter;

/**
 * A list adapter over an ArrayList of rows; subclasses draw the rows in getView.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

	private ArrayList<T> mData;

	public void setData(ArrayList<T> data) {
		mData = data;
		notifyDataSetChanged();
	}

	public ArrayList<T> getData() {
		return mData;
	}

	public void remove(int position) {
		mData.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData == null ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
