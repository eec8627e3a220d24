/*
 * Shows another user's profile from the user JSON held by the hosting UserInfoActivity.
 * onCreateView inflates the layout and binds every view through initView. onActivityCreated then
 * fills the personal fields and tag row, builds the photo strip, and starts two JApi requests.
 * Their callbacks fill the additional-info fields and the match-condition fields and tags, and
 * they may finish in either order. Coded values such as degree, income or ethic are turned into
 * text by indexing Constants arrays, and a code of 0 is usually shown as the placeholder 空.
 */
package com.brilarix.jahl.ui.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.Tag;
import com.brilarix.jahl.adapter.UserPhotoAdapter;
import com.brilarix.jahl.ui.ShowLivingPicturesActivity;
import com.brilarix.jahl.ui.UserInfoActivity;
import com.brilarix.jahl.utils.SettingUtils;
import com.brilarix.jahl.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoFragement extends Fragment implements View.OnClickListener {

	private static final String TAG = UserInfoFragement.class.getSimpleName();

	/**
	 * Set in onActivityCreated and used both as the source of the user JSON and as the Context for
	 * views, requests and intents; any call that runs before that point would find it null.
	 */
	private UserInfoActivity activity;
	private View mView;
	private LinearLayout mPersonalTagLayout;
	private LinearLayout mMatchTagLayout;
	private HorizontalScrollView mGalleryLayout;
	
	// 个人资料
	private TextView mNickName;
	private TextView mSignature;
	private TextView mAge;
	private TextView mWeight;
	private TextView mConstellation;
	private TextView mDegree;
	private TextView mIncome;
	private TextView mMarry;
	private TextView mPosition;
	private TextView mCompany;
	private TextView mHight;
	private TextView mArea;
	private TextView mEthnic;
	private TextView mBusiness;
	private TextView mSchool;
	// 补充资料
	private TextView mHomeArea;
	private TextView mbuyCar;
	private TextView mSmoking;
	private TextView mbuyHouse;
	private TextView mDrink;
	private TextView mhobby;
	// 择偶条件
	private TextView mMatchAge;
	private TextView mMatchDegree;
	private TextView mMatchHeight;
	private TextView mMatchIncome;
	private TextView mMatchWeight;
	private TextView mMatchMarry;
	private TextView mMatchLocation;
	private TextView mMatchEthic;

	private long mUserId;
	/**
	 * Comma-separated picture URLs with the raw head photo placed first; it stays null when the
	 * user JSON has neither picturesUrl nor headPhotoUrl, and in that case the gallery is hidden.
	 */
	private String mUserPicturesUrl;
	private JSONObject mAdditionalObj;
	private JSONObject mUserMatchObj;
	/**
	 * Filled only by the match-condition handler; showMatchCondition treats -1 in a max field as
	 * having no upper bound.
	 */
	private int matchMaxAge, matchMinAge, matchMinDegree, matchMaxDegree;
	private int matchMinIncome, matchMaxIncome, matchMinHeight, matchMaxHeight,
			matchMinWeight, matchMaxWeight, matchMarriage, matchEthic;
	private int matchProvince, matchCity;
	private long matchLabelBit;

	/**
	 * Runs after onCreateView, so every view is already bound when initUi and initPhoto write to
	 * it. If id is missing or fails to parse, mUserId stays 0 and nothing is loaded.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (UserInfoActivity) getActivity();
		if (activity.getUserObject() != null) {
			try {
				mUserId = activity.getUserObject().getLong("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (mUserId != 0l) {
				try {
					// 初始化好友个人信息
					initUi();
					if (activity.getUserObject().has("picturesUrl")) {
						mUserPicturesUrl = activity.getUserObject().getString(
								"picturesUrl");
					}
					if (activity.getUserObject().has("headPhotoUrl")) {
						String rawHpUrl = Constants.HEADPHOTO_RAW_PREFIX
								+ activity.getUserObject().getString(
										"headPhotoUrl");
						// The head photo goes first so it is shown at position 0 in the strip, for
						// example picturesUrl "a,b" with headPhotoUrl "h" gives
						// HEADPHOTO_RAW_PREFIX+"h,a,b".
						if (mUserPicturesUrl != null
								&& !"".equals(mUserPicturesUrl)) {
							mUserPicturesUrl = rawHpUrl + "," + mUserPicturesUrl;
						} else {
							mUserPicturesUrl = rawHpUrl;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (mUserPicturesUrl != null) {
					initPhoto();
				} else {
					mGalleryLayout.setVisibility(View.GONE);
				}
				// 补充资料
				JApi.sharedAPI().getUserAdditionalInfo(activity, mUserId,
						mGetUserAdditionalInfoResponse);
				// 择偶条件
				JApi.sharedAPI().getUserMatchInfo(activity, mUserId,
						mGetUserMatchInfoResponse);
			}
		}
	}

	/**
	 * getInt throws JSONException when a key is missing, which stops the remaining fields and the
	 * tag row from being filled; onActivityCreated catches it, and the views not yet reached keep
	 * their layout text.
	 */
	private void initUi() throws JSONException {
		if (activity.getUserObject() != null) {
			if (activity.getUserObject().getInt("age") == 0) {
				mAge.setText("空");
			} else {
				mAge.setText(""
						+ activity.getUserObject().getInt("age"));
			}

			// Weight gets the Kg suffix unless the array entry is the placeholder itself.
			if (Constants.weightArray0[activity.getUserObject().getInt(
					"weight")] == "空") {
				mWeight.setText("空");
			} else {
				mWeight.setText(Constants.weightArray0[activity.getUserObject()
						.getInt("weight")]
						+ "Kg");
			}
			if (activity.getUserObject().getInt("degree") == 0) {
				mDegree.setText("空");
			} else {
				mDegree.setText(Constants.degrees[activity.getUserObject()
						.getInt("degree")].trim());
			}
			if (activity.getUserObject().getInt("income") == 0) {
				mIncome.setText("空");
			} else {
				mIncome.setText(Constants.incomeRanges[activity.getUserObject()
						.getInt("income")]);
			}
			if (activity.getUserObject().getInt("marriage") == 0) {
				mMarry.setText("空");
			} else {
				mMarry.setText(Constants.marriages0[activity.getUserObject()
						.getInt("marriage")]);
			}
			if (activity.getUserObject().getInt("position") == 0) {
				mPosition.setText("空");
			} else {
				mPosition.setText(Constants.postArray0[activity.getUserObject()
						.getInt("position")].trim());
			}
			// company is optional in the JSON, and a missing key is shown the same way as code 0.
			if (!activity.getUserObject().has("company")
					|| activity.getUserObject().getInt("company") == 0) {
				mCompany.setText("空");
			} else {
				mCompany.setText(Constants.companyArray0[activity
						.getUserObject().getInt("company")].trim());
			}
			mHight.setText(activity.getUserObject().getInt("heightcm") + "cm");
			// 活动区域
			int prov = activity.getUserObject().getInt("currProvince");
			int city = activity.getUserObject().getInt("currCity");
			// For ids from 1000 to 1999 inclusive, the shown area comes from the SettingUtils
			// current province and city instead of the profile values.
			if (mUserId > 999 && mUserId <= 1999) {
				prov = SettingUtils.getInstance().getCurrProvince();
				city = SettingUtils.getInstance().getCurrCity();
			}
			// City 0 means province only. With prov 3 and city 0 the text is provinces[3], and
			// with city 5 it is provinces[3] + " - " + cities[3][5]. A bad index falls to the
			// catch, which shows 空 and reports the user id through MobclickAgent.
			try {
				String location = Constants.provinces[prov];
				if (city > 0) {
					location += " - " + Constants.cities[prov][city];
				}
				mArea.setText(location);
			} catch (Exception e) {
				mArea.setText("空");
				MobclickAgent.reportError(JApplication.mContext,
						"位置有错误! userId:" + mUserId);
			}
			// 民族
			int mEthic = activity.getUserObject().getInt("ethic");
			mEthnic.setText(Constants.ethics[mEthic].trim());
			if (activity.getUserObject().has("university")) {
				mSchool.setText(activity.getUserObject().getString(
						"university"));
			}
			mNickName.setText(activity.getUserObject().getString("username"));
			if (activity.getUserObject().has("signature")) {
				mSignature.setText(activity.getUserObject().getString(
						"signature"));
			}
			String business = Constants.bizArray[activity.getUserObject()
					.getInt("business")].trim();
			if (business == null || business.equals("空")) {
				mBusiness.setText("空");
			} else {
				mBusiness.setText(business);
			}
			// A bit mask that Tag decodes into the personal tags shown by showLabel.
			long systemLabelBit = activity.getUserObject().getLong(
					"systemLabelBit");
			// 个人标签
			showLabel(systemLabelBit, true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.brilarix_fragment_user_info,
				container, false);
		initView();
		return mView;
	}

	/**
	 * Must run before any setText call, which is why onCreateView calls it right after inflating
	 * mView.
	 */
	private void initView() {
		// 标签
		mPersonalTagLayout = (LinearLayout) mView
				.findViewById(R.id.personal_tag_layout);
		mMatchTagLayout = (LinearLayout) mView
				.findViewById(R.id.match_tag_layout);
		// 相册布局
		mGalleryLayout = (HorizontalScrollView) mView
				.findViewById(R.id.gallery_layout);
		// 个人资料-用户信息
		mNickName = (TextView) mView.findViewById(R.id.my_NameValue);
		mSignature = (TextView) mView.findViewById(R.id.signature);
		mAge = (TextView) mView.findViewById(R.id.user_center_age);
		mConstellation = (TextView) mView
				.findViewById(R.id.user_center_constellation);
		mWeight = (TextView) mView.findViewById(R.id.user_center_weight);
		mDegree = (TextView) mView.findViewById(R.id.user_center_degree);
		mIncome = (TextView) mView.findViewById(R.id.user_center_income);
		mMarry = (TextView) mView.findViewById(R.id.user_center_marry);
		mPosition = (TextView) mView.findViewById(R.id.user_center_post);
		mCompany = (TextView) mView.findViewById(R.id.user_center_company);
		mHight = (TextView) mView.findViewById(R.id.user_center_height);
		mArea = (TextView) mView.findViewById(R.id.user_center_area);
		mHomeArea = (TextView) mView.findViewById(R.id.user_center_homeArea);
		mEthnic = (TextView) mView.findViewById(R.id.user_center_ethnic);
		mBusiness = (TextView) mView.findViewById(R.id.user_center_business);
		mSchool = (TextView) mView.findViewById(R.id.user_center_school);
		// 补充资料
		mbuyCar = (TextView) mView.findViewById(R.id.user_center_mbuyCar);
		mSmoking = (TextView) mView.findViewById(R.id.user_center_mSmoking);
		mbuyHouse = (TextView) mView.findViewById(R.id.user_center_mbuyHouse);
		mDrink = (TextView) mView.findViewById(R.id.user_center_mDrink);
		mhobby = (TextView) mView.findViewById(R.id.user_center_mhobby);
		// 择偶条件
		mMatchAge = (TextView) mView.findViewById(R.id.user_match_age);
		mMatchDegree = (TextView) mView.findViewById(R.id.user_match_degree);
		mMatchHeight = (TextView) mView.findViewById(R.id.user_match_height);
		mMatchIncome = (TextView) mView.findViewById(R.id.user_match_income);
		mMatchWeight = (TextView) mView.findViewById(R.id.user_match_weigh);
		mMatchMarry = (TextView) mView.findViewById(R.id.user_match_marry);
		mMatchLocation = (TextView) mView
				.findViewById(R.id.user_match_location);
		mMatchEthic = (TextView) mView.findViewById(R.id.user_match_ethic);
	}

	/**
	 * Entries starting with AUDIT_FAIL_PREFIX are left out. The row width is n photos times 60dp
	 * plus (n-1) gaps of 10px. For example, 3 photos on a screen where 60dp is 120px give 3*120 +
	 * 2*10 = 380px. One grid column per photo keeps them in a single row that the horizontal
	 * scroll view can pan.
	 */
	private void initPhoto() {
		// 得到所有图片
		final ArrayList<String> photos = new ArrayList<String>();
		String[] parts = mUserPicturesUrl.split(",");
		if (parts != null) {
			for (String s : parts) {
				if (!s.startsWith(Constants.AUDIT_FAIL_PREFIX)) {
					photos.add(s);
				}
			}
		}
		mGalleryLayout.setVisibility(View.VISIBLE);
		LinearLayout picContainer = (LinearLayout) mView
				.findViewById(R.id.photo_linearLayout);
		GridView gridView = new GridView(activity);
		LinearLayout lineLayout = new LinearLayout(activity);
		int pixels = Utils.dipToPixels(activity, 60);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(photos.size() * pixels
				+ (photos.size() - 1) * 10, LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams gridViewParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lineLayout.setGravity(Gravity.CENTER_VERTICAL);
		lineLayout.setLayoutParams(params);
		gridView.setLayoutParams(gridViewParams);
		gridView.setSelector(R.drawable.list_grid_selector_xml);
		picContainer.addView(lineLayout);
		lineLayout.addView(gridView);
		gridView.setNumColumns(photos.size());
		gridView.setHorizontalSpacing(10);
		gridView.setAdapter(new UserPhotoAdapter(activity, photos));

		// The viewer receives the full filtered list and the tapped index, so its positions match
		// the strip; isMy false marks the pictures as another user's.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(activity, ShowLivingPicturesActivity.class);
				intent.putStringArrayListExtra("pictures", photos);
				intent.putExtra("selection", position);
				intent.putExtra("isMy", false);
				startActivity(intent);
			}
		});
	}

	/**
	 * No view id has a case here, so every click reaches default and does nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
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

	/**
	 * 获取补充资料
	 */
	private JApi.JApiResponse mGetUserAdditionalInfoResponse = new JApi.JApiResponse() {

		@Override
		public void onResponseSuccess(String jsonReply) {
			Log.d(TAG, jsonReply);
			try {
				JSONObject response = new JSONObject(jsonReply);
				if (response.has("userAdditional")) {
					mAdditionalObj = response.getJSONObject("userAdditional");
					if (mAdditionalObj.has("constellation")) {
						final int constellation = (Integer) mAdditionalObj
								.get("constellation");
						if (constellation >= 0
								&& constellation < Constants.constellation.length) {
							mConstellation
									.setText(Constants.constellation[constellation]
											.toString());
						} else {
							mConstellation.setText("未填");
						}
					}
					mbuyCar.setText(Constants.carArray0[mAdditionalObj
							.getInt("isbuyCar")].toString());
					mSmoking.setText(Constants.smokeArray0[mAdditionalObj
							.getInt("isSmoking")].toString());
					mDrink.setText(Constants.wineArray0[mAdditionalObj
							.getInt("isDrink")].toString());
					if (mAdditionalObj.has("hobby")) {
						mhobby.setText(mAdditionalObj.getString("hobby"));
					} else {
						// A missing hobby clears the text rather than leaving the layout default.
						mhobby.setText(null);
					}
					mbuyHouse.setText(Constants.houseArray0[mAdditionalObj
							.getInt("isbuyHouse")].toString());
					// 家乡区域
					int homeProvince = mAdditionalObj.getInt("orgProvince");
					int homeCity = mAdditionalObj.getInt("orgCity");
					if (mUserId > 999 && mUserId <= 1999) {
						homeProvince = SettingUtils.getInstance()
								.getCurrProvince();
						homeCity = SettingUtils.getInstance().getCurrCity();
					}
					try {
						String location = Constants.provinces[homeProvince];
						if (homeCity > 0) {
							location += " - "
									+ Constants.cities[homeProvince][homeCity];
						}
						mHomeArea.setText(location);
					} catch (Exception e) {
						mHomeArea.setText("空");
						MobclickAgent.reportError(JApplication.mContext,
								"Home位置有错误! userId:" + mUserId);
					}
				}
			} catch (JSONException e) {
				// A missing key or malformed reply is reported with the user id; views set before
				// the failure keep their new text.
				MobclickAgent.reportError(activity, "补充资料数据格式出错! Id:"
						+ mUserId);
				e.printStackTrace();
			}
		}

		@Override
		public void onResponseFail(String jsonReply, int ret, String errorMessage) {

		}

		@Override
		public void onRequestFailed(String jsonReply) {

		}

		@Override
		public void onHit(String jsonReply) {

		}
	};

	/**
	 * onHit goes through the same handle path as a successful response, so both replies are parsed
	 * identically.
	 */
	private JApi.JApiResponse mGetUserMatchInfoResponse = new JApi.JApiResponse() {

		@Override
		public void onResponseSuccess(String jsonReply) {
			Log.d(TAG, jsonReply);
			handle(jsonReply);
		}

		@Override
		public void onResponseFail(String jsonReply, int ret, String errorMessage) {

		}

		@Override
		public void onRequestFailed(String jsonReply) {

		}

		@Override
		public void onHit(String jsonReply) {
			handle(jsonReply);
		}

		// Every field is read before anything is displayed, so one missing key leaves all match
		// views and match tags untouched.
		private void handle(String jsonReply) {
			try {
				JSONObject response = new JSONObject(jsonReply);
				if (response.has("userMatchCondition")) {
					mUserMatchObj = response.getJSONObject("userMatchCondition");
					if (mUserMatchObj != null) {
						matchMinAge = mUserMatchObj.getInt("minAge");
						matchMaxAge = mUserMatchObj.getInt("maxAge");
						matchMinDegree = mUserMatchObj.getInt("minDegree");
						matchMaxDegree = mUserMatchObj.getInt("maxDegree");
						matchMinIncome = mUserMatchObj.getInt("minIncome");
						matchMaxIncome = mUserMatchObj.getInt("maxIncome");
						matchMinHeight = mUserMatchObj.getInt("minHeight");
						matchMaxHeight = mUserMatchObj.getInt("maxHeight");
						matchMinWeight = mUserMatchObj.getInt("minWeight");
						matchMaxWeight = mUserMatchObj.getInt("maxWeight");
						matchMarriage = mUserMatchObj.getInt("marriage");
						matchEthic = mUserMatchObj.getInt("ethic");
						// 所在地条件
						matchProvince = mUserMatchObj.getInt("province");
						matchCity = mUserMatchObj.getInt("city");
						matchLabelBit = mUserMatchObj.getLong("matchLabelBit");

						// 显示标签
						showLabel(matchLabelBit, false);
						// 显示择偶条件
						showMatchCondition();
					}
				}
			} catch (JSONException e) {
				MobclickAgent.reportError(activity, "择偶条件资料数据格式出错! Id:"
						+ mUserId);
				e.printStackTrace();
			}
		}
	};

	/**
	 * A max value of -1 gives an open range. For example, minAge 22 with maxAge 30 shows "22 -
	 * 30岁", and with maxAge -1 it shows "22 - 不限". Unlike initUi, the location lookup here has no
	 * fallback for a bad index.
	 */
	private void showMatchCondition() {
		if (matchMaxDegree != -1) {
			// 学历（有限）
			mMatchDegree.setText(Constants.degrees[matchMinDegree].trim() + " - "
					+ Constants.degrees[matchMaxDegree].trim());
		} else {
			// 学历（没限）
			mMatchDegree.setText(Constants.degrees[matchMinDegree].trim() + " - "
					+ "不限");
		}
		if (matchMaxAge != -1) {
			// 年龄（有限）
			mMatchAge.setText(matchMinAge + " - " + matchMaxAge + "岁");
		} else {
			// 年龄（没限）
			mMatchAge.setText(matchMinAge + " - " + "不限");
		}
		// 已婚未婚
		mMatchMarry.setText(Constants.marriages[matchMarriage]);
		if (matchMaxIncome != -1) {
			// 收入（有限）
			showIncome(mMatchIncome, Constants.incomeRanges[matchMinIncome],
					Constants.incomeRanges[matchMaxIncome]);
		} else {
			// 收入（没限）
			showIncome(mMatchIncome, Constants.incomeRanges[matchMinIncome]);
		}
		if (matchMaxHeight != -1) {
			// 身高（有限）
			mMatchHeight.setText(matchMinHeight + " - " + matchMaxHeight + "cm");
		} else {
			// 身高（没有限）
			mMatchHeight.setText(matchMinHeight + "cm - " + "不限");
		}
		if (matchMaxWeight != -1) {
			// 体重（有限）
			mMatchWeight.setText(matchMinWeight + " - " + matchMaxWeight + "Kg");
		} else {
			// 体重（没限）
			mMatchWeight.setText(matchMinWeight + "Kg - " + "不限");
		}
		// 活动区域
		int prov = matchProvince;
		int city = matchCity;
		if (mUserId > 999 && mUserId <= 1999) {
			prov = SettingUtils.getInstance().getCurrProvince();
			city = SettingUtils.getInstance().getCurrCity();
		}
		String location = Constants.provinces[prov];
		if (city > 0) {
			location += " - " + Constants.cities[prov][city];
		}
		mMatchLocation.setText(location);
		// 民族
		mMatchEthic.setText(Constants.ethics[matchEthic].trim());
	}

	/**
	 * removeAllViews runs first so repeated calls do not stack rows. Tags are placed three per
	 * row: index i%3==0 inflates a new container added at row i/3, and 1 and 2 fill tag2 and tag3.
	 * With 5 tags, row 0 holds three, and row 1 holds two plus an unused tag3 slot that keeps its
	 * inflated state.
	 */
	private void showLabel(long systemLabelBit, boolean personal)
			throws JSONException {
		Log.d(TAG, "showLabel " + personal);
		if (activity.getUserObject() == null) {
			return;
		}
		LinearLayout currTagLayout = null;
		Tag myTag = null;
		if (personal) {
			myTag = new Tag(activity.getUserObject().getInt("gender"));
			myTag.setCurrTagValue(systemLabelBit);
			currTagLayout = mPersonalTagLayout;
		} else {
			//匹配的标签是异性的
			myTag = new Tag(1 - activity.getUserObject().getInt("gender"));
			myTag.setCurrTagValue(systemLabelBit);
			currTagLayout = mMatchTagLayout;
		}
		currTagLayout.removeAllViews();
		View tagContainer = null;
		LayoutInflater inflater = LayoutInflater.from(activity);
		int[] indice = myTag.getValidTagIndice();
		for (int i = 0; i < indice.length; i++) {
			TextView currTagV;
			if ((i % 3) == 0) {
				tagContainer = inflater.inflate(
						R.layout.brilarix_tags_container, null);
				currTagLayout.addView(tagContainer, i / 3);
				currTagV = (TextView) tagContainer.findViewById(R.id.tag1);
			} else if ((i % 3) == 1) {
				currTagV = (TextView) tagContainer.findViewById(R.id.tag2);
			} else {
				currTagV = (TextView) tagContainer.findViewById(R.id.tag3);
			}
			int labelIndex = indice[i];
			// A negative index or an index with no tag text hides that slot instead of leaving it
			// empty.
			if (labelIndex >= 0 && myTag.getTagValue(labelIndex) != null) {
				currTagV.setVisibility(View.VISIBLE);
				currTagV.setText(myTag.getTagValue(labelIndex));
			} else {
				currTagV.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The lower bound is the text before "-" in the min range, and the upper bound is the text
	 * after "-" in the max range. For example, "2000-5000" with "8000-10000" shows "2000 - 10000".
	 * A max range with no "-" is used whole.
	 */
	private void showIncome(TextView tv, String minIncome, String maxIncome) {
		String lower = minIncome.split("-")[0];
		String upper = maxIncome;
		String[] maxs = upper.split("-");
		if (upper != null && maxs.length > 1) {
			upper = maxs[1];
		}
		tv.setText(lower + " - " + upper);
	}

	/**
	 * Used when the max income is -1, so only the lower bound of the min range is shown, followed
	 * by 不限.
	 */
	private void showIncome(TextView tv, String minIncome) {
		String lower = minIncome.split("-")[0];
		tv.setText(lower + " - " + "不限");
	}

}
