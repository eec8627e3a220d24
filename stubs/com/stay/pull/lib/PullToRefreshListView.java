// Stand-in for com.stay.pull.lib.PullToRefreshListView (pull-to-refresh library, not served by any
// registry): a PullToRefreshBase around a ListView with id android.R.id.list (so a ListFragment finds it).
package com.stay.pull.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView lv = new ListView(context, attrs);
		lv.setId(android.R.id.list);
		return lv;
	}

	@Override
	protected boolean isReadyForPull() {
		ListView lv = getRefreshableView();
		View first = lv.getChildAt(0);
		return first == null || (lv.getFirstVisiblePosition() == 0 && first.getTop() >= lv.getPaddingTop());
	}
}
