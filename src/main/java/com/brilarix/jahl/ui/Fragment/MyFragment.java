/*
 * Shows a profile menu whose five rows each open another activity. onCreateView inflates the
 * layout and registers this fragment as the click listener of every row. onClick picks the target
 * activity from the tapped view's id, and the host activity stored in onActivityCreated is the
 * context for each Intent.
 */
package com.brilarix.jahl.ui.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.R;
import com.brilarix.jahl.ui.BindWeiBoActivity;
import com.brilarix.jahl.ui.MyInfoActivity;
import com.brilarix.jahl.ui.MySpecialActivity;
import com.brilarix.jahl.ui.SettingActivity;
import com.brilarix.jahl.ui.VerificationActivity;
import com.brilarix.jahl.wxapi.WXEntryActivity;

public class MyFragment extends Fragment implements OnClickListener {

	private static final String TAG = MyFragment.class.getSimpleName();
	private static final int REQ_BIND_WEIBO = 18;

	private Activity activity;

	private View mView;

	private RelativeLayout myInfo;
	private LinearLayout myPerson;
	private LinearLayout myVip;
	private LinearLayout myReward;
	private LinearLayout mySetting;
	/**
	 * Reused for every click; each case overwrites it before calling startActivity.
	 */
	private Intent intent;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated");

		activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.brilarix_fragment_my, container, false);
		// Runs before onActivityCreated, so activity is still null at this point; it is read only
		// later, inside onClick.
		initView();
		return mView;
	}

	private void initView() {
		myInfo = (RelativeLayout) mView
				.findViewById(R.id.brilarix_fragment_my_info);
		myPerson = (LinearLayout) mView
				.findViewById(R.id.brilarix_fragment_my_person);
		myVip = (LinearLayout) mView.findViewById(R.id.brilarix_fragment_my_vip);
		myReward = (LinearLayout) mView
				.findViewById(R.id.brilarix_fragment_my_reward);
		mySetting = (LinearLayout) mView
				.findViewById(R.id.brilarix_fragment_my_setting);

		myInfo.setOnClickListener(this);
		myPerson.setOnClickListener(this);
		myVip.setOnClickListener(this);
		myReward.setOnClickListener(this);
		mySetting.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only the five row ids registered in initView reach a case; any other id falls to default
		// and does nothing.
		switch (id) {
		case R.id.brilarix_fragment_my_info:
			intent = new Intent(activity, MyInfoActivity.class);
			startActivity(intent);
			break;
		case R.id.brilarix_fragment_my_person:
			intent = new Intent(activity, VerificationActivity.class);
			startActivity(intent);
			break;
		case R.id.brilarix_fragment_my_vip:
			intent = new Intent(activity, MySpecialActivity.class);
			startActivity(intent);
			break;

		case R.id.brilarix_fragment_my_reward:
			// A gender value of 1 opens BindWeiBoActivity; any other value opens WXEntryActivity.
			if (JApi.sharedAPI().getMyGender() == 1) {
				intent = new Intent(activity, BindWeiBoActivity.class);
				startActivity(intent);
			} else {
				intent = new Intent(activity, WXEntryActivity.class);
				startActivity(intent);
			}

			break;
		case R.id.brilarix_fragment_my_setting:
			intent = new Intent(activity, SettingActivity.class);
			startActivity(intent);
			break;

		default:
			break;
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

}
