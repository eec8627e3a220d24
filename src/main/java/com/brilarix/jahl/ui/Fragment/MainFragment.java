/*
 * Builds a two-page pager whose fragments are created lazily by the adapter and cached in
 * mFragments, indexed by the page constants. The adapter is set only after a post to the pager,
 * because it uses the activity's fragment manager, and the same cached pages are handed to
 * Utils.removePages in onDestroyView.
 */
package com.brilarix.jahl.ui.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilarix.jahl.R;
import com.brilarix.jahl.utils.Utils;
import com.brilarix.jahl.ui.SearchActivity;

/**
 * HomeActivity's default tab: pages of hot members and of the newest videos, with a search button
 * that opens SearchActivity.
 */
public class MainFragment extends Fragment {

	private static final int PAGE_HOT_MEMBER = 0;
	private static final int PAGE_VIDEOS = 1;

	/**
	 * Cache of the page fragments, filled on first getItem; index 0 is hot members and 1 is
	 * videos.
	 */
	private Fragment[] mFragments = new Fragment[2];
	private ViewPager mViewPager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.brilarix_fragment_main, container, false);
		v.findViewById(R.id.brilarix_top_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getActivity(), SearchActivity.class));
			}
		});
		mViewPager = (ViewPager) v.findViewById(R.id.viewPager);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// support-v4 r7 has no child fragment manager, so the pages go in the activity's manager,
		// whose transaction is running now: the adapter is set once it has finished.
		mViewPager.post(new Runnable() {
			public void run() {
				initViewPager();
			}
		});
	}

	private void initViewPager() {
		// The hot members come first: VideosFragment needs its view before it becomes visible.
		mViewPager.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Reusing the cached instance keeps one fragment per page and lets onDestroyView
				// hand exactly these to removePages.
				if (mFragments[position] == null) {
					mFragments[position] = position == PAGE_HOT_MEMBER ? new HotMemberFragment()
							: new VideosFragment();
				}
				return mFragments[position];
			}

			@Override
			public int getCount() {
				// Must match the length of mFragments; a bigger count would index past the array.
				return 2;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				// Any position other than PAGE_VIDEOS gets the hot-members title.
				return position == PAGE_VIDEOS ? "最新视频" : "热门会员";
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Utils.removePages(this, mFragments);
	}
}
