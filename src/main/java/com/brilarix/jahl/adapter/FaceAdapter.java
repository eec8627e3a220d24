/*
 * Fills one page of the face grid. On page p, cell c shows face index p * 20 + c, taken in the
 * face map's value order, and the extra last cell draws the delete key. Each face value is an
 * image resource id, which getView sets on the face_iv ImageView of a recycled or newly inflated
 * cell.
 */
package com.brilarix.jahl.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brilarix.jahl.QQFace;
import com.brilarix.jahl.R;

/**
 * One page of the chat face grid: cells 0..19 show faces page * 20 + cell, in the order of
 * QQFace.getFaceMap().values() (ChatActivity picks the same order), cell 20 is the delete key.
 */
public class FaceAdapter extends BaseAdapter {

	private static final int PAGE_SIZE = 20;

	private LayoutInflater mInflater;
	private Object[] mFaces;
	private int mPage;

	public FaceAdapter(Context context, int page) {
		mInflater = LayoutInflater.from(context);
		// getView casts each value to Integer, so every value must be a drawable resource id; each
		// page's adapter builds its own array.
		mFaces = new QQFace().getFaceMap().values().toArray();
		mPage = page;
	}

	@Override
	public int getCount() {
		// 20 faces plus the delete key; e.g. page 2 covers face indexes 40..59 and then cell 20.
		return PAGE_SIZE + 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// An empty cell of the last page holds no face, so it takes no tap.
		return position == PAGE_SIZE || mPage * PAGE_SIZE + position < mFaces.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.face, null);
		}
		ImageView iv = (ImageView) convertView.findViewById(R.id.face_iv);
		int index = mPage * PAGE_SIZE + position;
		if (position == PAGE_SIZE) {
			iv.setImageResource(R.drawable.emotion_del_normal);
		} else if (index < mFaces.length) {
			iv.setImageResource((Integer) mFaces[index]);
		} else {
			// A last page with fewer faces leaves the rest of its cells empty.
			iv.setImageDrawable(null);
		}
		return convertView;
	}

}
