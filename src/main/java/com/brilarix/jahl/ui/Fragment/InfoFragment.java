/*
 * Builds a list screen of user states with a header card and a footer link. onActivityCreated
 * wires up the list in init, then asks JApi for page 1 of the states and for a ZhuanKan record.
 * Each request shows a cancelable progress dialog that its callbacks dismiss. mCurrentPage, end
 * and mStates are shared by the scroll listener and the response callbacks: each non-empty page is
 * appended and moves the page number on, while an empty page stops further loading. The ZhuanKan
 * reply is parsed into mZhuanKanObj and copied into the header views by fillZhuanKan.
 */
package com.brilarix.jahl.ui.Fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApi.JApiResponse;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.adapter.AllStatesAdapter;
import com.brilarix.jahl.msg.ExUserState;
import com.brilarix.jahl.msg.ZhuanKan;
import com.brilarix.jahl.ui.MySpecialActivity;
import com.brilarix.jahl.ui.UserInfoActivity;
import com.brilarix.jahl.utils.SettingUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows every user's states in a list loaded page by page. A new page is requested when scrolling
 * stops at the bottom. The ZhuanKan views sit in the list's header and stay hidden until
 * fillZhuanKan has data.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class InfoFragment extends ListFragment {

	private static final String TAG = InfoFragment.class.getSimpleName();

	private Activity activity;

	/**
	 * Number of the next page to request. It starts at 1 and goes up by one after each non-empty
	 * page, and requests stop once it passes 50, so at most 50 pages load.
	 */
	private int mCurrentPage = 1;
	/**
	 * Set when a reply holds an empty states array; while it is true, sendGetAllUserStateRequest
	 * sends nothing. Only onActivityCreated resets it to false.
	 */
	private boolean end = false;

	// 所有动态列表
	private ArrayList<ExUserState> mStates = new ArrayList<ExUserState>();

	private AllStatesAdapter mStatesAdapter;

	private LayoutInflater mInflater;

	private View mZhuanKanLayout;
	private TextView mZhuanKanNumber;
	private TextView mZhuanKan;
	private ImageView mZhuanKanHeadPhoto;
	private ImageView mZhuanKanGo;
	private TextView mZhuanKanName;
	private TextView mZhuanKanAge;
	private TextView mZhuanKanLocation;
	private TextView mZhuanKanIntro;

	/**
	 * Parsed header record; it stays null if the reply fails or cannot be parsed, and then
	 * fillZhuanKan changes nothing.
	 */
	protected ZhuanKan mZhuanKanObj;

	private ListView mInnerListView;
	private TextView mVipFooter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated");

		// activity and mInflater must be set before init, which uses both. init must run before
		// firstPage because the response callbacks write into mStatesAdapter.
		activity = getActivity();
		mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		init();
		end = false;
		firstPage();
		getZhuanKan();
	}

	private void getZhuanKan() {
		Log.d(TAG, "getZhuanKan ");
		// The last two arguments make the dialog indeterminate and cancelable by the user;
		// onResponseSuccess, onResponseFail and onRequestFailed dismiss it.
		final ProgressDialog dialog = ProgressDialog.show(activity, null,
				"正在搜索", true, true);
		JApi.sharedAPI().getZhuanKan(activity, new JApiResponse() {
			@Override
			public void onResponseSuccess(String jsonReply) {
				dialog.dismiss();
				try {
					// On a JSONException the previous mZhuanKanObj is kept, so fillZhuanKan still
					// runs but shows the old record, or nothing if there was none.
					mZhuanKanObj = new ZhuanKan(new JSONObject(jsonReply));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				fillZhuanKan();
			}

			@Override
			public void onResponseFail(String jsonReply, int ret,
					String errorMessage) {
				dialog.dismiss();
			}

			@Override
			public void onRequestFailed(String jsonReply) {
				dialog.dismiss();
			}

			@Override
			public void onHit(String jsonReply) {
			}
		});
	}

	private void fillZhuanKan() {
		Log.d(TAG, "fillZhuanKan");
		if (mZhuanKanObj != null) {
			mZhuanKanLayout.setVisibility(View.VISIBLE);
			JApplication.mApp.displayImage(mZhuanKanObj.getHeadPhotoUrl(),
					mZhuanKanHeadPhoto);
			mZhuanKanHeadPhoto.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					UserInfoActivity.startMe(activity,
							mZhuanKanObj.getUserId());
				}
			});
			mZhuanKanNumber.setText(String.valueOf(
					mZhuanKanObj.getSerial()));
			mZhuanKan.setText(mZhuanKanObj.getIntro());
			mZhuanKanIntro.setText(mZhuanKanObj.getContent());
			mZhuanKanName.setText(mZhuanKanObj.getUsername());
			mZhuanKanAge.setText(String.valueOf(mZhuanKanObj
					.getAge()));
			// Index into Constants.provinces. For user ids from 1000 to 1999 inclusive, the
			// current province from SettingUtils is used instead: id 1500 takes the setting, while
			// ids 999 and 2000 keep their own province.
			int prov = mZhuanKanObj.getProvince();
			if ((mZhuanKanObj.getUserId() > 999)
					&& (mZhuanKanObj.getUserId() <= 1999)) {
				prov = SettingUtils.getInstance().getCurrProvince();
			}

			String location = Constants.provinces[prov];

			mZhuanKanLocation.setText(location);

			mZhuanKanGo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// ListFragment.getListView, called in init, expects this layout to hold a ListView with
		// the id android:id/list.
		View view = inflater.inflate(R.layout.brilarix_fragment_info, container,
				false);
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

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void init() {
		mInnerListView = getListView();
		// Header and footer are added before setAdapter, which ListView requires on older platform
		// versions. Both count as list positions, so the first state sits at position 1.
		View header = mInflater.inflate(R.layout.brilarix_states_header, null);

		mZhuanKanLayout = header.findViewById(R.id.star);
		mZhuanKanLayout.setVisibility(View.GONE);
		mZhuanKanNumber = (TextView) header.findViewById(R.id.star_number);
		mZhuanKanHeadPhoto = (ImageView) header
				.findViewById(R.id.star_head_photo);
		mZhuanKan = (TextView) header.findViewById(R.id.content);
		mZhuanKanIntro = (TextView) header.findViewById(R.id.intro);
		mZhuanKanGo = (ImageView) header.findViewById(R.id.star_go);
		mZhuanKanName = (TextView) header.findViewById(R.id.name);
		mZhuanKanAge = (TextView) header.findViewById(R.id.age);
		mZhuanKanLocation = (TextView) header.findViewById(R.id.location);
		mInnerListView.addHeaderView(header);

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footer = inflater.inflate(R.layout.brilarix_footer_more, null);
		mInnerListView.addFooterView(footer);
		mVipFooter = (TextView) footer.findViewById(R.id.vip);
		// The footer's vip text starts hidden; a tap anywhere on the footer opens
		// MySpecialActivity.
		mVipFooter.setVisibility(View.GONE);

		footer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, MySpecialActivity.class);
				startActivity(intent);
			}
		});

		mStatesAdapter = new AllStatesAdapter(activity);
		mInnerListView.setAdapter(mStatesAdapter);
		mInnerListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// getCount includes the header and footer, so the last position is the footer.
				// With 20 states the count is 22, and position 21 must be visible when scrolling
				// comes to rest to trigger nextPage.
				case OnScrollListener.SCROLL_STATE_IDLE:
					// 当不滚动时
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						// “已经滑动到底”
						nextPage();
					}
					// The adapter's scrolling flag is set true only during a fling and cleared
					// when motion stops; a touch scroll leaves it as it was.
					mStatesAdapter.setScrolling(false);

					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
				case OnScrollListener.SCROLL_STATE_FLING:
					mStatesAdapter.setScrolling(true);
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * 刷新
	 */
	private void firstPage() {
		// Resetting to 1 makes onResponseSuccess clear mStates before adding, so this call
		// replaces the list instead of appending to it.
		mCurrentPage = 1;
		sendGetAllUserStateRequest(mCurrentPage);
	}

	private void nextPage() {
		// mCurrentPage already points one past the last loaded page, so no increment is needed
		// here.
		sendGetAllUserStateRequest(mCurrentPage);
	}

	/**
	 * 查询用户动态
	 */
	private void sendGetAllUserStateRequest(int page) {
		Log.d(TAG, "sendGetAllUserStateRequest " + page);
		// Nothing is sent and no dialog is shown once end is set or mCurrentPage is above 50. The
		// request always uses mCurrentPage, which is the value both callers pass.
		if (!end && mCurrentPage <= 50) {
			final ProgressDialog dialog = ProgressDialog.show(activity, null,
					"拉取下一页...", true, true);
			JApi.sharedAPI().getAllUserStates(activity, mCurrentPage,
					new JApiResponse() {
						// Replaces mStates with this reply's states and leaves mCurrentPage and
						// end unchanged. An empty or unparsable reply leaves the list as it was.
						@Override
						public void onHit(String jsonReply) {
							if (dialog.isShowing())
								dialog.dismiss();
							try {
								// 成功
								JSONObject data = new JSONObject(jsonReply);
								JSONArray stateArray = data
										.getJSONArray("states");
								if (stateArray != null && stateArray.length() > 0) {
									mStates.clear();
									for (int i = 0; i < stateArray.length(); i++) {
										JSONObject obj = stateArray
												.getJSONObject(i);
										ExUserState exUserState = new ExUserState(
												obj);
										mStates.add(exUserState);
									}
									mStatesAdapter.setData(mStates);
								}
							} catch (JSONException e) {
							}
						}

						@Override
						public void onResponseSuccess(String jsonReply) {
							try {
								// 成功
								JSONObject data = new JSONObject(jsonReply);
								JSONArray stateArray = data
										.getJSONArray("states");
								if (stateArray != null
										&& stateArray.length() > 0) {
									// Only page 1 clears the list and later pages append. For
									// example, after pages 1 and 2 of 20 states each, mStates
									// holds 40 and mCurrentPage is 3.
									if (mCurrentPage == 1) {
										mStates.clear();
									}
									for (int i = 0; i < stateArray.length(); i++) {
										JSONObject obj = stateArray
												.getJSONObject(i);
										ExUserState exUserState = new ExUserState(
												obj);
										mStates.add(exUserState);
									}
									mCurrentPage++;
									mStatesAdapter.setData(mStates);
								} else {
									// An empty page marks the end without moving mCurrentPage on,
									// and end then blocks every later request.
									end = true;
								}
							} catch (JSONException e) {
								// A missing states key or bad JSON lands here. The error is
								// reported through MobclickAgent, end stays false and mCurrentPage
								// is unchanged, so the next stop at the bottom asks for the same
								// page again.
								MobclickAgent.reportError(activity,
										"动态数据格式出错!");
								e.printStackTrace();
							} finally {
								// Dismisses the dialog on every path, the parse error above
								// included.
								if (dialog.isShowing())
									dialog.dismiss();
							}

						}

						@Override
						public void onResponseFail(String jsonReply, int ret,
								String errorMessage) {
							if (dialog.isShowing())
								dialog.dismiss();
						}

						@Override
						public void onRequestFailed(String jsonReply) {
							if (dialog.isShowing())
								dialog.dismiss();
						}
					});
		}
	}

}
