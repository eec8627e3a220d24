/*
 * Checks each scroll change against the single child a ScrollView holds, and tells one optional
 * listener when the top or the bottom edge is reached.
 */
package com.brilarix.jahl.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that tells its OnBorderListener when scrolling reaches the top or the bottom of its
 * content.
 */
public class BorderScrollView extends ScrollView {

	public interface OnBorderListener {
		void onTop();

		void onBottom();
	}

	private OnBorderListener mOnBorderListener;

	public BorderScrollView(Context context) {
		super(context);
	}

	public BorderScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnBorderListener(OnBorderListener listener) {
		mOnBorderListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		View content = getChildAt(0);
		if (mOnBorderListener == null || content == null) {
			return;
		}
		if (t == 0) {
			mOnBorderListener.onTop();
		}
		// Bottom is reached when the scroll offset plus the visible height covers the child's
		// measured height, e.g. t 600 with a height of 400 against a child of 1000; when both edge
		// tests hold, both callbacks fire.
		if (t + getHeight() >= content.getMeasuredHeight()) {
			mOnBorderListener.onBottom();
		}
	}
}
