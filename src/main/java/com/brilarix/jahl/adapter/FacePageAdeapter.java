/*
 * Wraps the list-of-views pager so that each page is also handed to the JazzyViewPager with its
 * position. MyPagerAdapter adds the page to the container first, and then the page is registered.
 */
package com.brilarix.jahl.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.brilarix.jahl.view.JazzyViewPager;

import java.util.List;

/**
 * Pager over the chat face pages (one GridView each). Each page is registered with the
 * JazzyViewPager, which needs the view of a position for its transition effects.
 */
public class FacePageAdeapter extends MyPagerAdapter {

	private JazzyViewPager mViewPager;

	public FacePageAdeapter(List<View> lv, JazzyViewPager viewPager) {
		super(lv);
		this.mViewPager = viewPager;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object page = super.instantiateItem(container, position);
		// Runs after the super call, so the page is already attached to the container when it is
		// registered.
		mViewPager.setObjectForPosition(page, position);
		return page;
	}

}
