/*
 * Hosts a two-page ViewPager of recent chats and notices under two tab buttons, each with an
 * indicator image marking the selected tab. A tab click or a swipe ends in updateSelectBg, which
 * shows the indicator for mCurrTab. The adapter creates the page fragments on demand and caches
 * them in mFragments, so messageIncoming can reach the chat page and onDestroyView can hand them
 * to Utils.removePages. The adapter is installed from a posted runnable, so no page exists right
 * after onActivityCreated.
 */
package com.brilarix.jahl.ui.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brilarix.jahl.R;
import com.brilarix.jahl.utils.Utils;

public class ChatFragment2 extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener {
	protected static final String TAG = ChatFragment2.class.getSimpleName();
	private static final int TAB_CHAT = 0;
	private static final int TAB_NOTICE = 1;
	/**
	 * -1 means no tab has been chosen yet; updateSelectBg leaves both indicators as laid out for
	 * that value.
	 */
	private int mCurrTab = -1;
	private View view;
	private RelativeLayout mMessageBtn;
	private RelativeLayout mNoticeBtn;
	private ImageView mMsg_repeat;
	private ImageView mNoti_repeat;
	private ImageView mUnreadMsgIv;
	private ImageView mUnreadNoticeIv;
	private ViewPager mViewPager;
	/**
	 * Indexed by the TAB_ constants; a slot stays null until the adapter first asks for that
	 * position.
	 */
	private Fragment[] mFragments = new Fragment[2];

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so mViewPager and the indicator views are already assigned
		// here. The pages share the activity's fragment manager (support-v4 r7 has no child
		// manager), whose transaction is running now, so the adapter is set once it has finished.
		mViewPager.post(new Runnable() {
			public void run() {
				initViewPager();
			}
		});
		// The pager starts on position 0 and onPageSelected does not fire for that first page, so
		// the chat indicator is set here directly.
		mCurrTab = TAB_CHAT;
		updateSelectBg();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.brilarix_fragment_chat, container, false);
		mViewPager = (ViewPager) view.findViewById(R.id.chat_viewpager);
		// Needs view assigned above, since every lookup in initViews searches it.
		initViews();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Utils.removePages(this, mFragments);
	}

	private void initViewPager() {
		Log.d(TAG, "initViewPager()");
		// The pages are nested fragments (in the activity's manager, see onDestroyView). The count
		// of 2 must match mFragments and the TAB_ constants.
		mViewPager.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {
			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public Fragment getItem(int position) {
				Log.d(TAG, "getItem() " + position);
				// Returns the cached instance when one exists, so a repeat call for a position
				// yields the same fragment; a position other than the two tabs returns null.
				Fragment f = null;

				switch (position) {
				case TAB_CHAT:
					if (mFragments[TAB_CHAT] == null) {
						mFragments[TAB_CHAT] = new ChatRecentFragment();
					}
					f = mFragments[TAB_CHAT];
					break;
				case TAB_NOTICE:
					if (mFragments[TAB_NOTICE] == null) {
						mFragments[TAB_NOTICE] = new ChatNoticeFragment();
					}
					f = mFragments[TAB_NOTICE];
					break;
				}

				return f;
			}
		});

		mViewPager.setOnPageChangeListener(this);
	}

	private void initViews() {
		mMessageBtn = (RelativeLayout) view.findViewById(R.id.chat_message_layout);
		mNoticeBtn = (RelativeLayout) view.findViewById(R.id.chat_notice_layout);
		mMsg_repeat = (ImageView) view.findViewById(R.id.chat_message_repeat);
		mNoti_repeat = (ImageView) view.findViewById(R.id.chat_notice_repeat);
		mUnreadMsgIv = (ImageView) view.findViewById(R.id.msg_unRead);
		mUnreadNoticeIv = (ImageView) view.findViewById(R.id.notice_unRead);

		mMessageBtn.setOnClickListener(this);
		mNoticeBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.chat_message_layout:
			// setCurrentItem reaches onPageSelected only if the page actually changes; the
			// visibility calls here show the indicator either way.
			mViewPager.setCurrentItem(TAB_CHAT);
			mMsg_repeat.setVisibility(View.VISIBLE);
			mNoti_repeat.setVisibility(View.INVISIBLE);
			break;

		case R.id.chat_notice_layout:
			mViewPager.setCurrentItem(TAB_NOTICE);
			mMsg_repeat.setVisibility(View.INVISIBLE);
			mNoti_repeat.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		mCurrTab = position;
		updateSelectBg();
	}

	private void updateSelectBg() {
		if (mCurrTab == TAB_CHAT) {
			mMsg_repeat.setVisibility(View.VISIBLE);
			mNoti_repeat.setVisibility(View.INVISIBLE);
		} else if (mCurrTab == TAB_NOTICE) {
			mMsg_repeat.setVisibility(View.INVISIBLE);
			mNoti_repeat.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void messageIncoming(long senderId, String senderName, int voiceLength, String message) {
		// Messages are dropped while the chat page has not been created; the cast holds because
		// only ChatRecentFragment is ever stored in that slot.
		if (mFragments[TAB_CHAT] != null) {
			((ChatRecentFragment) mFragments[TAB_CHAT]).messageIncoming(senderId, senderName, voiceLength, message);
		}
	}

	public void setUnreadMsgFlag(boolean visible) {
		// Usable only after onCreateView, which looks up the image view; INVISIBLE keeps its space
		// in the layout.
		if (visible) {
			mUnreadMsgIv.setVisibility(View.VISIBLE);
		} else {
			mUnreadMsgIv.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setUnreadNoticeFlag(boolean visible) {
		if (visible) {
			mUnreadNoticeIv.setVisibility(View.VISIBLE);
		} else {
			mUnreadNoticeIv.setVisibility(View.INVISIBLE);
		}
	}
}
