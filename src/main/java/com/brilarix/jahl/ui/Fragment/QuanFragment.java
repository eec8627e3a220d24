/*
 * Hosts three swipeable pages, forum, info and follow, under a row of tab buttons, each with a
 * highlight image under it. A tab click moves the ViewPager, and onPageSelected copies the new
 * position into mCurrTab and redraws the highlight, so mCurrTab and the pager stay in step
 * whichever way the page changes. The adapter builds the pages on demand and caches them in
 * mFragments. A guide overlay stays visible until the user taps it, and the tap records this
 * through SettingUtils.
 */
package com.brilarix.jahl.ui.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brilarix.jahl.R;
import com.brilarix.jahl.utils.Utils;
import com.brilarix.jahl.utils.SettingUtils;

public class QuanFragment extends Fragment implements
		ViewPager.OnPageChangeListener {

	private static final String TAG = QuanFragment.class.getSimpleName();

	/**
	 * These constants are also pager positions and indexes into mFragments, so they must stay 0, 1
	 * and 2 in this order.
	 */
	private final static int TAB_FORUM = 0;
	private final static int TAB_INFO = 1;
	private final static int TAB_FOLLOW = 2;

	private ViewPager mViewPager;
	private RelativeLayout mForumTab;
	private RelativeLayout mInfoTab;
	private RelativeLayout mFollowTab;
	private ImageView mSelectForumBg;
	private ImageView mSelectInfoBg;
	private ImageView mSelectFollowBg;
	private RelativeLayout mGuideLayout;

	/**
	 * Stays -1 until onActivityCreated, so the first performClick on the forum tab passes the
	 * tab's guard.
	 */
	private int mCurrTab = -1;
	/**
	 * Page instances reused by getItem; a slot stays null until its page is first requested.
	 */
	private Fragment[] mFragments = new Fragment[3];

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated");

		// The pages share the activity's fragment manager (support-v4 r7 has no child manager),
		// whose transaction is running now, so the adapter is set once it has finished. Until then
		// the tab click below leaves the pager at position 0, where the adapter starts.
		mViewPager.post(new Runnable() {
			public void run() {
				initViewPager();
			}
		});
		// mCurrTab is set again and the highlight drawn directly because onPageSelected is not
		// registered until initViewPager runs.
		mForumTab.performClick();
		mCurrTab = TAB_FORUM;
		updateSelectBg();

		// The guide overlay shows while the stored flag is false; tapping the overlay sets the
		// flag to true and hides it.
		if (!SettingUtils.getInstance().getQuanGuide()) {
			mGuideLayout.setVisibility(View.VISIBLE);
		} else {
			mGuideLayout.setVisibility(View.GONE);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.brilarix_fragment_quan_viewpager,
				container, false);

		mViewPager = (ViewPager) v.findViewById(R.id.quan_viewPager);

		mGuideLayout = (RelativeLayout) v.findViewById(R.id.guide_layout);
		mGuideLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingUtils.getInstance().setQuanGuide(true);
				mGuideLayout.setVisibility(View.GONE);
			}
		});

		mForumTab = (RelativeLayout) v.findViewById(R.id.forum_tab);
		mForumTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the tab that is already selected does nothing. Otherwise the highlight
				// is redrawn through onPageSelected, not in this listener.
				if (mCurrTab != TAB_FORUM) {
					mCurrTab = TAB_FORUM;
					mViewPager.setCurrentItem(mCurrTab);
				}
			}
		});
		mInfoTab = (RelativeLayout) v.findViewById(R.id.info_tab);
		mInfoTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrTab != TAB_INFO) {
					mCurrTab = TAB_INFO;
					mViewPager.setCurrentItem(mCurrTab);
				}
			}
		});
		mFollowTab = (RelativeLayout) v.findViewById(R.id.follow_tab);
		mFollowTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrTab != TAB_FOLLOW) {
					mCurrTab = TAB_FOLLOW;
					mViewPager.setCurrentItem(mCurrTab);
				}
			}
		});

		mSelectForumBg = (ImageView) v.findViewById(R.id.select_forum);
		mSelectInfoBg = (ImageView) v.findViewById(R.id.select_info);
		mSelectFollowBg = (ImageView) v.findViewById(R.id.select_follow);

		return v;
	}

	private void updateSelectBg() {
		// Any value other than TAB_FOLLOW or TAB_INFO, including the initial -1, highlights the
		// forum tab.
		if (mCurrTab == TAB_FOLLOW) {
			mSelectForumBg.setVisibility(View.INVISIBLE);
			mSelectInfoBg.setVisibility(View.INVISIBLE);
			mSelectFollowBg.setVisibility(View.VISIBLE);
		} else if (mCurrTab == TAB_INFO) {
			mSelectForumBg.setVisibility(View.INVISIBLE);
			mSelectInfoBg.setVisibility(View.VISIBLE);
			mSelectFollowBg.setVisibility(View.INVISIBLE);
		} else {
			mSelectForumBg.setVisibility(View.VISIBLE);
			mSelectInfoBg.setVisibility(View.INVISIBLE);
			mSelectFollowBg.setVisibility(View.INVISIBLE);
		}
	}

	private void initViewPager() {
		Log.d(TAG, "initViewPager()");
		mViewPager.setAdapter(new FragmentPagerAdapter(
				getFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				Log.d(TAG, "getItem() " + position);
				Fragment f = null;
				switch (position) {
				case TAB_FORUM:
					if (null == mFragments[TAB_FORUM]) {
						mFragments[TAB_FORUM] = new ForumFragment();
					}
					f = mFragments[TAB_FORUM];
					break;
				case TAB_INFO:
					if (null == mFragments[TAB_INFO]) {
						mFragments[TAB_INFO] = new InfoFragment();
					}
					f = mFragments[TAB_INFO];
					break;
				case TAB_FOLLOW:
					if (null == mFragments[TAB_FOLLOW]) {
						mFragments[TAB_FOLLOW] = new FollowFragment();
					}
					f = mFragments[TAB_FOLLOW];
					break;
				default:
					break;
				}
				return f;
			}

			@Override
			public int getCount() {
				return 3;
			}
		});

		// Registered only at this point, so a tab click made before the post runs changes mCurrTab
		// without redrawing the highlight.
		mViewPager.setOnPageChangeListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Runs after super.onDestroyView and passes Utils.removePages the cached page array, whose
		// slots are null for pages never built.
		Utils.removePages(this, mFragments);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		Log.d(TAG, "onPageSelected " + position);
		// position equals the tab constant, because getItem maps them one to one.
		mCurrTab = position;
		updateSelectBg();
	}
}
