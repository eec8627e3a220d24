/*
 * Shows one user's posted states a page at a time, with a first/previous/next/last bar of text
 * views styled as links. The navigation methods move mCurrentPage first and then call
 * sendGetUserStateRequest, whose callback reads mCurrentPage and mShownPage to decide whether to
 * replace the list or add to it. The callback then calls updateNavigate to enable the buttons. The
 * publish button is shown only on the signed-in user's own list, and a successful publish reloads
 * page 1.
 */
package com.brilarix.jahl.ui.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilarix.jahl.ForumReplyListView;
import com.brilarix.jahl.JApi;
import com.brilarix.jahl.R;
import com.brilarix.jahl.adapter.UserStatesAdapter;
import com.brilarix.jahl.msg.ExUserState;
import com.brilarix.jahl.ui.PublishStateDialogActivity;
import com.brilarix.jahl.utils.SettingUtils;
import com.brilarix.jahl.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStateFragment2 extends ListFragment {
	private static final String TAG = UserStateFragment2.class.getSimpleName();
	/**
	 * Matches the publish screen's result in onActivityResult.
	 */
	private static final int REQUEST_CODE_PUBLISH = 19;

	private Activity activity;
	/**
	 * Page asked by the latest request; the navigation methods change it before each request.
	 */
	private int mCurrentPage = 1;
	/** The page whose states were last put in the list. */
	private int mShownPage;
	private TextView mFirstBtn;
	private TextView mLastBtn;
	private TextView mPrevBtn;
	private TextView mNextBtn;
	private long mUserId;
	private TextView mPublishBtn;
	private UserStatesAdapter mStatesAdapter;
	private ForumReplyListView mInnerListView;
	private int mStatesNumber;
	private LinearLayout mNavigateBar;
	/**
	 * Set by an empty reply; it blocks nextPage and every request until firstPage or previousPage
	 * clears it.
	 */
	private boolean end = false;
	private ArrayList<ExUserState> mStates = new ArrayList<ExUserState>();
	/**
	 * Kept from onCreateView because init looks up the navigation views in it.
	 */
	private View view;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity = getActivity();

		// Without the "userId" argument the id stays 0.
		if (getArguments() != null) {
			mUserId = getArguments().getLong("userId");
		}

		init();

		if (mUserId != SettingUtils.getInstance().getMyUserId()) {
			mPublishBtn.setVisibility(View.GONE);
		} else {
			mPublishBtn.setVisibility(View.VISIBLE);
		}

		mPublishBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Publishing needs a head photo pass of at least 2 and VIP status; otherwise the
				// matching prompt is shown and nothing opens.
				if (SettingUtils.getInstance().getHeadPhotoPass() < 2) {
					Utils.promptHeadphoto(activity);
				} else if (!SettingUtils.getInstance().imVip()) {
					Utils.promptVip(activity, SettingUtils.getInstance()
							.getMyGender(), "成为VIP可无限制发动态展示自己哦！");
				} else {
					Intent intent = new Intent(activity,
							PublishStateDialogActivity.class);
					intent.putExtra("category", PublishStateDialogActivity.CAT_STATE);
					startActivityForResult(intent, REQUEST_CODE_PUBLISH);

				}
			}
		});

		firstPage();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.brilarix_fragment_user_state2,
				container, false);

		mPublishBtn = (TextView) view.findViewById(R.id.publish_btn);

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		// Results other than RESULT_OK reach the superclass without reloading.
		if (resultCode != Activity.RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		switch (requestCode) {
		case REQUEST_CODE_PUBLISH:
			firstPage();
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void init() {
		// The cast requires the layout's list to be a ForumReplyListView.
		mInnerListView = (ForumReplyListView) getListView();

		mStatesAdapter = new UserStatesAdapter(activity, (mUserId == SettingUtils
				.getInstance().getMyUserId()));
		mInnerListView.setAdapter(mStatesAdapter);

		mNavigateBar = (LinearLayout) view.findViewById(R.id.navigate);
		// Hidden until a reply arrives and updateNavigate decides which buttons apply.
		mNavigateBar.setVisibility(View.GONE);
		mFirstBtn = (TextView) view.findViewById(R.id.first);
		mFirstBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				firstPage();
			}
		});

		mPrevBtn = (TextView) view.findViewById(R.id.previous);
		mPrevBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				previousPage();
			}
		});

		mNextBtn = (TextView) view.findViewById(R.id.next);
		mNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				nextPage();
			}
		});

		mLastBtn = (TextView) view.findViewById(R.id.last);
		mLastBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The last page is derived from mStatesNumber: 25 states gives 25 / 10 + 1 = 3.
				lastPage(mStatesNumber / 10 + 1);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void firstPage() {
		// Clears end so a reload works after an earlier empty page.
		end = false;
		mCurrentPage = 1;
		sendGetUserStateRequest(mCurrentPage);
	}

	public void nextPage() {
		Log.d(TAG, "nextPage()");
		if (end) {
			return;
		}

		// The page moves before the reply arrives. With pages 1 and 2 shown, next asks for 3; an
		// empty reply leaves mCurrentPage at 3 with next and last disabled, and previous goes back
		// to 2.
		mCurrentPage++;
		sendGetUserStateRequest(mCurrentPage);
	}

	private void previousPage() {
		// Stops at page 1, and clears end so moving back is allowed after an empty page.
		if (mCurrentPage == 1) {
			return;
		}
		end = false;
		mCurrentPage--;
		sendGetUserStateRequest(mCurrentPage);
	}

	private void lastPage(int page) {
		mCurrentPage = page;
		sendGetUserStateRequest(mCurrentPage);
	}

	private void sendGetUserStateRequest(int page) {
		Log.d(TAG, "sendGetUserStateRequest " + page);

		if (end || mCurrentPage > 50) {
			return;
		}

		// The bar stays hidden while a request is out and is shown again by updateNavigate.
		mNavigateBar.setVisibility(View.GONE);

		JApi.sharedAPI().getUserStates(activity, mUserId, mCurrentPage,
				new JApi.JApiResponse() {
					@Override
					public void onHit(String jsonReply) {
						// Replaces the whole list with the states in the data it is given,
						// whatever the page, and leaves the navigation bar alone; empty or
						// malformed data is ignored.
						try {
							JSONObject json = new JSONObject(jsonReply);
							JSONArray stateArray = json.getJSONArray("states");
							if ((stateArray == null)
									|| (stateArray.length() <= 0)) {
								return;
							}

							mStates.clear();

							for (int i = 0; i < stateArray.length(); i++) {
								JSONObject obj = stateArray.getJSONObject(i);
								ExUserState exUserState = new ExUserState(obj);
								mStates.add(exUserState);
							}
							mStatesAdapter.setData(mStates);

							// Resizes the list to the height of its rows after each data change.
							Utils.setListViewHeightBasedOnChildren(mInnerListView);

						} catch (JSONException e) {
						}
					}

					@Override
					public void onResponseSuccess(String jsonReply) {

						try {
							JSONObject json = new JSONObject(jsonReply);
							JSONArray stateArray = json.getJSONArray("states");
							if ((stateArray == null)
									|| (stateArray.length() <= 0)) {
								// An empty page sets end and keeps the list; the buttons come back
								// with next and last disabled.
								end = true;
								updateNavigate(mCurrentPage, end);
								return;
							}

							// Page 1 and a page that does not follow the one shown (previous, last)
							// replace the list; the next page appends to it.
							if (mCurrentPage == 1 || mCurrentPage != mShownPage + 1) {
								mStates.clear();
							}
							mShownPage = mCurrentPage;
							
							for (int i = 0; i < stateArray.length(); i++) {
								JSONObject obj = stateArray.getJSONObject(i);
								ExUserState exUserState = new ExUserState(obj);
								mStates.add(exUserState);
							}
							mStatesAdapter.setData(mStates);

							Utils.setListViewHeightBasedOnChildren(mInnerListView);

							// The end flag is false here, because the empty case returned above.
							updateNavigate(mCurrentPage, end);
						} catch (JSONException e) {
							// Malformed data is reported through MobclickAgent, and the list and
							// bar are left as they were.
							MobclickAgent.reportError(activity, "动态数据格式出错!");
							e.printStackTrace();
						}
					}

					// Failures change nothing, so the bar hidden before the request stays hidden.
					@Override
					public void onResponseFail(String jsonReply, int ret,
							String errorMessage) {
					}

					@Override
					public void onRequestFailed(String jsonReply) {
					}
				});
	}

	/**
	 * An empty first page hides the bar. Otherwise first is always enabled, next and last follow
	 * complete, and previous is enabled only past page 1.
	 */
	public void updateNavigate(int page, boolean complete) {
		if ((page == 1) && complete) {
			mNavigateBar.setVisibility(View.GONE);
			return;
		}

		mNavigateBar.setVisibility(View.VISIBLE);
		enableBtn(mFirstBtn);

		if (complete) {
			disableBtn(mNextBtn);
			disableBtn(mLastBtn);
		} else {
			enableBtn(mNextBtn);
			enableBtn(mLastBtn);
		}

		if (page > 1) {
			enableBtn(mPrevBtn);
		} else {
			disableBtn(mPrevBtn);
		}
	}

	/**
	 * Saves the plain text in the tag before underlining it, so disableBtn can bring back the
	 * plain text.
	 */
	private void enableBtn(TextView tv) {
		tv.setEnabled(true);
		String t = tv.getText().toString();
		tv.setText(Html.fromHtml("<u>" + t + "</u>"));
		tv.setTextColor(Color.BLUE);
		tv.setTag(t);
	}

	private void disableBtn(TextView tv) {
		tv.setEnabled(false);
		tv.setTextColor(Color.GRAY);
		// The tag is null on a button that was never enabled, and its text is then left as it is.
		String t = (String) tv.getTag();
		if (t != null) {
			tv.setText(t);
		}
	}
}
