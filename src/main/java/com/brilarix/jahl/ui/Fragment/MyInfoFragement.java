/*
 * Shows the signed-in user's profile from the host MyInfoActivity and lets the user edit it in
 * place. It also loads two more records from JApi: the additional-info record and the
 * match-condition record. onCreateView binds the views first, then onActivityCreated fills them
 * from the activity's user JSON, builds the photo strip, wires every listener and starts both
 * fetches, whose callbacks fill mAdditionalObj and mUserMatchObj. Text fields commit when they
 * lose focus and the other fields commit through picker dialogs; each edit is compared with the
 * cached value, sent with updateMyInfo, and in many cases written back into the cached JSON.
 * Photos come from the gallery or the camera, are rotated and compressed into the cache directory,
 * uploaded, and the returned url is appended to picturesUrl.
 */
package com.brilarix.jahl.ui.Fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApi.JApiResponse;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.Tag;
import com.brilarix.jahl.adapter.UserPhotoAdapter;
import com.brilarix.jahl.dialog.AreaDialog;
import com.brilarix.jahl.dialog.AreaDialog.AreaSelectedCallback;
import com.brilarix.jahl.dialog.ConditionRangePickerDialog;
import com.brilarix.jahl.dialog.ConditionRangePickerDialog.ConditionRangeCallback;
import com.brilarix.jahl.dialog.DateDialog;
import com.brilarix.jahl.dialog.DateDialog.PickerCallback;
import com.brilarix.jahl.dialog.DegreePickerDialog;
import com.brilarix.jahl.dialog.DegreePickerDialog.DegreePickerCallback;
import com.brilarix.jahl.dialog.NumericPickerDialog;
import com.brilarix.jahl.dialog.NumericPickerDialog.NumericCallback;
import com.brilarix.jahl.dialog.NumericRangePickerDialog;
import com.brilarix.jahl.dialog.NumericRangePickerDialog.NumericRangeCallback;
import com.brilarix.jahl.ui.MyInfoActivity;
import com.brilarix.jahl.ui.RegisterTagActivity;
import com.brilarix.jahl.ui.ShowLivingPicturesActivity;
import com.brilarix.jahl.utils.DirtyFilter;
import com.brilarix.jahl.utils.ImageUtils;
import com.brilarix.jahl.utils.SettingUtils;
import com.brilarix.jahl.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OnClickListener interface is declared, but every clickable view gets its own anonymous
 * listener in intiEditableListener, so the class-level onClick handles no ids.
 */
public class MyInfoFragement extends Fragment implements OnClickListener {
	private final static String TAG = MyInfoFragement.class.getSimpleName();


	/**
	 * Request code for the camera intent. onActivityResult reads the photo from the file at
	 * CAMERA_FILE_PATH, because the intent asked the camera to write there, and does not use the
	 * returned Intent.
	 */
	public static final int CAMERA_REQUEST_CODE = 14;

	/**
	 * Request code for the gallery chooser. The Uri in the result is turned into a file path by
	 * ImageUtils before it is edited and uploaded.
	 */
	public static final int GALLERY_REQUEST_CODE = 13;

	/**
	 * Request code for ShowLivingPicturesActivity. Its result carries the possibly edited picture
	 * list under the extra "mPictures".
	 */
	public static final int SHOW_PICS = 15;

	/**
	 * Request code for RegisterTagActivity when it is opened from the personal tag layout. The
	 * result holds the new bit set as the long extra "tag".
	 */
	public static final int EDIT_PERSONAL_LABEL = 16;

	/**
	 * Request code for RegisterTagActivity when it is opened from the match tag layout. The result
	 * is compared with mUserMatchObj's matchLabelBit before anything is sent.
	 */
	public static final int EDIT_MATCH_LABEL = 17;

	private View mView;
	private MyInfoActivity activity;

	/**
	 * Read from the "userId" argument and stays 0 without arguments. It is passed to both fetches,
	 * and ids from 1000 to 1999 have their displayed locations replaced by SettingUtils' current
	 * province and city.
	 */
	private long mUserId;

	private EditText mhobby;
	private TextView mSmoking;
	private TextView mbuyCar, mbuyHouse, mDrink;
	private TextView mConstellation;
	private TextView mHomeArea;
	private TextView mArea;
	private TextView mAge;
	private TextView mHight;
	private TextView mDegree;
	private TextView mEthnic;
	private TextView mPosition;
	private TextView mCompany;
	private TextView mIncome;
	private TextView mWeight;
	private TextView mMarry;
	private EditText mSchool;
	private TextView mBusiness;
	private EditText mSignature;
	private EditText mNickName;

	/**
	 * Stays null until getUserAdditionalInfo succeeds. The hobby, age, home area, car, smoking,
	 * house and drink listeners all return early while it is null.
	 */
	private JSONObject mAdditionalObj;

	/**
	 * The fields below hold what the user last typed or picked. They are fields so the anonymous
	 * response callbacks can read them after the request returns, as the text-field success
	 * callbacks do.
	 */
	private String mSignatureValue;
	private String mNickNameValue;
	private String mSchoolValue;
	/**
	 * The year, month and day picked in the DateDialog. calcAge reads them, and they are sent as
	 * "year,month,day".
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mDegreeValue;
	private int mWeightValue;
	private int mHeightValue;
	private int mOrgProvince;
	private int mOrgCity;
	private int mSmokeValue;
	private int mCurrProvince;
	private int mCurrCity;
	private int mIncomeValue;
	private String mHobbyValue;
	private int mMarriageValue;
	private int mPositionValue;
	private int mHouseValue;
	private int mEthicValue;
	private int mDrinkValue;
	private int mBuyCarValue;
	private int mCompanyValue;
	private int mBusinessValue;


	/**
	 * isDirty returns non-null text when the input is rejected, and that text is appended to the
	 * toast. A null result lets the edit go on to the change check.
	 */
	private DirtyFilter mFilter;

	private TextView mMatchAge 	;
	private TextView mMatchDegree; 
	private TextView mMatchHeight;
	private TextView mMatchIncome;
	private TextView mMatchWeight;
	private TextView mMatchMarry;
	private TextView mMatchEthic;
	private TextView mMatchLocation;
	
	/**
	 * The match values below hold the last picker choice. A max of -1 means the range has no upper
	 * bound, which is shown as "不限".
	 */
	private int mMatchMarriageValue;

	private int mMatchMinAge;
	private int mMatchMaxAge;
	private int mMatchMinDegree;
	private int mMatchMaxDegree;
	private int mMatchMinHeight;
	private int mMatchMaxHeight;
	private int mMatchMinIncome;
	private int mMatchMaxIncome;
	private int mMatchMinWeight;
	private int mMatchMaxWeight;

	/**
	 * Stays null until getUserMatchInfo returns a "userMatchCondition" object. Every
	 * match-condition listener and the EDIT_MATCH_LABEL result branch return while it is null.
	 */
	private JSONObject mUserMatchObj;

	/**
	 * Copies of the match condition taken in handle() and drawn by showMatchCondition. Degree and
	 * income hold 1-based indexes into the full Constants arrays, while ages, heights and weights
	 * are plain numbers.
	 */
	private int matchMinAge;
    private int matchMaxAge;
    private int matchMinDegree;
    private int matchMaxDegree;
    private int matchMinWeight;
    private int matchMaxWeight;
    private int matchMinHeight;
    private int matchMaxHeight;
    private int matchMinIncome;
    private int matchMaxIncome;
    private int matchEthic;
    private int matchProvince;
    private int matchCity;
    private int matchMarriage;
    /**
     * The match tag bit set. It is set from the server reply and again after a successful label
     * edit, and the match tag click listener reads this field rather than a captured value.
     */
    private long matchLabelBit;

	private int mMatchProvince;
	private int mMatchCity;

	private int mMatchEthicValue;
	private LinearLayout mPersonalTagLayout;
	private LinearLayout mMatchTagLayout;
	private HorizontalScrollView mGalleryLayout;
	private ImageView mAddPicture;

	/**
	 * A path relative to the cache base directory, built once in onActivityCreated. The camera
	 * writes to it, onActivityResult reads it, and onDestroy deletes it, so all three must resolve
	 * the same name.
	 */
	private String CAMERA_FILE_PATH;

	/**
	 * Created in uploadSinglePicture just before the upload starts. Each uploadResponse callback
	 * dismisses it if it is still showing.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Handles the reply to uploadLivingPicture. On success the "url" field is appended to
	 * picturesUrl and the photo strip is rebuilt; on either failure the user only sees a toast.
	 */
	private JApiResponse uploadResponse = new JApiResponse() {

		@Override
		public void onResponseSuccess(final String jsonReply) {
			Log.d(TAG, "onResponseSuccess() ");
			// The progress dialog is dismissed before parsing, so it closes even when the reply
			// cannot be read.
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			try {
				JSONObject obj = new JSONObject(jsonReply);
				// addUrl2JsonObject returns the whole joined list, not just the new url, so
				// initPhoto redraws every picture together with the new one.
				initPhoto(addUrl2JsonObject(obj.getString("url")));
			} catch (JSONException e) {
				e.printStackTrace();
				// A reply without a "url" string is reported to analytics and the strip is left
				// unchanged.
				MobclickAgent
				.reportError(activity, "上传图片出现异常!");
			}
		}

		@Override
		public void onResponseFail(String jsonReply, int ret, String errorMessage) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			Toast.makeText(activity, "上传图片失败", Toast.LENGTH_SHORT)
			.show();
		}

		@Override
		public void onRequestFailed(String jsonReply) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			Toast.makeText(activity, "上传图片失败", Toast.LENGTH_SHORT)
			.show();
		}

		@Override
		public void onHit(String jsonReply) {
		}

	};

	/**
	 * Fills the additional-info views from "userAdditional". A reply without that key, or a failed
	 * request, leaves mAdditionalObj null, so the listeners that depend on it stay inert.
	 */
	private JApiResponse mGetUserAdditionalInfoResponse = new JApiResponse() {


		@Override
		public void onHit(final String jsonReply) {
		}

		@Override
		public void onResponseSuccess(final String jsonReply) {
			Log.d(TAG, jsonReply);
			try {
				JSONObject response = new JSONObject(jsonReply);
				if (response.has("userAdditional")) {
					mAdditionalObj = response
							.getJSONObject("userAdditional");
					// An out-of-range constellation index shows "未填" instead of throwing. When the
					// key is absent, the view keeps its layout text.
					if (mAdditionalObj.has("constellation")) {
						int constellation = (Integer) mAdditionalObj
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
					// The car, smoking and drink values index their display arrays directly, so
					// stored value 0 shows each array's first entry. The pickers hide that entry
					// and add 1 back.
					mbuyCar.setText(Constants.carArray0[mAdditionalObj.getInt("isbuyCar")].toString());
					mSmoking.setText(Constants.smokeArray0[mAdditionalObj.getInt("isSmoking")].toString());
					mDrink.setText(Constants.wineArray0[mAdditionalObj.getInt("isDrink")].toString());

					// When no hobby is stored, a hint is shown instead of text, so an empty field
					// is not mistaken for a typed value.
					if(mAdditionalObj.has("hobby")) {
						mhobby.setText(mAdditionalObj.getString("hobby"));
					} else {
						mhobby.setHint("空");
					}
					
					mbuyHouse.setText(Constants.houseArray0[mAdditionalObj.getInt("isbuyHouse")].trim());
					
					int homeProvince = mAdditionalObj.getInt("orgProvince");
					int homeCity = mAdditionalObj.getInt("orgCity");
					// For user ids 1000 to 1999 the home location comes from SettingUtils and not
					// from orgProvince and orgCity. For example, id 1500 shows the locally saved
					// current province and city.
					if(mUserId > 999L && mUserId <= 1999L) {
						homeProvince = SettingUtils.getInstance().getCurrProvince();
						homeCity= SettingUtils.getInstance().getCurrCity();
					}
					// A province or city index outside the tables is caught here. The view then
					// shows "空" and the user id is reported.
					try {
						String homeLocation = Constants.provinces[homeProvince];
						// City 0 means the province alone. For example, province 3 with city 0
						// shows provinces[3], and city 2 shows "provinces[3] - cities[3][2]".
						if (homeCity > 0) {
							homeLocation += " - " + Constants.cities[homeProvince][homeCity];
						}
						mHomeArea.setText(homeLocation);
					} catch (Exception e) {
						mHomeArea.setText("空");
						MobclickAgent.reportError(JApplication.mContext, "Home位置有错误! userId:" + mUserId);
					}
				}
			} catch (JSONException e) {
				// Any missing key or wrong type lands here. Views set before the failing key keep
				// their new text, and mAdditionalObj is already assigned.
				MobclickAgent
				.reportError(activity, "补充资料数据格式出错! Id:" + mUserId);
				e.printStackTrace();
			}
		}

		@Override
		public void onResponseFail(String jsonReply, int ret, String errorMessage) {

		}

		@Override
		public void onRequestFailed(String jsonReply) {

		}
	};
	/**
	 * Fills the match-condition views. onHit and onResponseSuccess both go through handle(), and
	 * both failures are ignored.
	 */
	private JApiResponse mGetUserMatchInfoResponse = new JApiResponse() {

		@Override
		public void onHit(String jsonReply) {
			handle(jsonReply);
		}

		@Override
		public void onResponseSuccess(String jsonReply) {
			Log.d(TAG, jsonReply);
			handle(jsonReply);
		}
		
		// mUserMatchObj is assigned before its keys are read. A missing key therefore throws after
		// the object is set, which lets the listeners open but leaves the labels and conditions
		// undrawn.
		private void handle(String jsonReply) {
			try {
				JSONObject response = new JSONObject(jsonReply);
				if (response.has("userMatchCondition")) {
					mUserMatchObj = response
							.getJSONObject("userMatchCondition");
					if(mUserMatchObj != null) {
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
						matchProvince = mUserMatchObj.getInt("province");
						matchCity = mUserMatchObj.getInt("city");
						matchLabelBit =  mUserMatchObj.getLong("matchLabelBit");
									
						// false selects the match tag layout and the opposite-gender Tag.
						// showMatchCondition then draws every range from the match* fields just
						// read.
						showLabel(matchLabelBit, false);
						showMatchCondition();
					}
				}
			} catch (JSONException e) {
				MobclickAgent
				.reportError(activity, "择偶条件资料数据格式出错! Id:" + mUserId);
				e.printStackTrace();
			}
		}

		@Override
		public void onResponseFail(String jsonReply, int ret, String errorMessage) {
		
		}

		@Override
		public void onRequestFailed(String jsonReply) {
			
		}};
		

		/**
		 * A shared response for picker edits that do not lock the view; it only shows a toast. The
		 * callers update their cached JSON with keep right after sending, without waiting for this
		 * reply.
		 */
		private JApiResponse mGeneralJApiResponse = new JApiResponse() {

			@Override
			public void onResponseSuccess(final String jsonReply) {
				Toast.makeText(activity, "修改成功！", Toast.LENGTH_SHORT).show();

			}

			@Override
			public void onResponseFail(String jsonReply, int ret, String errorMessage) {
				Toast.makeText(activity, "修改失败！", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onRequestFailed(String jsonReply) {
				Toast.makeText(activity, "修改失败！", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onHit(String jsonReply) {
			}
		};

		/**
		 * Runs after onCreateView, so the views bound in initView exist. With no user object on
		 * the activity it returns before any view is filled, any listener is set or any fetch is
		 * made.
		 */
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// The cast requires the host to be a MyInfoActivity; any other host fails here.
			activity = (MyInfoActivity) getActivity();
			if(activity.getUserObject() == null) {
				return;
			}


			mFilter = new DirtyFilter(activity);
			if (getArguments() != null) {
				mUserId = getArguments().getLong("userId");
			}

			// The timestamp follows the user id with no separator. Names made by editPicture use
			// "_" and a fresh timestamp, so the two never collide.
			CAMERA_FILE_PATH = "/image/pic_"
					+ SettingUtils.getInstance().getMyUserId()
					+ System.currentTimeMillis() + ".jpg";

			// url stays null if picturesUrl is absent or initUi throws first. initPhoto still
			// runs, so a head photo can appear on its own.
			String url = null;
			try {
				// initUi stops at the first missing integer key. The views after that key keep
				// their layout text, and picturesUrl is then not read.
				initUi();
				if(activity.getUserObject().has("picturesUrl")) {
					url = activity.getUserObject().getString("picturesUrl");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} 

			initPhoto(url);

			mAddPicture.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					addLivingPictures();

				}
			});
			// Listeners are wired before the two fetches start. Those that need mAdditionalObj or
			// mUserMatchObj check for null, because the replies arrive later.
			intiEditableListener();

			// Both requests run asynchronously. Their responses fill the additional and match
			// sections independently, in whatever order they arrive.
			JApi.sharedAPI().getUserAdditionalInfo(activity, mUserId,
					mGetUserAdditionalInfoResponse);
			JApi.sharedAPI().getUserMatchInfo(activity, mUserId, mGetUserMatchInfoResponse);
		}

		/**
		 * Offers two choices. Index 0 opens a content chooser for images and index 1 starts the
		 * camera; both results come back to onActivityResult.
		 */
		private void addLivingPictures() {
			Log.d(TAG, "addLivingPictures");
			String[] items = new String[] {
					"选择本地图片",
					"拍照" };
			new AlertDialog.Builder(activity).setTitle("添加照片")
			.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						Intent intentFromGallery = new Intent(
								Intent.ACTION_GET_CONTENT, null);
						// 设置文件类型
						intentFromGallery.setType("image/*");
						startActivityForResult(intentFromGallery,
								GALLERY_REQUEST_CODE);
						break;
					case 1:
						// The camera output file sits under the cache base directory. Its parent
						// folders are created first so the camera app has somewhere to write.
						File cameraFile = new File(JApplication.mApp
								.getCacheManager().getCacheBaseDir(),
								CAMERA_FILE_PATH);
						cameraFile.getParentFile().mkdirs();

						Intent mStartCameraIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE, null);

						// 设置照片保存路径
						mStartCameraIntent.putExtra(
								MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(cameraFile));
						// 拍照结束后返回到当前页面
						startActivityForResult(mStartCameraIntent,
								CAMERA_REQUEST_CODE);
						break;
					}
				}

			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}

		@SuppressWarnings("deprecation")
		private void initUi() throws JSONException {

			if (activity.getUserObject().has("university")) {
				mSchool.setText(activity.getUserObject()
						.getString("university"));
			}

			if (activity.getUserObject().has("signature")) {
				mSignature.setText(activity.getUserObject().getString("signature"));
			}

			if(activity.getUserObject().has("username")) {
				mNickName.setText(activity.getUserObject().getString("username"));
			}
			
			// An age of 0 is treated as not filled in and shown as "空".
			if (activity.getUserObject().getInt("age") == 0) {
				mAge.setText("空");
			} else {
				mAge.setText(String.valueOf(activity.getUserObject().getInt("age")));
			}

			// The weight value indexes weightArray0. The entry compared with "空" is shown bare,
			// and any other entry gets "Kg" appended.
			if (Constants.weightArray0[activity.getUserObject().getInt(
					"weight")] == "空") {
				mWeight.setText("空");
			} else {
				mWeight.setText(Constants.weightArray0[activity.getUserObject()
				                                       .getInt("weight")] + "Kg");
			}

			// For degree, income, marriage, position and company, a stored 0 means not filled in
			// and shows "空". Any other value indexes its array directly.
			if (activity.getUserObject().getInt("degree") == 0) {
				mDegree.setText("空");
			} else {
				mDegree.setText(Constants.degrees[activity.getUserObject().getInt("degree")].trim());
			}

			if (activity.getUserObject().getInt("income") == 0) {
				mIncome.setText("空");
			} else {
				mIncome.setText(Constants.incomeRanges[activity.getUserObject().getInt("income")]);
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
				mPosition
				.setText(Constants.postArray0[activity.getUserObject().getInt("position")].trim());
			}
			
			// company is the only one of these keys checked with has(), so a missing company shows
			// "空" instead of throwing.
			if(!activity.getUserObject().has("company") || activity.getUserObject().getInt("company") == 0) {
				mCompany.setText("空");
			} else {
				mCompany.setText(Constants.companyArray0[activity.getUserObject().getInt("company")].trim());
			}

			// Height is shown as the raw number of centimetres, with no empty-value case.
			mHight.setText(activity.getUserObject().getInt("heightcm") + "cm");
			
			int prov = activity.getUserObject().getInt("currProvince");
			int city= activity.getUserObject().getInt("currCity");
			// Uses the same override for ids 1000 to 1999 as the home location, this time for the
			// current province and city.
			if(mUserId > 999L && mUserId <= 1999L) {
				prov = SettingUtils.getInstance().getCurrProvince();
				city= SettingUtils.getInstance().getCurrCity();
			}
			
			try {
				String location = Constants.provinces[prov]; 
				if (city> 0) {
				location += " - " + Constants.cities[prov][city];
				}
				mArea.setText(location);
			} catch (Exception e) {
				mArea.setText("空");
				MobclickAgent.reportError(JApplication.mContext, "位置有错误! userId:" + mUserId);
			}
			
			// Ethic indexes Constants.ethics directly with no 0 check. The ethnic picker also uses
			// the full array, so index 0 is a selectable value there.
			final int mEthic = activity.getUserObject().getInt("ethic");
			mEthnic.setText(Constants.ethics[mEthic].trim());
			

			if(activity.getUserObject().has("university")) {
			mSchool.setText(activity.getUserObject().getString("university"));
			}
			mNickName.setText(activity.getUserObject().getString("username"));
					String business = Constants.bizArray[activity
			                                                .getUserObject().getInt("business")].trim();
			if (business == null) {
				mBusiness.setText("空");
			} else {
				mBusiness.setText(business);
			}

			// systemLabelBit drives the personal tag rows. A later EDIT_PERSONAL_LABEL result
			// compares against this same key.
			long systemLabelBit = activity.getUserObject().getLong(
					"systemLabelBit");
			showLabel(systemLabelBit, true);

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mView = inflater.inflate(R.layout.brilarix_fragment_my_info, container, false);
			// initView must run here, before onActivityCreated, because initUi and the listener
			// setup use every view it binds.
			initView();

			return mView;
		}


		/**
		 * Binds every view field to its id in the inflated layout. Listeners are attached later,
		 * in onActivityCreated and intiEditableListener.
		 */
		private void initView() {
			mPersonalTagLayout = (LinearLayout) mView.findViewById(R.id.personal_tag_layout	);
			mMatchTagLayout = (LinearLayout) mView.findViewById(R.id.match_tag_layout	);

			mGalleryLayout = (HorizontalScrollView) mView
					.findViewById(R.id.gallery_layout);
			mAddPicture = (ImageView) mView.findViewById(R.id.add_picture);

			mNickName = (EditText) mView.findViewById(R.id.my_NameValue);
			mSignature = (EditText) mView.findViewById(R.id.signature);
			mAge = (TextView) mView.findViewById(R.id.user_center_age);
			mConstellation = (TextView) mView.findViewById(R.id.user_center_constellation);
			mWeight = (TextView) mView.findViewById(R.id.user_center_weight);
			mDegree = (TextView) mView.findViewById(R.id.user_center_degree);
			mIncome = (TextView) mView.findViewById(R.id.user_center_income);
			mMarry = (TextView) mView.findViewById(R.id.user_center_marry);
			mPosition = (TextView) mView.findViewById(R.id.user_center_post);
			mCompany = (TextView) mView.findViewById(R.id.user_center_company);
			mHight = (TextView) mView.findViewById(R.id.user_center_height);
			mArea = (TextView) mView.findViewById(R.id.user_center_area);
			mHomeArea = (TextView) mView
					.findViewById(R.id.user_center_homeArea);
			mEthnic = (TextView) mView.findViewById(R.id.user_center_ethnic);
			mBusiness = (TextView) mView
					.findViewById(R.id.user_center_business);
			mSchool = (EditText) mView.findViewById(R.id.user_center_school);

			mbuyCar = (TextView) mView.findViewById(R.id.user_center_mbuyCar);
			mSmoking = (TextView) mView.findViewById(R.id.user_center_mSmoking);
			mbuyHouse = (TextView) mView
					.findViewById(R.id.user_center_mbuyHouse);
			mDrink = (TextView) mView.findViewById(R.id.user_center_mDrink);
			mhobby = (EditText) mView.findViewById(R.id.user_center_mhobby);

			// match condition
			mMatchAge 	=  (TextView) mView.findViewById(R.id.user_match_age);
			mMatchDegree=  (TextView) mView.findViewById(R.id.user_match_degree); 
			mMatchHeight= (TextView) mView.findViewById(R.id.user_match_height);
			mMatchIncome= (TextView) mView.findViewById(R.id.user_match_income);
			mMatchWeight= (TextView) mView.findViewById(R.id.user_match_weigh);
			mMatchMarry = (TextView) mView.findViewById(R.id.user_match_marry);
			mMatchLocation= (TextView) mView.findViewById(R.id.user_match_location);
			mMatchEthic=  (TextView) mView.findViewById(R.id.user_match_ethic);
		}

		/**
		 * Builds one horizontal row of thumbnails. The head photo, when present and not the
		 * checking placeholder, goes first, followed by the comma-separated url list. A null or empty url
		 * with no head photo hides the gallery.
		 */
		private void initPhoto(String url) {
			Log.d(TAG, "initPhoto " + url);
			if(activity.getUserObject().has("headPhotoUrl")) {
				String rawHpUrl = null;
				try {
					// The head photo is the prefix plus the stored value. With headPhotoUrl "h"
					// and url "a,b", the list becomes prefix+"h", "a", "b".
					rawHpUrl = Constants.HEADPHOTO_RAW_PREFIX +  activity.getUserObject().getString("headPhotoUrl");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if(rawHpUrl != null && !Constants.HEADPHOTO_CHECKING.equals(rawHpUrl) && !"".equals(rawHpUrl)) {
					if(url != null && !"".equals(url)) {
						url = rawHpUrl + "," +url;
					} else {
						url = rawHpUrl;
					}
				}
			}
			if (url != null && !"".equals(url)) {
				mGalleryLayout.setVisibility(View.VISIBLE);
				// The list is final because the item click listener below captures it and passes
				// it to the viewer.
				final ArrayList<String> mUserPictureUrls = new ArrayList<String>();
				String[] parts = url.split(",");
				if (parts != null) {
					for (String s : parts) {
						mUserPictureUrls.add(s);
					}

				}
				mGalleryLayout.setVisibility(View.VISIBLE);

				LinearLayout picContainer = (LinearLayout) mView
						.findViewById(R.id.photo_linearLayout);
				// Old children are removed so that each call, such as after an upload or a return
				// from the viewer, replaces the strip instead of adding another row.
				picContainer.removeAllViews();
				
		        GridView gridView =new GridView(activity);  
		        LinearLayout lineLayout = new LinearLayout(activity);

		        int pixels = Utils.dipToPixels(activity, 60);
		        // The row width is n pictures times 60dp plus (n-1) gaps of 10px, matching
		        // horizontalSpacing. For example, 3 pictures at 120px per 60dp give 3*120+2*10 =
		        // 380px, so the grid stays one row inside the HorizontalScrollView.
		        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(mUserPictureUrls.size()*pixels+(mUserPictureUrls.size()-1)*10, LinearLayout.LayoutParams.FILL_PARENT);
		        LinearLayout.LayoutParams gridViewParams=new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		        lineLayout.setGravity(Gravity.CENTER_VERTICAL);
		        
		        lineLayout.setLayoutParams(params);  //设置布局 
		        gridView.setLayoutParams(gridViewParams);
		        
		        gridView.setSelector(R.drawable.list_grid_selector_xml);
		        picContainer.addView(lineLayout); //动态添加gridView
		        lineLayout.addView(gridView);
		        
		        // One column per picture keeps every thumbnail on the single row that the width
		        // above was sized for.
		        gridView.setNumColumns( mUserPictureUrls.size());//设置一行显示的数据个数
		        gridView.setHorizontalSpacing(10);
		        
		        UserPhotoAdapter mUserPictureAdapter = new UserPhotoAdapter(activity, mUserPictureUrls);
		        gridView.setAdapter(mUserPictureAdapter);
		        gridView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The viewer gets the full list, including the head photo, along with the
						// tapped position. Its result returns under SHOW_PICS.
						Intent intent = new Intent(activity, ShowLivingPicturesActivity.class);
						intent.putStringArrayListExtra("pictures", mUserPictureUrls);
						intent.putExtra("selection", position);
						intent.putExtra("isMy", true);
						startActivityForResult(intent, SHOW_PICS);
					}
		        });
			} else {
				mGalleryLayout.setVisibility(View.GONE);
			}
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			default:
				break;
			}

		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			Log.d(TAG, "onActivityResult " + requestCode + ","
					+ resultCode);
			if (resultCode != MyInfoActivity.RESULT_OK) {
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}
			switch (requestCode) {
			case GALLERY_REQUEST_CODE:
				if (data != null) {
					// When the Uri cannot be turned into a file path, only a toast is shown and
					// nothing is uploaded.
					String path = ImageUtils.getRealPathFromUri(activity, data.getData());
					if (path != null) {
						Log.d(TAG, path);
						editPicture(path);
					} else {
						Toast.makeText(activity,
								"系统无法从此处打开图片", Toast.LENGTH_SHORT)
								.show();
					}
				}
				break;
			// The camera was told to write to CAMERA_FILE_PATH through EXTRA_OUTPUT, so the file
			// is read from there and not from the result Intent.
			case CAMERA_REQUEST_CODE:

				File cameraTmpFile = new File(JApplication.mApp
						.getCacheManager().getCacheBaseDir(),
						CAMERA_FILE_PATH);
				Log.d(TAG, cameraTmpFile.getAbsolutePath());
				editPicture(cameraTmpFile.getAbsolutePath());
				break;

			case SHOW_PICS : {
				Log.d(TAG, "return from ShowPicturesActivity.");
				// updateJsonObject drops the head-photo entries and stores the rest. initPhoto
				// then puts the head photo back at the front of the redrawn strip.
				ArrayList<String> mUserPictureUrls = new ArrayList<String>();

				ArrayList<String> ret = data.getStringArrayListExtra("mPictures");
				if(ret != null ) {
					mUserPictureUrls.addAll(ret);
				}
				
				initPhoto(updateJsonObject(mUserPictureUrls));
				break;
			}
			case EDIT_PERSONAL_LABEL : {
				// A request is sent only when the new bits differ from the cached systemLabelBit.
				// The cache and the tag rows change only after the server reports success.
				if (data != null && data.hasExtra("tag")) {
					final long newLabel = data.getExtras().getLong("tag");
				
					try {
						if(newLabel != activity.getUserObject().getLong("systemLabelBit")) {
							JApi.sharedAPI().updateMyInfo(activity, "systemLabelBit", String.valueOf(newLabel), new JApiResponse() {
								
								@Override
								public void onResponseSuccess(String jsonReply) {
									try {
										activity.getUserObject().put("systemLabelBit", newLabel);
										showLabel(newLabel, true);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								
								@Override
								public void onResponseFail(String jsonReply, int ret, String errorMessage) {
									Toast.makeText(activity, "修改失败", Toast.LENGTH_SHORT).show();
								}
								
								@Override
								public void onRequestFailed(String jsonReply) {
									Toast.makeText(activity, "网络不给力", Toast.LENGTH_SHORT).show();
								}
								
								@Override
								public void onHit(String jsonReply) {
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			}
			case EDIT_MATCH_LABEL : {
				if (data != null && data.hasExtra("tag")) {
					
					// When the match condition was never loaded, this returns before
					// super.onActivityResult is called.
					if(mUserMatchObj == null) {
						return;
					}
					
					final long newLabel = data.getExtras().getLong("tag");
				
					try {
						// Like the personal branch, except that success also updates the
						// matchLabelBit field, which the match tag click listener reads the next
						// time it opens.
						if(newLabel != mUserMatchObj.getLong("matchLabelBit")) {
							JApi.sharedAPI().updateMyInfo(activity, "matchLabelBit", String.valueOf(newLabel), new JApiResponse() {
								
								@Override
								public void onResponseSuccess(String jsonReply) {
									try {
										mUserMatchObj.put("matchLabelBit", newLabel);
										matchLabelBit = newLabel;
										showLabel(newLabel, false);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								
								@Override
								public void onResponseFail(String jsonReply, int ret, String errorMessage) {
									Toast.makeText(activity, "修改失败", Toast.LENGTH_SHORT).show();
								}
								
								@Override
								public void onRequestFailed(String jsonReply) {
									Toast.makeText(activity, "网络不给力", Toast.LENGTH_SHORT).show();
								}
								
								@Override
								public void onHit(String jsonReply) {
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			}
			}
			// Reached for every OK result after its branch is handled, except the early return in
			// the match-label branch.
			super.onActivityResult(requestCode, resultCode, data);

		}


		/**
		 * Rebuilds picturesUrl from the list returned by the picture viewer. Null and blank
		 * entries and the raw head photo (initPhoto puts it first again) are dropped and the rest
		 * joined with commas. For example, ["a", "", "b"] becomes
		 * "a,b". An empty list stores "".
		 */
		private String updateJsonObject(ArrayList<String> urls) {
			StringBuilder sb = new StringBuilder();

			for(String url : urls) {
				if(url != null && !"".equals(url.trim()) && !url.startsWith(Constants.HEADPHOTO_RAW_PREFIX)) {
					if(sb.length() > 0) {
						sb.append("," + url);
					} else {
						sb.append(url);
					}
				}
			}
			Log.d(TAG, "updateJsonObject() " + sb.toString());
			try {
				if(activity.getUserObject().has("picturesUrl")) {
					activity.getUserObject().put("picturesUrl", null);
					activity.getUserObject().put("picturesUrl", sb.toString());
				} else {
					activity.getUserObject().put("picturesUrl", sb.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return sb.toString();
		}
		/**
		 * Appends one url to the cached picturesUrl and returns the joined list. For example,
		 * "a,b" plus "c" gives "a,b,c", and an empty stored list gives "c". A null or empty url
		 * changes nothing and returns null, so initPhoto then shows only the head photo.
		 */
		private String addUrl2JsonObject(String url) {
			String urls = null;

			if(url != null && !"".equals(url)) {

				try {
					if(activity.getUserObject().has("picturesUrl")) {
						urls = activity.getUserObject().getString("picturesUrl");
						if(urls == null || "".equals(urls)) {
							urls = url;
						} else {
							urls += "," + url;
						}
						activity.getUserObject().put("picturesUrl", null);
						activity.getUserObject().put("picturesUrl", urls);

					} else {
						urls = url;
						activity.getUserObject().put("picturesUrl", urls);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return urls;
		}

		/**
		 * Reads the EXIF-style orientation before compressing, then rotates the compressed bitmap
		 * by that many degrees. It writes the result to a new cache file and uploads that copy. A
		 * null bitmap ends the flow silently.
		 */
		private void editPicture(String url) {
			Log.d(TAG, "editPicture() " + url);
			int degree = ImageUtils.getPictureOrientation(url);

			Bitmap bm = ImageUtils.getCompressImage(url);

			if (bm != null) {
				if (degree != 0) {
					bm = ImageUtils.rotate(bm, degree);
				}
			} else {
				return;
			}
			// Each call gets a fresh name from the user id and current time, so the source file,
			// including the camera file, is never overwritten.
			String tmpName = "/image/pic_" + SettingUtils.getInstance().getMyUserId() + "_" + System.currentTimeMillis()
					+ ".jpg";

			File tmpFile = new File(JApplication.mApp
					.getCacheManager().getCacheBaseDir(),
					tmpName);
			ImageUtils.bitmap2File(bm, tmpFile.getAbsolutePath());

			uploadSinglePicture(tmpFile.getAbsolutePath());
		}
		/**
		 * validPicture decides whether the file is acceptable. When it rejects the file, the user
		 * sees only a "too small" toast and no request is made.
		 */
		private void uploadSinglePicture(String path) {
			Log.d(TAG, "uploadSinglePicture() " + path);
			if(path == null) {
				return;
			}

			Log.d(TAG, "compress " + path);
			if(!ImageUtils.validPicture(path)) {
				Toast.makeText(activity, "图片太小，请另选一张", Toast.LENGTH_SHORT).show();
				return;
			}

			// The progress dialog is indeterminate and cancelable. Cancelling it only hides it,
			// and uploadResponse still runs when the reply arrives.
			mProgressDialog = ProgressDialog.show(activity, null, "正在上传照片",
					true, true);
			JApi.sharedAPI().uploadLivingPicture(activity, path, uploadResponse);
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
		 * Removes the camera output file named by CAMERA_FILE_PATH when the fragment is destroyed.
		 */
		@Override
		public void onDestroy() {
			super.onDestroy();
			Log.d(TAG, "onDestroy() ");
			if (CAMERA_FILE_PATH != null) {
				File cameraTmpFile = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), CAMERA_FILE_PATH);
				if (cameraTmpFile != null && cameraTmpFile.exists()) {
					// 删除上一次拍照的缓存文件
					cameraTmpFile.delete();
				}
			}
		}


		/**
		 * A max of -1 shows "不限" as the upper bound. Degree and income here use the stored 1-based
		 * values as direct indexes into the full arrays. For example, minIncome 2 with maxIncome
		 * -1 shows the lower part of incomeRanges[2] followed by " - 不限".
		 */
		private void showMatchCondition() {
			if(matchMaxDegree != -1) {
				mMatchDegree.setText(Constants.degrees[matchMinDegree].trim() + " - " + Constants.degrees[matchMaxDegree].trim());
			} else {
				mMatchDegree.setText(Constants.degrees[matchMinDegree].trim() + " - 不限");
			}

			if(matchMaxAge != -1) {
				mMatchAge.setText(matchMinAge + " - " + matchMaxAge + "岁");
			} else {
				mMatchAge.setText(matchMinAge + " - 不限");
			}

			mMatchMarry.setText(Constants.marriages[matchMarriage]);
			if(matchMaxIncome!= -1) {
				showIncome(mMatchIncome, Constants.incomeRanges[matchMinIncome],
						Constants.incomeRanges[matchMaxIncome]);
			} else {
				showIncome(mMatchIncome, Constants.incomeRanges[matchMinIncome]);
			}

			if(matchMaxHeight != -1) {
				mMatchHeight.setText(matchMinHeight + " - " + matchMaxHeight + "cm");
			} else {
				mMatchHeight.setText(matchMinHeight + "cm - 不限");
			}
			if(matchMaxWeight != -1) {
				mMatchWeight.setText(matchMinWeight + " - " + matchMaxWeight + "Kg");
			} else {
				mMatchWeight.setText(matchMinWeight + "Kg - 不限");
			}

			// Uses the same override for ids 1000 to 1999 as initUi. Unlike initUi, a bad index is
			// not caught here.
			int prov = matchProvince;
			int city= matchCity;
			if(mUserId > 999L && mUserId <= 1999L) {
				prov = SettingUtils.getInstance().getCurrProvince();
				city= SettingUtils.getInstance().getCurrCity();
			}
			
			String location = Constants.provinces[prov] ;
			if(city > 0) {
				location += " - " + Constants.cities[prov][city];
			}
			mMatchLocation.setText(location);

			mMatchEthic.setText(Constants.ethics[matchEthic].trim());
		}

		/**
		 * Rebuilds one tag section from a bit set. Personal tags use the user's own gender, and
		 * match tags use 1 minus it, which for a gender of 0 or 1 selects the other value. Tags
		 * are laid out three per row, followed by an "add" slot.
		 */
		private void showLabel(final long systemLabelBit, final boolean personal) {
			Log.d(TAG, "showLabel " + personal);

			Tag myTag;
			LinearLayout currTagLayout;
			if(personal) {
				myTag = new Tag(SettingUtils.getInstance().getMyGender());
				myTag.setCurrTagValue(systemLabelBit);
				currTagLayout = mPersonalTagLayout;
			} else {
				myTag = new Tag(1-SettingUtils.getInstance().getMyGender());
				myTag.setCurrTagValue(systemLabelBit);
				currTagLayout = mMatchTagLayout;
			}

			currTagLayout.removeAllViews();
			// Tapping the section opens RegisterTagActivity. The personal branch passes the bits
			// this call drew, and the match branch passes the current matchLabelBit field.
			currTagLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(personal) {
						Intent intent = new Intent(activity, RegisterTagActivity.class);
						intent.putExtra("systemLabelBit", systemLabelBit);
						startActivityForResult(intent, EDIT_PERSONAL_LABEL);	
					} else {
						Intent intent = new Intent(activity, RegisterTagActivity.class);
						intent.putExtra("matchLabelBit", matchLabelBit );
						startActivityForResult(intent, EDIT_MATCH_LABEL);
					}
				}
			});

			View tagContainer = null;
			LayoutInflater inflater = LayoutInflater.from(activity);

			int[] indice = myTag.getValidTagIndice();
			int i=0;
			for(i=0; i<indice.length;  ++i) {
				TextView CurrTagV;
				// Every third tag starts a new row inflated at position i/3. For example, 5 tags
				// fill row 0 with tags 0 to 2 and row 1 with tags 3 and 4.
				if(i % 3 == 0) {
					tagContainer = inflater.inflate(R.layout.brilarix_tags_container, null);
					currTagLayout.addView(tagContainer, i/3);
					CurrTagV = (TextView)tagContainer.findViewById(R.id.tag1);
				} else if(i %3 == 1) {
					CurrTagV = (TextView)tagContainer.findViewById(R.id.tag2);
				} else {
					CurrTagV = (TextView)tagContainer.findViewById(R.id.tag3);
				}

				int labelIndex = indice[i];
				// A negative index or an index with no tag text hides its slot instead of showing
				// an empty label.
				if(labelIndex >=0 && myTag.getTagValue(labelIndex) != null) {
					CurrTagV.setVisibility(View.VISIBLE);
					CurrTagV.setBackgroundResource(R.drawable.brilarix_tj_biaoqian_bottom_bg);
					CurrTagV.setText(myTag.getTagValue(labelIndex));
				} else {
					CurrTagV.setVisibility(View.GONE);
				}
			}

			// Unless exactly six tags are shown, one more slot gets the "add" background at
			// position i, which equals indice.length here. For example, with 4 tags, i=4 gives the
			// tag2 slot of row 1, and with 3 tags a new row is inflated.
			if(indice.length != 6) {
				TextView CurrTagV;
				if(i % 3 == 0) {
					tagContainer = inflater.inflate(R.layout.brilarix_tags_container, null);
					currTagLayout.addView(tagContainer, i/3);
					CurrTagV = (TextView)tagContainer.findViewById(R.id.tag1);
				} else if(i %3 == 1) {
					CurrTagV = (TextView)tagContainer.findViewById(R.id.tag2);
				} else {
					CurrTagV = (TextView)tagContainer.findViewById(R.id.tag3);
				}
				CurrTagV.setVisibility(View.VISIBLE);
				CurrTagV.setText("");
				CurrTagV.setBackgroundResource(R.drawable.brilarix_tj_biaoqian_add_bg);
			}
		}
		
		/**
		 * Joins the lower part of the minimum range with the upper part of the maximum range. For
		 * example, "3000-5000" and "8000-12000" give "3000 - 12000". A maximum with no "-" is used
		 * whole.
		 */
		private void showIncome(TextView tv, String minIncome, String maxIncome) {
			minIncome = minIncome.split("-")[0];
			String[] maxs = maxIncome.split("-");
			if(maxIncome != null && maxs.length > 1) {
				maxIncome = maxs[1];
			}
			tv.setText(minIncome + " - " + maxIncome);
		}
		/**
		 * Used when the maximum is -1. It keeps only the lower part of the range, so "3000-5000"
		 * shows "3000 - 不限".
		 */
		private void showIncome(TextView tv, String minIncome) {
			minIncome = minIncome.split("-")[0];

			tv.setText(minIncome + " - 不限");
		}

		@SuppressWarnings("deprecation")
		private void intiEditableListener() {

			mSchool.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View arg0, boolean hasFocus) {
					if (!hasFocus) {
						String old = null;
						if(activity.getUserObject().has("university")) {
							try {
								old = activity.getUserObject()
										.getString("university");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// Blank input becomes null. For example, an old value "A" and an empty box
						// give null, which differs from "A", so null is sent to clear the field.
						// Empty input with no old value sends nothing.
						mSchoolValue = mSchool.getText().toString().trim();

						if ("".equals(mSchoolValue)) {
							mSchoolValue = null;
						}

						// The filter runs before the change check, so rejected text is never sent
						// and the old value stays in the cache.
						String dirty = mFilter.isDirty(mSchoolValue);
						if (dirty != null) {
							Toast.makeText(activity,
									"学校不能包含敏感文字" + dirty, Toast.LENGTH_SHORT)
									.show();
						} else if (((mSchoolValue == null) && (old != null))
								|| ((mSchoolValue != null) && (!mSchoolValue
										.equals(old)))) {
							JApi.sharedAPI().updateMyInfo(activity,
									"university", mSchoolValue,
									new JApiResponse() {

								@Override
								public void onResponseSuccess(
										final String jsonReply) {
									// The cached user object changes only after the server accepts
									// the value, so a failed update is compared against the old
									// value next time.
									try {
										activity.getUserObject().put("university",
												mSchoolValue);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onResponseFail(String jsonReply, int ret, String errorMessage) {
									Toast.makeText(activity,
											"修改失败", Toast.LENGTH_SHORT)
											.show();
								}

								@Override
								public void onRequestFailed(String jsonReply) {
									Toast.makeText(activity,
											"网络不给力", Toast.LENGTH_SHORT)
											.show();
								}

								@Override
								public void onHit(String jsonReply) {
								}

							});
						}
					}
				}
			});

			mNickName.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View arg0, boolean hasFocus) {
					// Gaining focus only warns that the nickname can be changed once. The commit
					// path below runs when focus is lost.
					if(hasFocus) {
						Toast.makeText(activity, "昵称只能修改一次哦！", Toast.LENGTH_SHORT).show();
					} else {
						String old = null;
						if(activity.getUserObject().has("username")) {
							try {
								old = activity.getUserObject()
										.getString("username");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						mNickNameValue = mNickName.getText().toString().trim();
						if ("".equals(mNickNameValue)) {
							mNickNameValue = null;
						}
						// When Utils.valid rejects the trimmed value, only a toast is shown; the
						// dirty-word filter and the request are skipped.
						if(!Utils.valid(mNickNameValue)) {
							Toast.makeText(activity,
									"请正确修改昵称(2到8个汉字、数字、字母，不能以下划线开头和结尾)", Toast.LENGTH_SHORT)
									.show();
						} else {
							String dirty = mFilter.isDirty(mNickNameValue);
							if (dirty != null) {
								Toast.makeText(activity,
										"昵称不能包含敏感文字" + dirty, Toast.LENGTH_SHORT)
										.show();
							} else if (((mNickNameValue == null) && (old != null))
									|| ((mNickNameValue != null) && (!mNickNameValue
											.equals(old)))) {
								JApi.sharedAPI().updateMyInfo(activity,
										"username", mNickNameValue,
										new JApiResponse() {

									@Override
									public void onResponseSuccess(
											final String jsonReply) {
										try {
											activity.getUserObject().put("username",
													mNickNameValue);
											// On success the new name is also saved in
											// SettingUtils, besides the cached user object.
											SettingUtils.getInstance().saveMyUsename(mNickNameValue);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

									@Override
									public void onResponseFail(String jsonReply, int ret, String errorMessage) {
										Toast.makeText(activity,
												"修改失败", Toast.LENGTH_SHORT)
												.show();
									}

									@Override
									public void onRequestFailed(String jsonReply) {
										Toast.makeText(activity,
												"网络不给力", Toast.LENGTH_SHORT)
												.show();
									}

									@Override
									public void onHit(String jsonReply) {
									}

								});
							}
						}
					}
				}
			});

			mhobby.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View arg0, boolean hasFocus) {
					// Hobby is stored in the additional record, so the handler does nothing until
					// that record has loaded.
					if (mAdditionalObj == null) {
						return ;
					}
					if (!hasFocus) {
						String old = null;

						if(mAdditionalObj.has("hobby")) {
							try {
								old = mAdditionalObj.getString("hobby");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						mHobbyValue = mhobby.getText().toString().trim();

						if ("".equals(mHobbyValue)) {
							mHobbyValue = null;
						}

						String dirty = mFilter.isDirty(mHobbyValue);
						if (dirty != null) {
							Toast.makeText(activity,
									"兴趣爱好不能包含敏感文字" + dirty, Toast.LENGTH_SHORT)
									.show();
						} else if (((mHobbyValue == null) && (old != null))
								|| ((mHobbyValue != null) && (!mHobbyValue
										.equals(old)))) {
							JApi.sharedAPI().updateMyInfo(activity, "hobby",
									mHobbyValue, new JApiResponse() {

								@Override
								public void onResponseSuccess(
										final String jsonReply) {
									try {
										// The new hobby goes into mAdditionalObj, not into the
										// user object.
										mAdditionalObj.put("hobby", mHobbyValue);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onResponseFail(String jsonReply, int ret, String errorMessage) {
									Toast.makeText(activity,
											"修改失败", Toast.LENGTH_SHORT)
											.show();
								}

								@Override
								public void onRequestFailed(String jsonReply) {
									Toast.makeText(activity,
											"网络不给力", Toast.LENGTH_SHORT)
											.show();
								}

								@Override
								public void onHit(String jsonReply) {
								}

							});
						}
					}
				}
			});

			mSignature.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View arg0, boolean hasFocus) {
					if (!hasFocus) {
						String oldSig = null;
						if(activity.getUserObject().has("signature")) {
							try {
								oldSig = activity.getUserObject()
										.getString("signature");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						mSignatureValue = mSignature.getText().toString().trim();

						if ("".equals(mSignatureValue)) {
							mSignatureValue = null;
						}

						String dirty = mFilter.isDirty(mSignatureValue);
						if (dirty != null) {
							Toast.makeText(activity,
									"内心独白不能包含敏感文字" + dirty, Toast.LENGTH_SHORT)
									.show();
						} else if (((mSignatureValue == null) && (oldSig != null))
								|| ((mSignatureValue != null) && (!mSignatureValue
										.equals(oldSig)))) {
							JApi.sharedAPI().updateMyInfo(activity,
									"signature", mSignatureValue,
									new JApiResponse() {

								@Override
								public void onResponseSuccess(
										final String jsonReply) {
									try {
										activity.getUserObject().put("signature",
												mSignatureValue);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onResponseFail(String jsonReply, int ret, String errorMessage) {
									Toast.makeText(activity,
											"修改失败", Toast.LENGTH_SHORT)
											.show();
								}

								@Override
								public void onRequestFailed(String jsonReply) {
									Toast.makeText(activity,
											"网络不给力", Toast.LENGTH_SHORT)
											.show();
								}

								@Override
								public void onHit(String jsonReply) {
								}

							});
						}
					}
				}
			});

			mAge.setOnClickListener(new View.OnClickListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
					// Birth date is stored in the additional record. The picker opens at the
					// stored year, month and day, and MyJApiResponse disables the age view after a
					// successful change.
					if(mAdditionalObj == null) {
						return;
					}
					try {
						final int oldy = mAdditionalObj.getInt("year");
						final int oldm = mAdditionalObj.getInt("month");
						final int oldd = mAdditionalObj.getInt("day");

						DateDialog datePicker = 
								new DateDialog(activity, new PickerCallback() {

									@Override
									public void select(int y, int m, int d) {
										mYear = y;
										mMonth = m;
										mDay = d;
										// The age text is updated as soon as a date is picked,
										// before any request is sent.
										mAge.setText(calcAge()+ "");
										
										if(y != oldy || m != oldm || d != oldd) {
											// The three parts are sent together as the
											// comma-separated keys "year,month,day" with values
											// such as "1990,5,12".
											JApi.sharedAPI().updateMyInfo(activity, "year,month,day", mYear + "," + mMonth + "," + mDay, new MyJApiResponse(mAge));
									
											// The same rule as calcAge: subtract one when the
											// birthday has not come yet this year. The Calendar
											// month is 0-based, hence the +1. The result is saved
											// locally.
											int age = Calendar.getInstance().get(Calendar.YEAR) - mYear;
											if ((Calendar.getInstance().get(Calendar.MONTH) + 1) < mMonth) {
												age -= 1;
											} else if ((Calendar.getInstance().get(Calendar.MONTH) + 1) == mMonth
													&& Calendar.getInstance().get(Calendar.DAY_OF_MONTH) < mDay) {
												age -= 1;
											}

											SettingUtils.getInstance().saveMyAge(age);
											// The constellation is worked out locally from the new
											// month and day and shown, but it is not written into
											// mAdditionalObj.
											byte constellation = getConstellation((byte) mMonth ,
													(byte) mDay);
											if (constellation >= 0
													&& constellation < Constants.constellation.length) {
												mConstellation
												.setText(Constants.constellation[constellation]
														.toString());
											} else {
												mConstellation.setText("未填");
											}

										}

									}
								});
						datePicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
						
						datePicker.show();
						// A year of -1 means no stored date, so the picker keeps its own start.
						// Otherwise the defaults are offsets: the year counts from 1950 and month
						// and day are 0-based. For example, 1990, 5, 12 becomes (40, 4, 11).
						if(oldy!= -1) {
						    datePicker.setDefault(oldy - 1950, oldm - 1, oldd - 1);
						}
						    datePicker.setModifyOnce();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			mWeight.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						final int t = activity.getUserObject().getInt(
								"weight");
						// The picker hides weightArray0's first entry, so picker index v stores
						// v+1 and the default is t-1. For example, stored 5 opens at index 4, and
						// picking index 6 sends 7.
						final String[] mTmp = Utils.skipFirstElement(Constants.weightArray0);

						DegreePickerDialog dialogPicker = new DegreePickerDialog(
								activity, "体重(Kg)",
								mTmp, new DegreePickerCallback() {

									@Override
									public void select(int v) {
										mWeightValue = v + 1;
										mWeight.setText(mTmp[v].trim() + "Kg");
										if (mWeightValue != t) {
											JApi.sharedAPI().updateMyInfo(
													activity,
													"weight",
													String.valueOf(mWeightValue),
													mGeneralJApiResponse);
											// The new value is cached right after sending, without
											// waiting for the reply, so the next opening of the
											// picker starts from it.
											keep(activity.getUserObject(), "weight", String.valueOf(mWeightValue));
										}
									}
								});
						dialogPicker
						.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialogPicker.show();
						dialogPicker.setDefault(t - 1);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			mDegree.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						final int t = activity.getUserObject().getInt(
								"degree");
						// Degree uses the same shifted indexes as weight. Its reply goes to
						// MyJApiResponse, which disables the view on success, and nothing is
						// written back to the cache.
						final String[] mTmpDegrees = Utils.skipFirstElement(
								Constants.degrees);

						DegreePickerDialog dialogPicker = new DegreePickerDialog(
								activity, "学历", mTmpDegrees,
								new DegreePickerCallback() {

									@Override
									public void select(int v) {
										mDegreeValue = v + 1;
										mDegree.setText(mTmpDegrees[v].trim());
										if (mDegreeValue != t) {
											JApi.sharedAPI()
											.updateMyInfo(
													activity,
													"degree",
													String.valueOf(mDegreeValue), new MyJApiResponse(mDegree));
										}
									}
								});
						dialogPicker
						.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialogPicker.show();
						dialogPicker.setDefault(t - 1);
						dialogPicker.setModifyOnce();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			mIncome.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						final int t = activity.getUserObject().getInt(
								"income");
						// Income uses the same +1 shift as the weight picker and caches the new
						// value with keep immediately.
						final String[] mTmp = Utils.skipFirstElement(Constants.incomeRanges);

						DegreePickerDialog dialogPicker = new DegreePickerDialog(
								activity, "收入", mTmp,
								new DegreePickerCallback() {

									@Override
									public void select(int v) {
										mIncomeValue = v + 1;
										mIncome.setText(mTmp[v].trim());
										if (mIncomeValue != t) {
											JApi.sharedAPI()
											.updateMyInfo(
													activity,
													"income",
													String.valueOf(mIncomeValue),
													mGeneralJApiResponse);
											keep(activity.getUserObject(), "income", String.valueOf(mIncomeValue));
										}
									}
								});
						dialogPicker
						.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialogPicker.show();
						dialogPicker.setDefault(t - 1);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			mMarry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						final int t = activity.getUserObject().getInt(
								"marriage");
						// Marriage hides the first entry of Constants.marriages, so stored values
						// start at 1. The match-marriage picker shows the full array instead.
						final String[] mTmp = Utils.skipFirstElement(Constants.marriages);

						DegreePickerDialog dialogPicker = new DegreePickerDialog(
								activity, "婚史", mTmp,
								new DegreePickerCallback() {

									@Override
									public void select(int v) {
										mMarriageValue = v + 1;
										mMarry.setText(mTmp[v].trim());

										if (mMarriageValue != t) {
											JApi.sharedAPI()
											.updateMyInfo(
													activity,
													"marriage",
													String.valueOf(mMarriageValue),
													mGeneralJApiResponse);
											keep(activity.getUserObject(), "marriage", String.valueOf(mMarriageValue));
										}
									}
								});
						dialogPicker
						.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialogPicker.show();
						dialogPicker.setDefault(t - 1);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			mPosition.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						final int t = activity.getUserObject().getInt(
								"position");
						// Position follows the same +1 index shift and keep pattern as income.
						final String[] mTmp = Utils.skipFirstElement(Constants.postArray0);

						DegreePickerDialog dialogPicker = new DegreePickerDialog(
								activity, "职位", mTmp,
								new DegreePickerCallback() {

									@Override
									public void select(int v) {
										mPositionValue = v + 1;
										mPosition.setText(mTmp[v].trim());
										if (mPositionValue != t) {
											JApi.sharedAPI()
											.updateMyInfo(
													activity,
													"position",
													String.valueOf(mPositionValue),
													mGeneralJApiResponse);
											keep(activity.getUserObject(), "position", String.valueOf(mPositionValue));
										}
									}
								});
						dialogPicker
						.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialogPicker.show();
						dialogPicker.setDefault(t - 1);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			mCompany.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						final int t = activity.getUserObject().getInt(
								"company");
						// Company follows the same pattern. An absent "company" key makes getInt
						// throw here, so the picker does not open.
						final String[] mTmp = Utils.skipFirstElement(
								Constants.companyArray0);

						DegreePickerDialog dialogPicker = new DegreePickerDialog(
								activity, "工作单位", mTmp,
								new DegreePickerCallback() {

									@Override
									public void select(int v) {
										mCompanyValue = v + 1;
										mCompany.setText(mTmp[v].trim());
										if (mCompanyValue != t) {
											JApi.sharedAPI()
											.updateMyInfo(
													activity,
													"company",
													String.valueOf(mCompanyValue),
													mGeneralJApiResponse);
											keep(activity.getUserObject(), "company", String.valueOf(mCompanyValue));
										}
									}
								});
						dialogPicker
						.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialogPicker.show();
						dialogPicker.setDefault(t - 1);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			mHight.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						final int t = activity.getUserObject().getInt(
								"heightcm");
						// Height is picked directly in centimetres from 140 to 199 with no index
						// shift. A stored -1 skips setting the default.
						NumericPickerDialog heightPicker = new NumericPickerDialog(
								activity, "身高", 140, 199, "cm",
								new NumericCallback() {

									@Override
									public void select(int v) {
										mHeightValue = v;
										mHight.setText(v + "cm");
										if (mHeightValue != t) {
											JApi.sharedAPI()
											.updateMyInfo(
													activity,
													"heightcm",
													String.valueOf(mHeightValue), new MyJApiResponse(mHight));
										}
									}

								});
						heightPicker
						.requestWindowFeature(Window.FEATURE_NO_TITLE);
						heightPicker.show();

						if (t != -1) {
							heightPicker.setDefault(t);
						}
						heightPicker.setModifyOnce();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			});
			// The current residence cannot be edited; tapping it shows only a toast.
			mArea.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
						Toast.makeText(activity, "居住地不可修改",
								Toast.LENGTH_SHORT).show();
				}
			});
			mHomeArea.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mAdditionalObj == null) {
						return ;
					}
					try {
						// Home province and city come from the additional record and are sent
						// together as "orgProvince,orgCity". A stored province of -1 skips setting
						// the default.
						final int p = mAdditionalObj.getInt("orgProvince");
						final int c = mAdditionalObj.getInt("orgCity");
						AreaDialog locationDialog = new AreaDialog(
								activity, new AreaSelectedCallback() {

									@Override
									public void select(int prov, int city) {
										mOrgProvince = prov;
										mOrgCity = city;
										showLocation(mHomeArea, prov, city);
										if(prov != p || city != c) {
											JApi.sharedAPI().updateMyInfo(activity, "orgProvince,orgCity", mOrgProvince + "," + mOrgCity, new MyJApiResponse(mHomeArea));
										}

									}
								});
						locationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						locationDialog.show();
						if(p != -1) {
							locationDialog.setDefault(p, c);
						}

						// Redraws the stored home location through showLocation while the dialog
						// is open, before any selection is made.
						showLocation(mHomeArea, p, c);
						locationDialog.setModifyOnce();
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			});
			mEthnic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						final int t = activity.getUserObject().getInt(
								"ethic");
						// The ethnic picker uses the full ethics array, so the index is stored
						// as-is, with no +1, and the default is t.
						final String[] mTmp = Constants
								.ethics;

						DegreePickerDialog dialogPicker = new DegreePickerDialog(
								activity, "民族", mTmp,
								new DegreePickerCallback() {

									@Override
									public void select(int v) {
										mEthicValue = v;
										mEthnic.setText(mTmp[v].trim());
										if (mEthicValue != t) {
											JApi.sharedAPI()
											.updateMyInfo(
													activity,
													"ethic",
													String.valueOf(mEthicValue), new MyJApiResponse(mEthnic));
										}
									}
								});
						dialogPicker
						.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialogPicker.show();
						dialogPicker.setDefault(t);
						dialogPicker.setModifyOnce();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			mBusiness.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						final int t = activity.getUserObject().getInt(
								"business");
						// Business follows the +1 index shift and keep pattern used by income.
						final String[] mTmp = Utils.skipFirstElement(
								Constants.bizArray);

						DegreePickerDialog dialogPicker = new DegreePickerDialog(
								activity, "行业", mTmp,
								new DegreePickerCallback() {

									@Override
									public void select(int v) {
										mBusinessValue = v + 1;
										mBusiness.setText(mTmp[v].trim());
										if (mBusinessValue != t) {
											JApi.sharedAPI()
											.updateMyInfo(
													activity,
													"business",
													String.valueOf(mBusinessValue),
													mGeneralJApiResponse);
											keep(activity.getUserObject(), "business", String.valueOf(mBusinessValue));
										}
									}
								});
						dialogPicker
						.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialogPicker.show();
						dialogPicker.setDefault(t - 1);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			mbuyCar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mAdditionalObj == null) {
						return;
					}
					try {
						// The car, smoking, house and drink values live in mAdditionalObj, so
						// these handlers cache with keep into that object instead of the user
						// object.
						final int t = mAdditionalObj.getInt("isbuyCar");
						final String[] mTmp = Utils.skipFirstElement(Constants.carArray0);
						DegreePickerDialog dialogPicker = new DegreePickerDialog(
								activity, "购车", mTmp,
								new DegreePickerCallback() {

									@Override
									public void select(int v) {
										mBuyCarValue = v + 1;
										mbuyCar.setText(mTmp[v].trim());
										if (mBuyCarValue != t) {
											JApi.sharedAPI()
											.updateMyInfo(
													activity,
													"isbuyCar",
													String.valueOf(mBuyCarValue),
													mGeneralJApiResponse);
											keep(mAdditionalObj, "isbuyCar", String.valueOf(mBuyCarValue));
										}
									}
								});
						dialogPicker
						.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialogPicker.show();
						dialogPicker.setDefault(t - 1);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			mSmoking.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mAdditionalObj == null) {
						return;
					}
					// A missing isSmoking key leaves t at 0. The dialog still opens, with a
					// default index of -1.
					int tmp = 0;
					try {
						tmp = mAdditionalObj.getInt("isSmoking");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					final int t = tmp;
					final String[] mTmp = Utils.skipFirstElement(Constants.smokeArray0);
						DegreePickerDialog dialogPicker = new DegreePickerDialog(
								activity, "抽烟", mTmp,
								new DegreePickerCallback() {

									@Override
									public void select(int v) {
										mSmokeValue = v + 1;
										mSmoking.setText(mTmp[v].trim());
										if (mSmokeValue != t) {
											JApi.sharedAPI()
											.updateMyInfo(
													activity,
													"isSmoking",
													String.valueOf(mSmokeValue),
													mGeneralJApiResponse);
											keep(mAdditionalObj, "isSmoking", String.valueOf(mSmokeValue));
										}
									}
								});
						
						dialogPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialogPicker.show();
						dialogPicker.setDefault(t - 1);
				}
			});
			mbuyHouse.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mAdditionalObj == null) {
						return;
					}
					try {
                        // House follows the same +1 index shift as car and caches into
                        // mAdditionalObj.
                        final int t = mAdditionalObj.getInt("isbuyHouse");
						final String[] mTmp = Utils.skipFirstElement(Constants.houseArray0);
						DegreePickerDialog dialogPicker = new DegreePickerDialog(
								activity, "购房", mTmp,
								new DegreePickerCallback() {

									@Override
									public void select(int v) {
										mHouseValue = v + 1;
										mbuyHouse.setText(mTmp[v].trim());
										if (mHouseValue != t) {
											JApi.sharedAPI()
											.updateMyInfo(
													activity,
													"isbuyHouse",
													String.valueOf(mHouseValue),
													mGeneralJApiResponse);
											keep(mAdditionalObj, "isbuyHouse", String.valueOf(mHouseValue));
										}
									}
								});
						dialogPicker
						.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialogPicker.show();
						dialogPicker.setDefault(t - 1);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			mDrink.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mAdditionalObj == null) {
						return;
					}
					try {
						// Drink follows the same pattern, indexing wineArray0 without its first
						// entry.
						final int t = mAdditionalObj.getInt("isDrink");
								final String[] mTmp = Utils.skipFirstElement(
								Constants.wineArray0);
						DegreePickerDialog dialogPicker = new DegreePickerDialog(
								activity, "喝酒", mTmp,
								new DegreePickerCallback() {

									@Override
									public void select(int v) {
										mDrinkValue = v + 1;
										mDrink.setText(mTmp[v].trim());
										if (mDrinkValue != t) {
											JApi.sharedAPI()
											.updateMyInfo(
													activity,
													"isDrink",
													String.valueOf(mDrinkValue),
													mGeneralJApiResponse);
											keep(mAdditionalObj, "isDrink", String.valueOf(mDrinkValue));
										}
									}
								});
						dialogPicker
						.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialogPicker.show();
						dialogPicker.setDefault(t - 1);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			
			mMatchAge.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mUserMatchObj == null) {
						return ;
					}
					int mn= 0;
					int mx = 0; 
					try {
						// A failed read leaves both bounds at 0 and the dialog still opens. Ages
						// range from 18 to 60, and the chosen pair is sent and cached as
						// "minAge,maxAge".
						mn = mUserMatchObj.getInt("minAge");
						mx = mUserMatchObj.getInt("maxAge");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					final int oldmin = mn;
					final int oldmax = mx;
					
					NumericRangePickerDialog dialogPicker = new NumericRangePickerDialog(activity,
							"年龄", 18, 60,
							"岁", new NumericRangeCallback() {
								@Override
								public void select(int min, int max) {

									mMatchMinAge= min;
									mMatchMaxAge= max;

									showMatchAge(min,max);
									if(min != oldmin || max != oldmax) {
										JApi.sharedAPI()
										.updateMyInfo(
												activity,
												"minAge,maxAge",
												mMatchMinAge + "," + mMatchMaxAge,
												mGeneralJApiResponse);
										keep(mUserMatchObj, "minAge,maxAge", mMatchMinAge + "," + mMatchMaxAge);
									}
								}
							});
					dialogPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialogPicker.show();
					dialogPicker.setDefault(mn, mx);
				}
			});

			mMatchDegree.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mUserMatchObj == null) {
						return ;
					}
                    int mn= 0;
                    int mx = 0; 
					try {
						mn = mUserMatchObj.getInt("minDegree");
						mx = mUserMatchObj.getInt("maxDegree");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// Stored degrees are 1-based in the full array, while the picker shows the
					// array without its first entry, so both bounds move down by one except a max
					// of -1. For example, stored 2 and -1 open at 1 and -1, and picking 0 and 3
					// sends "1,4".
					mn -= 1;
					if(mx == -1) {
						mx = -1;
					} else {
						mx -= 1;
					}
					final int oldmin = mn;
					final int oldmax = mx;

					
					final String[] mTmp = Utils.skipFirstElement(Constants.degrees);
					ConditionRangePickerDialog dialogPicker = new ConditionRangePickerDialog(
							activity, "学历", mTmp,
							new ConditionRangeCallback() {

								@Override
								public void select(int min, int max) {
									mMatchMinDegree = min + 1;
									mMatchMaxDegree = (max == -1) ? -1: (max + 1);

									showDegree(min, max);

									// The change check compares picker indexes with the shifted
									// old values, so an unchanged pick sends nothing.
									if(min != oldmin || max != oldmax) {
										JApi.sharedAPI()
										.updateMyInfo(
												activity,
												"minDegree,maxDegree",
												mMatchMinDegree + "," + mMatchMaxDegree,
												mGeneralJApiResponse);
										keep(mUserMatchObj, "minDegree,maxDegree", mMatchMinDegree + "," + mMatchMaxDegree);
									}
								}
							});
					dialogPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialogPicker.show();
					dialogPicker.setDefault(mn, mx);
				}
			});

			mMatchHeight.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mUserMatchObj == null) {
						return ;
					}
                    int mn= 0;
                    int mx = 0; 
					try {
						// Height bounds are plain centimetres from 140 to 199, sent and cached
						// without any shift.
						mn = mUserMatchObj.getInt("minHeight");
						mx = mUserMatchObj.getInt("maxHeight");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					final int oldmin = mn;
					final int oldmax = mx;
					
					NumericRangePickerDialog dialogPicker = new NumericRangePickerDialog(activity,
							"身高", 140, 199,
							"cm", new NumericRangeCallback() {
								@Override
								public void select(int min, int max) {
									mMatchMinHeight = min;
									mMatchMaxHeight = max;

									showMatchHeight(min,max);
									if(min != oldmin || max != oldmax) {
										JApi.sharedAPI()
										.updateMyInfo(
												activity,
												"minHeight,maxHeight",
												mMatchMinHeight + "," + mMatchMaxHeight,
												mGeneralJApiResponse);
										keep(mUserMatchObj, "minHeight,maxHeight", mMatchMinHeight + "," + mMatchMaxHeight);
									}

								}
							});
					
					dialogPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialogPicker.show();
					dialogPicker.setDefault(mn, mx);
				}
			});
			
			mMatchIncome.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mUserMatchObj == null) {
						return ;
					}
                    int mn= 0;
                    int mx = 0; 
					try {
						mn = mUserMatchObj.getInt("minIncome");
						mx = mUserMatchObj.getInt("maxIncome");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Uses the same 1-based to 0-based shift as the degree handler.
					// showMatchIncome then receives the stored 1-based values, not the picker
					// indexes.
					mn -= 1;
					if(mx == -1) {
						mx = -1;
					} else {
						mx -= 1;
					}
					
					final int oldmin = mn;
					final int oldmax = mx;

					final String[] mTmp = Utils.skipFirstElement(
							Constants.incomeRanges);

					ConditionRangePickerDialog dialogPicker = 
							new ConditionRangePickerDialog(
							activity, "收入", mTmp,
							new ConditionRangeCallback() {

								@Override
								public void select(int min, int max) {
									mMatchMinIncome = min + 1;
									mMatchMaxIncome = (max == -1) ? -1 : (max + 1);
									showMatchIncome(mMatchMinIncome, mMatchMaxIncome);
									if(min != oldmin || max != oldmax) {
										JApi.sharedAPI()
										.updateMyInfo(
												activity,
												"minIncome,maxIncome",
												mMatchMinIncome + "," + mMatchMaxIncome,
												mGeneralJApiResponse);
										keep(mUserMatchObj, "minIncome,maxIncome", mMatchMinIncome + "," + mMatchMaxIncome);
									}
								}
							});
			        dialogPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialogPicker.show();
					dialogPicker.setDefault(mn, mx);

				}
			});
			mMatchWeight.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mUserMatchObj == null) {
						return ;
					}
                    int mn= 0;
                    int mx = 0; 
					try {
						// Weight bounds are plain kilograms from 30 to 200.
						mn = mUserMatchObj.getInt("minWeight");
						mx = mUserMatchObj.getInt("maxWeight");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					final int oldmin = mn;
					final int oldmax = mx;
					 
					NumericRangePickerDialog dialogPicker = new NumericRangePickerDialog(activity,
							"体重", 30, 200,
							"Kg", new NumericRangeCallback() {
								@Override
								public void select(int min, int max) {
									mMatchMinWeight = min;
									mMatchMaxWeight = max;

									showMatchWeight(min,max);
									if(min != oldmin || max != oldmax) {
										JApi.sharedAPI()
										.updateMyInfo(
												activity,
												"minWeight,maxWeight",
												mMatchMinWeight + "," + mMatchMaxWeight,
												mGeneralJApiResponse);
										keep(mUserMatchObj, "minWeight,maxWeight", mMatchMinWeight + "," + mMatchMaxWeight);

									}
								}
							});
					dialogPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialogPicker.show();
					dialogPicker.setDefault(mn, mx);
				}
			});
			
			mMatchMarry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mUserMatchObj == null) {
						return ;
					}
					int t = 0;
					try {
						t = mUserMatchObj.getInt("marriage");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					final int oldv = t;
				       // Match marriage uses the full marriages array, so the index is stored
				       // as-is. The request key is "m_marriage", while the cached key stays
				       // "marriage" to match the fetched object.
				       DegreePickerDialog dialogPicker = 
				    		   new DegreePickerDialog(activity, "婚史", Constants.marriages,
				    		   new DegreePickerCallback() {
								
								@Override
								public void select(int v) {
									mMatchMarriageValue = v;
                                    mMatchMarry.setText(Constants.marriages[v]);
									
									if (mMatchMarriageValue != oldv) {
										JApi.sharedAPI()
										.updateMyInfo(
												activity,
												"m_marriage",
												String.valueOf(mMatchMarriageValue),
												mGeneralJApiResponse);
										keep(mUserMatchObj, "marriage", String.valueOf(mMatchMarriageValue));
									}
								}
							});
						dialogPicker
						.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialogPicker.show();
						dialogPicker.setDefault(t);
				}
			});
			mMatchLocation.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mUserMatchObj == null) {
						return ;
					}
					try {
						// The chosen province and city are sent and cached together as
						// "province,city". The stored location is redrawn while the dialog is
						// open.
						final int p =  mUserMatchObj.getInt("province");
						final int c =  mUserMatchObj.getInt("city");
						AreaDialog locationDialog = new AreaDialog(
								activity, new AreaSelectedCallback() {

									@Override
									public void select(int prov, int city) {
										mMatchProvince = prov;
										mMatchCity = city;
										showLocation(mMatchLocation, prov, city);
										if(prov != p || city != c) {
											JApi.sharedAPI().updateMyInfo(activity, "province,city", mMatchProvince + "," + mMatchCity, mGeneralJApiResponse);
											keep(mUserMatchObj, "province,city", mMatchProvince + "," + mMatchCity);
										}
									}
								});
						locationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						locationDialog.show();
						if(p != -1) {
					 		locationDialog.setDefault(p, c);
						}
						showLocation(mMatchLocation, p, c);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			mMatchEthic.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mUserMatchObj == null) {
						return ;
					}
					try {
						final int t = mUserMatchObj.getInt("ethic");
			     		// Match ethic uses the full ethics array. The request key is "m_ethic",
			     		// while the cache key is "ethic", the name handle() reads.
			     		DegreePickerDialog dialogPicker = new DegreePickerDialog(
								activity, "民族", Constants.ethics,
								new DegreePickerCallback() {

									@Override
									public void select(int v) {
										mMatchEthicValue = v;
										mMatchEthic.setText(Constants.ethics[v].trim());
										if (mMatchEthicValue != t) {
											JApi.sharedAPI()
											.updateMyInfo(
													activity,
													"m_ethic",
													String.valueOf(mMatchEthicValue),
													mGeneralJApiResponse);
											keep(mUserMatchObj, "ethic", String.valueOf(mMatchEthicValue));
										}
									}
								});
						dialogPicker
						.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialogPicker.show();
						dialogPicker.setDefault(t);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			


		}
		private int calcAge() {
			// Subtracts one from the year difference when the birth month is still ahead, or when
			// it is the current month and the birth day has not arrived yet. Calendar months are
			// 0-based, hence the +1.
			int age = Calendar.getInstance().get(Calendar.YEAR) - mYear;
			if ((Calendar.getInstance().get(Calendar.MONTH) + 1) < mMonth) {
				age -= 1;
			} else if ((Calendar.getInstance().get(Calendar.MONTH) + 1) == mMonth
					&& Calendar.getInstance().get(Calendar.DAY_OF_MONTH) < mDay) {
				age -= 1;
			}
			return age;
		}
		/**
		 * A province of -1 leaves the view unchanged. A city above 0 is appended straight after
		 * the province name with no separator, unlike the " - " used in initUi.
		 */
		private void showLocation(TextView tv, int p, int c) {
			
			if(p != -1) {
				String location = Constants.provinces[p] ;
				if( c > 0) {
				location += Constants.cities[p][c] ;
				}
				tv.setText(location);
			}
		}
		private void showMatchAge(int min, int max) {
			if(max != -1) {
				mMatchAge.setText(min + "岁 - " + max + "岁");
			} else {
				mMatchAge.setText(min + "岁 - 不限");
			}
		}
		
		/**
		 * Keeps the int values sent for fields ("a,b" with "1,2") in the cached object, so the
		 * pickers open at them and later edits compare with them.
		 */
		private void keep(JSONObject o, String fields, String values) {
			// Fields and values are paired by position, and each value is stored as an int. For
			// example, "minAge,maxAge" with "20,-1" stores minAge=20 and maxAge=-1.
			String[] f = fields.split(","), v = values.split(",");
			try {
				for (int i = 0; i < f.length; i++) {
					o.put(f[i], Integer.parseInt(v[i]));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Takes 0-based picker indexes into degrees without its first entry. A negative min shows
		 * "未填", and a negative max shows "不限".
		 */
		private void showDegree(int min, int max) {
			final String[] mTmp = Utils.skipFirstElement(Constants.degrees);
			String minDegree = "未填";
			if(min >= 0) {
				minDegree = mTmp[min].trim();
			}
			String maxDegree;
			if(max < 0) { 
				maxDegree = "不限";
			} else {
				maxDegree = mTmp[max].trim();
			}
			mMatchDegree.setText(minDegree.trim() + " - " + maxDegree.trim());
		}
		private void showMatchHeight(int min, int max) {
			if(max != -1) {
				mMatchHeight.setText(min + "cm - " + max + "cm");
			} else {
				mMatchHeight.setText(min + "cm - 不限");
			}
		}
		
		/**
		 * Takes the stored 1-based values and subtracts one to index the shortened array. For
		 * example, min 2 and max 4 show the lower part of mTmp[1] and the upper part of mTmp[3]. A
		 * value of 0 shows "未填", and a max of -1 shows "不限".
		 */
		private void showMatchIncome(int min, int max) {
			final String[] mTmp = Utils.skipFirstElement(
					Constants.incomeRanges);
			String minIncome = "未填";
			if(min > 0) {
				minIncome = mTmp[min - 1].trim().split("-")[0];
			}
			String maxIncome =  "未填";
			if(max < 0 ) {
				maxIncome = "不限";
			} else if(max > 0) {
				maxIncome = mTmp[max - 1].trim();
				String[] maxs = maxIncome.split("-");
				if(maxs.length > 1) {
					maxIncome = maxs[1];
				}
			}
			mMatchIncome.setText(minIncome.trim() + " - " + maxIncome.trim());
		}
		
		private void showMatchWeight(int min, int max) {
			if(max != -1) {
				mMatchWeight.setText(min + "Kg - " + max + "Kg");
			} else {
				mMatchWeight.setText(min + "Kg - 不限");
			}
		}
	


		/**
		 * The response for fields that may be changed once. On success it disables the view it was
		 * given, so that view no longer receives clicks; a failed response shows a toast and a
		 * failed request is silent.
		 */
		public class MyJApiResponse implements JApiResponse {
			private View mV;
			public MyJApiResponse(View v) {
				mV = v;
			}

			@Override
			public void onResponseSuccess(String jsonReply) {
				Toast.makeText(activity, "修改成功！只允许更改一次！", Toast.LENGTH_SHORT)
						.show();
				mV.setEnabled(false);
			}

			@Override
			public void onResponseFail(String jsonReply, int ret, String errorMessage) {
				Toast.makeText(activity, "修改失败！", Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onRequestFailed(String jsonReply) {
			}

			@Override
			public void onHit(String jsonReply) {
			}
		}
		
		  /**
		   * Maps a month and day to an index into Constants.constellation, with one cut-off day
		   * per month. For example, month 3 day 20 gives 2 and day 21 gives 11; from April on the
		   * index falls by one per period down to 3, and late December wraps to 0. Any other month
		   * returns -1, which the caller shows as "未填".
		   */
		  private byte getConstellation(byte m, byte d) {
		        byte constellationIndex;
		        switch (m) {
		            case 1:
		                if (d >= 1 && d <= 19) {
		                    constellationIndex = 0;
		                } else {
		                    constellationIndex = 1;
		                }
		                break;
		            case 2:
		                if (d >= 1 && d <= 18) {
		                    constellationIndex = 1;
		                } else {
		                    constellationIndex = 2;
		                }
		                break;
		            case 3:
		                if (d >= 1 && d <= 20) {
		                    constellationIndex = 2;
		                } else {
		                    constellationIndex = 11;
		                }
		                break;
		            case 4:
		                if (d >= 1 && d <= 19) {
		                    constellationIndex = 11;
		                } else {
		                    constellationIndex = 10;
		                }
		                break;
		            case 5:
		                if (d >= 1 && d <= 20) {
		                    constellationIndex = 10;
		                } else {
		                    constellationIndex = 9;
		                }
		                break;
		            case 6:
		                if (d >= 1 && d <= 21) {
		                    constellationIndex = 9;
		                } else {
		                    constellationIndex = 8;
		                }
		                break;
		            case 7:
		                if (d >= 1 && d <= 22) {
		                    constellationIndex = 8;
		                } else {
		                    constellationIndex = 7;
		                }
		                break;
		            case 8:
		                if (d >= 1 && d <= 22) {
		                    constellationIndex = 7;
		                } else {
		                    constellationIndex = 6;
		                }
		                break;
		            case 9:
		                if (d >= 1 && d <= 22) {
		                    constellationIndex = 6;
		                } else {
		                    constellationIndex = 5;
		                }
		                break;
		            case 10:
		                if (d >= 1 && d <= 23) {
		                    constellationIndex = 5;
		                } else {
		                    constellationIndex = 4;
		                }
		                break;
		            case 11:
		                if (d >= 1 && d <= 22) {
		                    constellationIndex = 4;
		                } else {
		                    constellationIndex = 3;
		                }
		                break;
		            case 12:
		                if (d >= 1 && d <= 21) {
		                    constellationIndex = 3;
		                } else {
		                    constellationIndex = 0;
		                }
		                break;
		            default:
		                constellationIndex = -1;
		                break;
		        }
		        return constellationIndex;

	}
}
