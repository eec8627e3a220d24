/*
 * A ListView that measures itself as tall as all its rows together, so it can sit inside a
 * scrolling parent without scrolling itself.
 */
package com.brilarix.jahl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView placed inside a ScrollView: it measures itself tall enough for all its rows, so it never
 * scrolls on its own and the outer ScrollView scrolls the page.
 */
public class ForumReplyListView extends ListView {

	public ForumReplyListView(Context context) {
		super(context);
	}

	public ForumReplyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With AT_MOST and this bound, ListView measures every row and takes their summed height;
		// the shift keeps the size within the bits a MeasureSpec leaves beside its two mode bits.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
