/*
 * Loads a list of users page by page from one of several server endpoints, chosen by the
 * "category" argument, and shows them in a pull-to-refresh list through SearchListAdapter.
 * onCreateView inflates the layout and reads the arguments. onActivityCreated then builds the
 * adapter and listeners and asks for the current page, so it depends on the view and mCategory
 * already being set. Each pull calls nextPage. The shared mResponse callback clears the loading
 * flag, dismisses the dialog, appends the parsed users, advances mCurrPage and toggles the
 * "nothing" text.
 */
package com.brilarix.jahl.ui.Fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.R;
import com.brilarix.jahl.adapter.SearchListAdapter;
import com.brilarix.jahl.db.ChatHistoryDbManager;
import com.brilarix.jahl.msg.FavoriteUserSearchResult;
import com.brilarix.jahl.ui.MyInfoActivity;
import com.brilarix.jahl.ui.UserInfoActivity;
import com.brilarix.jahl.ui.UserListActivity;
import com.stay.pull.lib.PullToRefreshBase;
import com.stay.pull.lib.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListFragment extends ListFragment {
	private static final String TAG = UserListFragment.class.getSimpleName();

	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Page to ask for next, starting at 1; it advances only after a reply whose users all parsed,
	 * so a failed reply makes the next pull ask the same page again.
	 */
	private int mCurrPage = 1;
	private SearchListAdapter mListAdapter;
	/**
	 * Kept across screen rotation by setRetainInstance, and handed back to each new adapter in
	 * initUi.
	 */
	private ArrayList<FavoriteUserSearchResult> mUsersList = new ArrayList<FavoriteUserSearchResult>();
	private Activity myActivity;
	private int mCategory;
	/**
	 * Set once a reply brings an empty "usrs" array; after that sendRequest only completes the
	 * refresh and asks nothing.
	 */
	private boolean end = false;
	/** Set while a page is being asked; its answer clears it. */
	private boolean loading = false;
	private ProgressDialog mDialog;
	private TextView mNothing;
	/**
	 * Stays at the field default 0 unless the "admin" argument holds a value other than -1; a
	 * value of 0 or more makes the first page's success mark that session as read.
	 */
	private int admin;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The retained instance keeps mUsersList, mCurrPage and loading when the activity is
		// recreated, so a rotation resumes at the next unasked page instead of page 1.
		setRetainInstance(true);

		myActivity = getActivity();

		initUi();

		end = false;
		sendRequest(mCurrPage);
	}

	private void initUi() {
		ListView actualListView = mPullRefreshListView.getRefreshableView();

		mListAdapter = new SearchListAdapter(myActivity, mCategory);
		// After a rotation the retained users are shown at once, without waiting for a reply.
		if (!mUsersList.isEmpty()) {
			mListAdapter.setData(mUsersList);
		}
		actualListView.setAdapter(mListAdapter);

		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG, "onItemClick " + position);
				FavoriteUserSearchResult usr = (FavoriteUserSearchResult) mListAdapter
						.getItem(position);
				// Rows are opened only when the adapter returns an item for the position; the
				// signed-in user's own row opens MyInfoActivity rather than UserInfoActivity.
				if (usr != null) {
					long userId = usr.getUserId();
					if (userId == JApi.sharedAPI().getUserId()) {
						MyInfoActivity.startMe(myActivity);
					} else {
						UserInfoActivity.startMe(myActivity, userId);
					}
				}
			}
		});

		actualListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The adapter is marked as scrolling only during a fling; a touch drag or coming
				// to rest clears the mark.
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					mListAdapter.setScrolling(true);
					break;

				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					mListAdapter.setScrolling(false);
					break;

				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					mListAdapter.setScrolling(false);
					break;

				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.brilarix_activity_search_list_fragment, container,
				false);

		mPullRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.search_result_list);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					@Override
					public void onRefresh() {
						nextPage();
					}
				});

		mNothing = (TextView) view.findViewById(R.id.nothing);

		// Without arguments, mCategory stays 0 and admin stays 0.
		if (getArguments() != null) {
			if (getArguments().getInt("admin", -1) != -1) {
				admin = getArguments().getInt("admin", -1);
			}
			mCategory = getArguments().getInt("category", 0);
		}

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

	/**
	 * Asks for mCurrPage, which the last successful reply already advanced; after page 1 loads, a
	 * pull asks for page 2.
	 */
	private void nextPage() {
		sendRequest(mCurrPage);
	}

	private void sendRequest(int page) {

		// Pages past 50 are never asked; the refresh is still completed so the pull indicator
		// stops.
		if (end || mCurrPage > 50) {
			mPullRefreshListView.onRefreshComplete();
			return;
		}

		// The last argument makes the dialog cancelable by the user.
		mDialog = ProgressDialog.show(myActivity, null, "正在搜索", true, true);
		// A page still being asked (the dialog cancelled, or the screen turned) is not asked again:
		// its answer dismisses this dialog and completes the refresh.
		if (loading) {
			return;
		}
		loading = true;

		// mCategory selects which list of users is requested
		switch (mCategory) {
		case UserListActivity.CAT_LATEST_VISIT_ME:
			JApi.sharedAPI().sendFollowGetAction(myActivity,
					"/favorite_getMyVisitors.action", page, mResponse);
			break;

		case UserListActivity.CAT_LATEST_MY_FOLLOW:
			JApi.sharedAPI().sendFollowGetAction(myActivity,
					"/favorite_getMyFollows.action", page, mResponse);
			break;

		case UserListActivity.CAT_LATEST_FOLLOW_ME:
			JApi.sharedAPI().sendFollowGetAction(myActivity,
					"/favorite_getMyFollowers.action", page, mResponse);
			break;

		case UserListActivity.CAT_LATEST_MY_LIKE:
			JApi.sharedAPI().sendFollowGetAction(myActivity,
					"/favorite_getMyFavorites.action", page, mResponse);
			break;

		case UserListActivity.CAT_LATEST_LIKE_ME:
			JApi.sharedAPI().sendFollowGetAction(myActivity,
					"/favorite_getMyFavoritors.action", page, mResponse);
			break;

		case UserListActivity.CAT_LATEST_ZAN_ME:
			JApi.sharedAPI().sendFollowGetAction(myActivity,
					"/userstate_getZanMe.action", page, mResponse);
			break;

		case UserListActivity.CAT_LATEST_HI_ME:
			JApi.sharedAPI().sendFollowGetAction(myActivity,
					"/user_sayHi2Me.action", page, mResponse);
			break;

		// The two search categories tell the adapter to hide login times.
		case UserListActivity.CAT_SEARCH_BY_DEFAULT:
			mListAdapter.showLoginTime(false);

			JApi.sharedAPI().search(myActivity,
					"/search_bydefault.action", mCurrPage,
					mResponse);

			break;

		case UserListActivity.CAT_SEARCH_ONLINE:
			mListAdapter.showLoginTime(false);

			JApi.sharedAPI().search(myActivity,
					"/search_online.action", mCurrPage,
					mResponse);

			break;

		// The two zan categories read "stateId" from the arguments, so they need arguments to be
		// set.
		case UserListActivity.CAT_LATEST_ZAN_STATE:
			JApi.sharedAPI().getUserStateZans(myActivity,
					getArguments().getString("stateId"), mCurrPage, mResponse);
			break;

		case UserListActivity.CAT_LATEST_ZAN_SUBJECT:
			JApi.sharedAPI().getSubjectZans(myActivity,
					getArguments().getString("stateId"), mCurrPage, mResponse);
			break;

		default:
			break;
		}
	}

	/**
	 * One callback serves every category; onHit ignores its data, and only the three result
	 * methods below update the screen.
	 */
	private JApi.JApiResponse mResponse = new JApi.JApiResponse() {

		@Override
		public void onHit(String jsonReply) {
		}

		@Override
		public void onResponseSuccess(String jsonReply) {
			loading = false;
			mDialog.dismiss();
			mPullRefreshListView.onRefreshComplete();

			// Page 1 with admin 0 or more updates the session's system read state in
			// ChatHistoryDbManager.
			if ((mCurrPage == 1) && (admin >= 0)) {
				ChatHistoryDbManager.getInstance(myActivity)
						.updateSystemReadStateBySession(0, admin, admin);
			}

			try {
				JSONObject json = new JSONObject(jsonReply);
				JSONArray usrArray = json.getJSONArray("usrs");
				// A missing "usrs" key throws and is caught below. An empty array ends paging but
				// still runs the finally block.
				if ((usrArray == null) || (usrArray.length() <= 0)) {
					end = true;
					return;
				}

				// Page 1 replaces the list; later pages append to it.
				if (mCurrPage == 1) {
					mUsersList.clear();
				}

				for (int i = 0; i < usrArray.length(); i++) {
					JSONObject obj = usrArray.getJSONObject(i);

					FavoriteUserSearchResult result = new FavoriteUserSearchResult(
							obj);

					mUsersList.add(result);
				}
				// Reached only after every user parsed, so a JSONException leaves the page number
				// unchanged.
				mCurrPage++;

				mListAdapter.setData(mUsersList);

			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// Runs on every path, including an empty reply and a parse error, so the "nothing"
				// text always matches the list.
				if (mUsersList.size() == 0) {
					mNothing.setVisibility(View.VISIBLE);
					mNothing.setText(R.string.nothing);
				} else {
					mNothing.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void onResponseFail(String jsonReply, int ret, String errorMessage) {
			// A failed reply leaves mCurrPage and end unchanged, so the next pull retries the same
			// page.
			loading = false;
			mDialog.dismiss();
			mPullRefreshListView.onRefreshComplete();

			if (mUsersList.size() == 0) {
				mNothing.setVisibility(View.VISIBLE);
				mNothing.setText(R.string.nothing);
			} else {
				mNothing.setVisibility(View.GONE);
			}
		}

		@Override
		public void onRequestFailed(String jsonReply) {
			loading = false;
			mDialog.dismiss();
			mPullRefreshListView.onRefreshComplete();

			if (mUsersList.size() == 0) {
				mNothing.setVisibility(View.VISIBLE);
			} else {
				mNothing.setVisibility(View.GONE);
			}
		}
	};
}
