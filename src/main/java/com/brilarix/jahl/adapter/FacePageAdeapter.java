package com.brilarix.jahl.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.brilarix.jahl.view.JazzyViewPager;

import java.util.List;

/**
 * Pager over the chat face pages (one GridView each). Each page is registered with the
 * JazzyViewPager, which needs the view of a position for its transition effects.
 */
public class FacePageAdeapter extends PagerAdapter {

	private List<View> lv;
	private JazzyViewPager mViewPager;

	public FacePageAdeapter(List<View> lv, JazzyViewPager viewPager) {
		this.lv = lv;
		this.mViewPager = viewPager;
	}

	@Override
	public int getCount() {
		return lv.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(lv.get(position));
		mViewPager.setObjectForPosition(lv.get(position), position);
		return lv.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
