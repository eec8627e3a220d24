/*
 * Shows a paged list of notices loaded through JApi.getNewNotice, with mCurrentPage as the next
 * page to request. Each time the pager makes this page visible it reloads from page 1, calls
 * ChatHistoryDbManager.updateSystemReadStateBySession and asks HomeActivity to check unread
 * messages. Stopping a scroll with the last row visible requests the next page. Replies turn the
 * "usrs" array into ChatNotice objects kept in mNotices and shown by the adapter, and a row tap
 * opens UserInfoActivity for that notice's user.
 */
package com.brilarix.jahl.ui.Fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.R;
import com.brilarix.jahl.adapter.ChatNoticeAdapter;
import com.brilarix.jahl.db.ChatHistoryDbManager;
import com.brilarix.jahl.entity.ChatNotice;
import com.brilarix.jahl.ui.HomeActivity;
import com.brilarix.jahl.ui.UserInfoActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatNoticeFragment extends Fragment implements AdapterView.OnItemClickListener {
	protected static final String TAG = ChatNoticeFragment.class.getSimpleName();
	private View view;
	private ListView mChatNoticeListView;
	private ChatNoticeAdapter mAdapter;
	/**
	 * Set by casting the host in onActivityCreated, so the host must be a HomeActivity.
	 */
	private HomeActivity activity;
	/**
	 * Advanced only after a reply with at least one notice, so an empty or failed reply leaves the
	 * same page to be requested again.
	 */
	private int mCurrentPage = 1;
	private boolean end = false;
	/**
	 * Holds every loaded page in order; the same list is passed to the adapter after each load.
	 */
	private ArrayList<ChatNotice> mNotices = new ArrayList<ChatNotice>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (HomeActivity) getActivity();
		initView();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Relies on activity from onActivityCreated; checkUnreadMessage is called after the
		// database update, so any check it makes follows that update.
		if (isVisibleToUser) {
			firstPage();
			ChatHistoryDbManager.getInstance(activity).updateSystemReadStateBySession(0L, 100, 109);
			activity.checkUnreadMessage();
		}
	}
	private void firstPage() {
		// Page 1 makes the success handler clear mNotices before adding, so the list is rebuilt
		// rather than extended.
		mCurrentPage = 1;
		sendGetChatNotice();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.brilarix_fragment_chat_viewpager2, container, false);
		mChatNoticeListView = (ListView) view.findViewById(R.id.notice_listView);
		mChatNoticeListView.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void initView() {
		mAdapter = new ChatNoticeAdapter(activity);
		mChatNoticeListView.setAdapter(mAdapter);
		mChatNoticeListView.setOnItemClickListener(this);
		mChatNoticeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// 当不滚动时
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// True when the last row is on screen: with 20 rows, last visible position 19
					// equals 20 - 1. An empty list also matches, as -1 equals 0 - 1.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						sendGetChatNotice();
					}
					mAdapter.setScrolling(false);
					break;

				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					// Only a fling counts as scrolling for the adapter; a finger-held scroll
					// clears the flag just as idle does.
					mAdapter.setScrolling(false);
					break;

				// 正在滚动时
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					mAdapter.setScrolling(true);
					break;
				}

			}
		});
	}

	private void sendGetChatNotice() {
		// Indeterminate and cancelable; every callback below dismisses it if it is still showing.
		final ProgressDialog dialog = ProgressDialog.show(activity, null, "请稍候...", true, true);
		JApi.sharedAPI().getNewNotice(activity, mCurrentPage, new JApi.JApiResponse() {

			@Override
			public void onResponseSuccess(String jsonReply) {
				try {
					JSONObject json = new JSONObject(jsonReply);
					JSONArray noticeArray = json.getJSONArray("usrs");
					if (noticeArray != null && noticeArray.length() > 0) {
						// Example: page 1 with 10 notices leaves 10 in the list and mCurrentPage
						// at 2; page 2 with 5 more appends to 15 and moves on to 3.
						if (mCurrentPage == 1) {
							mNotices.clear();
						}
						for (int i = 0; i < noticeArray.length(); i++) {
							JSONObject obj = noticeArray.getJSONObject(i);
							ChatNotice mChatNotice = new ChatNotice(obj);
							mNotices.add(mChatNotice);
						}
						mCurrentPage++;
						mAdapter.setData(mNotices);
					} else {
						end = true;
					}
				} catch (JSONException e) {
					// A missing or non-array "usrs" entry throws at getJSONArray, before the list
					// is touched.
					MobclickAgent.reportError(activity, "动态数据格式出错!");
					e.printStackTrace();
				} finally {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}

			@Override
			public void onResponseFail(String jsonReply, int code, String msg) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}

			@Override
			public void onRequestFailed(String jsonReply) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}

			@Override
			public void onHit(String jsonReply) {
				try {
					JSONObject json = new JSONObject(jsonReply);
					JSONArray noticeArray = json.getJSONArray("usrs");
					if (noticeArray != null && noticeArray.length() > 0) {
						mNotices.clear();
						for (int i = 0; i < noticeArray.length(); i++) {
							JSONObject obj = noticeArray.getJSONObject(i);
							ChatNotice mChatNotice = new ChatNotice(obj);
							mNotices.add(mChatNotice);
						}
						mAdapter.setData(mNotices);
					}
				} catch (JSONException e) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				} finally {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d(TAG, "onItemClick "+position);
		// The cast assumes the adapter's items are ChatNotice objects.
		ChatNotice cn = (ChatNotice) mAdapter.getItem(position);
		UserInfoActivity.startMe(activity, cn.getUserId());
	}
}
