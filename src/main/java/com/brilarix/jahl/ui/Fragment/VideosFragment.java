/*
 * Shows a paged list of the newest videos, loading a page when this fragment becomes visible to
 * the user and again whenever a scroll stops with the last row in view. nextPage asks JApi for
 * page mCurrPage, and getVideos adds the reply to mVideoList, advances the page and gives the
 * whole list to the adapter. Loading stops once the list holds 200 videos, a reply has no videos,
 * or the page number passes 50. Tapping a row opens the poster's profile, or the own-info screen
 * when the poster is the signed-in user, and a guide overlay shows until it is tapped once.
 */
package com.brilarix.jahl.ui.Fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.R;
import com.brilarix.jahl.adapter.VideosListAdapter;
import com.brilarix.jahl.msg.Videos;
import com.brilarix.jahl.ui.MyInfoActivity;
import com.brilarix.jahl.ui.MySpecialActivity;
import com.brilarix.jahl.ui.UserInfoActivity;
import com.brilarix.jahl.utils.SettingUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideosFragment extends ListFragment{
	private static final String TAG = VideosFragment.class.getSimpleName();
	private View mGuideView;
	private TextView mVipFooter;
	private VideosListAdapter mVideosAdapter;
	private ListView mListView;
	/**
	 * Every video loaded so far, in arrival order; each adapter update is given this same list.
	 */
	private ArrayList<Videos> mVideoList = new ArrayList<Videos>();
	private Activity myActivity;
	private ProgressDialog mDialog;
	/**
	 * Once true, nextPage and sendRequest send nothing more; onActivityCreated resets it.
	 */
	private boolean end = false;
	/**
	 * One-based page for the next request; getVideos advances it only after a non-empty reply.
	 */
	private int mCurrPage = 1;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// myActivity and mListView must be set before initUi, which uses both.
		myActivity = getActivity();
		mListView = getListView();
		end = false;
		initUi();
		// A pager may have made this page visible before its view was there.
		if (getUserVisibleHint()) {
			// Calling it again lets the guide check and first page load run now that getView() is
			// no longer null.
			setUserVisibleHint(true);
		}
	}
	

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// mGuideView only exists after onCreateView, hence the view check; each visible call asks
		// for one more page, so coming back to this page can load the next page.
		if(isVisibleToUser && getView() != null){
			if(!SettingUtils.getInstance().shownVideoGuide()){
				mGuideView.setVisibility(View.VISIBLE);
			}else{
				mGuideView.setVisibility(View.GONE);
			}
			nextPage();
		}
	}
	
	private void initUi(){
		mVideosAdapter = new VideosListAdapter(myActivity);
		LayoutInflater inflater = (LayoutInflater) myActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footer = inflater.inflate(R.layout.brilarix_footer_more, null);
		// The footer is added before setAdapter, as older platform versions require, so the list
		// wraps the adapter together with the footer row.
		mListView.addFooterView(footer);
		mListView.setAdapter(mVideosAdapter);
		
		mVipFooter = (TextView) footer.findViewById(R.id.vip);
		mVipFooter.setVisibility(View.GONE);
		
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new  Intent(myActivity,MySpecialActivity.class);
				startActivity(intent);
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Log.d(TAG, "onItemClick " + position);
				Videos video = (Videos) mVideosAdapter.getItem(position);
				if (video != null) {
					long userId = video.getUserId();
					// Compares the poster with the signed-in user's id to choose between the
					// own-info screen and another user's screen.
					if (userId == JApi.sharedAPI().getUserId()) {
						MyInfoActivity.startMe(myActivity);
					} else {
						UserInfoActivity.startMe(myActivity, userId);
					}
				}
			}
		});
		
		mListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_FLING:
					// The adapter is told a fling is running; idle and touch scrolling both clear
					// it.
					mVideosAdapter.setScrolling(true);
					break;
				case OnScrollListener.SCROLL_STATE_IDLE:
					// getCount includes the footer, so the last index is the footer row; for
					// example 20 videos give count 21, and stopping with position 20 visible
					// requests the next page.
					if(view.getLastVisiblePosition() == view.getCount()-1){
						nextPage();
					}
					mVideosAdapter.setScrolling(false);
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					mVideosAdapter.setScrolling(false);
					break;
				}
			}
		});
	}
	
	private void nextPage() {
		// Caps the list at 200 videos: reaching it sets end for good, even if the server has more.
		if(mVideoList.size() >= 200){
			end = true;
		}
		if(!end){
			sendRequest(mCurrPage);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.brilarix_activity_vip_user_list_fragment, container, false);
		mGuideView = view.findViewById(R.id.guide_layout);
		mGuideView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SettingUtils.getInstance().setVideoGuide(true);
				mGuideView.setVisibility(View.GONE);
			}
		});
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
	
	private void sendRequest(int page) {
		// Pages past 50 are never requested; the dialog is cancelable, and every callback of
		// mVideoResponse dismisses it.
		if(!end && mCurrPage <= 50){
			mDialog = ProgressDialog.show(myActivity, null, "正在搜索", true, true);
			JApi.sharedAPI().getNewestVideo(myActivity, page, mVideoResponse);
		}
	}

	/**
	 * Callbacks for getNewestVideo. onResponseSuccess goes through getVideos, which handles paging
	 * and end; onHit parses the same "videos" array but only appends, without clearing on page 1,
	 * advancing mCurrPage or setting end.
	 */
	private JApi.JApiResponse mVideoResponse = new JApi.JApiResponse() {
		@Override
		public void onResponseSuccess(String jsonReply) {
			// The reply is applied before the dialog is dismissed.
			getVideos(jsonReply);
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}
		@Override
		public void onResponseFail(String jsonReply, int ret, String errorMessage) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}
		@Override
		public void onRequestFailed(String jsonReply) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}
		@Override
		public void onHit(String jsonReply) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			try {
				// A missing "videos" key throws JSONException, which is dropped here, leaving the
				// list unchanged.
				JSONObject jobj = new JSONObject(jsonReply);
				JSONArray videoArray = jobj.getJSONArray("videos");
				if (videoArray != null && videoArray.length() > 0) {
					for (int i = 0; i < videoArray.length(); i++) {
						JSONObject obj = videoArray.getJSONObject(i);
						Videos videoObj = new Videos(obj);
						mVideoList.add(videoObj);
					}
					mVideosAdapter.update(mVideoList);
				}
			} catch (JSONException e) {
			}
		}
	};
	
	/**
	 * Applies a successful reply. A parse failure changes nothing, so the next trigger asks for
	 * the same page again; an empty array sets end, so nextPage stops requesting.
	 */
	private void getVideos(String jsonReply){
		try {
			JSONObject jobj = new JSONObject(jsonReply);
			JSONArray videoArray = jobj.getJSONArray("videos");
			if (videoArray != null && videoArray.length() > 0) {
				// On page 1 the list is replaced rather than appended to.
				if(mCurrPage == 1){
					mVideoList.clear();
				}
				for (int i = 0; i < videoArray.length(); i++) {
					JSONObject obj = videoArray.getJSONObject(i);
					Videos videoObj = new Videos(obj);
					mVideoList.add(videoObj);
				}
				// Advanced only after videos were added: a 20-item reply to page 3 makes the next
				// request ask for page 4.
				mCurrPage++;
				mVideosAdapter.update(mVideoList);
			}else{
				end = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		return;
	}
}
