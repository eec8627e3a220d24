/*
 * Shows a paged list of forum subjects: every subject, or only the user's own when the "my"
 * argument is true. Pages are requested through JApi, and one shared response object fills
 * mSubjectsList and passes it to the adapter. Coming to rest at the bottom of the list asks for
 * the next page, and a reply with no subjects marks the end. A subject whose publisher id is 998
 * is kept aside for the rules button instead of being listed. A subject is opened with
 * startActivityForResult, and its result arrives through the host activity's listener, which
 * removes or replaces that subject in the list.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.R;
import com.brilarix.jahl.adapter.OnListItemChanged;
import com.brilarix.jahl.adapter.SubjectsAdapter;
import com.brilarix.jahl.msg.SubjectObj;
import com.brilarix.jahl.ui.HomeActivity;
import com.brilarix.jahl.ui.MySpecialActivity;
import com.brilarix.jahl.ui.MySubjectActivity;
import com.brilarix.jahl.ui.PublishStateDialogActivity;
import com.brilarix.jahl.ui.SubjectActivity;
import com.brilarix.jahl.utils.SettingUtils;
import com.brilarix.jahl.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumFragment extends ListFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private final static String TAG = ForumFragment.class.getSimpleName();
	private Activity activity;
	private ListView mListView;

	
	/**
	 * Next page to request. It starts at 1 and moves forward only when a reply carries at least
	 * one subject, so after a failed request the same page is asked for again.
	 */
	private int mCurrentPage = 1;
	/**
	 * Set once a reply holds no subjects. From then on sendGetSubjects sends nothing.
	 */
	private boolean end = false;
	/**
	 * Backing list shared by the response handlers, the result handler and the removal callback.
	 * After each change it is passed to the adapter through setData.
	 */
	private ArrayList<SubjectObj> mSubjectsList = new ArrayList<SubjectObj>();

	private SubjectsAdapter mSubjectsAdapter;

	private TextView mEditForum;
	private View mPublishLayer;
	private TextView mForumRuleIv;
	private TextView mMySubjectsIv;
	private TextView mVipFooter;
	
	private ProgressDialog mDialog;
	private boolean bMySubjects = false; // =true 表示 MySubjectActivity 显示

	/**
	 * The first subject seen with publisher id 998, which later replies never replace. The rules
	 * button does nothing until this is set.
	 */
	private SubjectObj mForumRuleSubject;
	/**
	 * Request code for opening a subject. handleOnResult acts only on results that carry it.
	 */
	private static final int RET_SUBJECT = 11;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated ");
		activity = getActivity();
		mListView =  getListView();
		init();

		end = false;
		firstPage();
		
		registerResultListener();
	}

	/**
	 * Results started from this fragment reach the host activity, so they are taken through the
	 * host's listener. The host holds one listener, which other pages take too, so this runs again
	 * before each subject is opened.
	 */
	private void registerResultListener() {
		if (HomeActivity.class.isInstance(activity)) {
			((HomeActivity)activity).registerOnActivityResultListener(new HomeActivity.OnActivityResultListener() {				
				@Override
				public boolean onResult(int requestCode, int resultCode, Intent data) {	
					return handleOnResult(requestCode, resultCode, data);
				}
			});	
		} else if (MySubjectActivity.class.isInstance(activity)) {
			((MySubjectActivity)activity).registerOnActivityResultListener(new MySubjectActivity.OnActivityResultListener() {				
				@Override
				public boolean onResult(int requestCode, int resultCode, Intent data) {
					return handleOnResult(requestCode, resultCode, data);
				}
			});	
		}
	}	
	
	@Override
	public void onDestroy() {
		// Clears the HomeActivity host's listener so that results no longer reach this destroyed
		// fragment.
		super.onDestroy();
		if (HomeActivity.class.isInstance(activity)) {
			((HomeActivity)activity).unregisterOnActivityResultListener();
		}
	}

	public void firstPage() {
		// Only the page counter is reset. Once end is set, this sends nothing.
		mCurrentPage = 1;
		sendGetSubjects(mCurrentPage);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// getListView in onActivityCreated needs this layout to hold a ListView with the id
		// android:list.
		View view = inflater.inflate(R.layout.brilarix_fragment_forum, container, false);
		
		if (getArguments() != null) {
			// Read before onActivityCreated, where init uses the flag to choose the header, footer
			// and adapter.
			bMySubjects = getArguments().getBoolean("my", false);
		}
		return view;
	}

	private void sendGetSubjects(int page) {
		
		// Nothing is requested after the end is reached or beyond page 50. For example, once page
		// 50 has loaded, mCurrentPage is 51 and scrolling to the bottom sends nothing.
		if (!end && page <= 50) {
			
			// The first page loads without a dialog. Later pages show a cancelable dialog that the
			// response handlers dismiss.
			if (page > 1) {
				String text = "请稍候...";
				mDialog = ProgressDialog.show(activity, null, text, true, true);
			}
			if (bMySubjects) {
				JApi.sharedAPI().getMySubjects(activity, page, mResponse);
			} else {
				JApi.sharedAPI().getAllSubjects(activity, page, mResponse);				
			}
		}

	}

	private void init() {		
		
		Log.d(TAG, "init()");
		// The header is inflated in both modes so its views can be wired, but it is added to the
		// list only when all subjects are shown.
		View header = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(com.brilarix.jahl.R.layout.brilarix_show_header, null);

		if (!bMySubjects) {
			mListView.addHeaderView(header);
			
				// The footer is clicked to open MySpecialActivity, and its vip text stays hidden.
				View footer = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(com.brilarix.jahl.R.layout.brilarix_footer_more, null);
				mListView.addFooterView(footer);
				
				mVipFooter = (TextView)footer.findViewById(R.id.vip);
				mVipFooter.setVisibility(View.GONE);
				footer.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, MySpecialActivity.class);
						startActivity(intent);
					}
				});
		}

		mEditForum = (TextView) header.findViewById(R.id.edit_forum);
		mEditForum.setOnClickListener(this);
		// The own-subjects list hides the edit, publish and rules controls. They are shown only
		// when all subjects are listed.
		if (bMySubjects) {
			mEditForum.setVisibility(View.GONE);
		} else {
			mEditForum.setVisibility(View.VISIBLE);
		}
		
		mForumRuleIv = (TextView)header.findViewById(R.id.forum_rules);
		mForumRuleIv.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if (mForumRuleSubject != null)
					SubjectActivity.start(activity, mForumRuleSubject);
			}
			
		});
		
		mMySubjectsIv = (TextView)header.findViewById(R.id.my_subjects);
		mMySubjectsIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(activity, MySubjectActivity.class);
				startActivity(i);
			}
		});

		mPublishLayer = header.findViewById(R.id.publish_layer);
		if (bMySubjects) {
			mPublishLayer.setVisibility(View.GONE);
			mForumRuleIv.setVisibility(View.GONE);
		} else {
			mPublishLayer.setVisibility(View.VISIBLE);
			mForumRuleIv.setVisibility(View.VISIBLE);
		}
		
		// Only the own-subjects adapter gets a removal callback. It drops the item at the given
		// position, ignores out-of-range positions and pushes the list back to the adapter.
		if (bMySubjects) {
			mSubjectsAdapter = new SubjectsAdapter(activity,
					new OnListItemChanged() {
						@Override
						public void removed(int position) {
							if (mSubjectsList != null
									&& mSubjectsList.size() > position) {
								mSubjectsList.remove(position);
								mSubjectsAdapter.setData(mSubjectsList);
							}
						}
					});
		} else {			
			mSubjectsAdapter = new SubjectsAdapter(activity, null);
		}

		mListView.setAdapter(mSubjectsAdapter);

		mListView.setOnItemClickListener(this);
		
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					switch (scrollState) {
					// The view's getCount includes the header and the footer. So the next page is
					// requested when the last row, which is the footer when there is one, is in
					// view at rest.
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						// load the next page once the last item is reached
						if (view.getLastVisiblePosition() == view.getCount() - 1) {
							nextPage();
						}
						mSubjectsAdapter.setScrolling(false);
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						mSubjectsAdapter.setScrolling(false);
						break;
					// Only a fling sets the adapter's scrolling flag. Touch scrolling and coming
					// to rest clear it.
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						mSubjectsAdapter.setScrolling(true);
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
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.edit_forum:
			// Publishing needs a head photo pass value of at least 2 and then VIP. If either check
			// fails, a prompt is shown and nothing is opened.
			if (SettingUtils.getInstance().getHeadPhotoPass() < 2) {
				Utils.promptHeadphoto(activity);
				break;
			}
			
			if (!SettingUtils.getInstance().imVip()) {
				Utils.promptVip(activity, SettingUtils.getInstance().getMyGender(), "成为VIP可无限制发帖展示自己哦！");	
				break;
			}
			
			Intent intent = new Intent(activity,
					PublishStateDialogActivity.class);
			intent.putExtra("category", PublishStateDialogActivity.CAT_SUBJECT);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d(TAG, "onItemClick " + position);
		// List positions count the header. With one header, position 1 is the first subject.
		// Header and footer positions fall outside the adapter's range and are ignored.
		int i = position - mListView.getHeaderViewsCount();
		if (i < 0 || i >= mSubjectsAdapter.getCount()) {
			return;
		}
		

		 SubjectObj fs = (SubjectObj) mSubjectsAdapter.getItem(i);

		Intent intent = new Intent(activity, SubjectActivity.class);
		intent.putExtra("json", fs.getSubjectObj().toString());		
		// Takes the host's listener again so that this subject's result reaches handleOnResult.
		registerResultListener();
		startActivityForResult(intent, RET_SUBJECT);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning false leaves long presses unhandled.
		return false;

	}
	
	/**
	 * Returns true only when the result was applied. Removal and re-insertion use SubjectObj
	 * equality. Only a "modify" result puts the subject back, in its place.
	 */
	private boolean handleOnResult(int requestCode, int resultCode, Intent data) {
		boolean ret = false;
		Log.d(TAG, "handleOnResult " + requestCode + "," + resultCode);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == RET_SUBJECT && data != null
					&& data.hasExtra("subject")) {
				try {
					SubjectObj sp = new SubjectObj(new JSONObject(
							data.getStringExtra("subject")));
					// The index is found before the subject is removed. If the subject is absent,
					// the index is -1, so a modify result inserts it at the front. Otherwise it
					// goes back to its old place.
					int index = mSubjectsList.indexOf(sp);
					// A delete result, or a result with neither extra, leaves the subject removed.
					mSubjectsList.remove(sp);
					// 更新的帖子
					if (data.hasExtra("modify")) {
						mSubjectsList.add(Math.max(index, 0), sp);
					} else if (data.hasExtra("delete")) { // 删除帖子

					} else { // 更新

					}
					mSubjectsAdapter.setData(mSubjectsList);
					ret = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	
	public void nextPage() {
		// Asks for mCurrentPage, which already points past the last page that loaded.
		sendGetSubjects(mCurrentPage);
	}

    /**
     * Every request shares this object, so a reply is applied to whichever page mCurrentPage names
     * when the reply arrives.
     */
    private JApi.JApiResponse mResponse = new JApi.JApiResponse(){

		@Override
		public void onResponseSuccess(String jsonReply) {
			try {
				JSONObject jobj = new JSONObject(jsonReply);
				// getJSONArray throws when "subjects" is missing. The catch then skips the update,
				// and finally still dismisses the dialog.
				JSONArray subjectArray = jobj.getJSONArray("subjects");
				if (subjectArray != null && subjectArray.length() > 0) {
					// A first-page reply replaces the list. Later pages are appended, skipping
					// subjects already present by SubjectObj equality.
					if (mCurrentPage == 1) {
						mSubjectsList.clear();
					}
					
					for (int i = 0; i < subjectArray.length(); i++) {
						JSONObject s = subjectArray.getJSONObject(i);
						SubjectObj fs = new SubjectObj(s);
						if (fs.getPublisherId() == 998) { // 规则贴不显示
							if (mForumRuleSubject == null)
								mForumRuleSubject = fs;
						} else if (!mSubjectsList.contains(fs)) {
							mSubjectsList.add(fs);
						}
					}

					mCurrentPage++;
					mSubjectsAdapter.setData(mSubjectsList);
				} else {
					// An empty array marks the end and changes neither the page nor the list.
					end = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				if (mDialog != null && mDialog.isShowing())
					mDialog.dismiss();
			}
		}

		@Override	
		public void onResponseFail(String jsonReply, int ret, String errorMessage) {
			if (mDialog != null && mDialog.isShowing())
				mDialog.dismiss();
		}

		@Override
		public void onRequestFailed(String jsonReply) {	
			if (mDialog != null && mDialog.isShowing())
				mDialog.dismiss();
		}		
		
		@Override
		public void onHit(String jsonReply) {
			if (mDialog != null && mDialog.isShowing())
				mDialog.dismiss();
			try {
				JSONObject jobj = new JSONObject(jsonReply);
				JSONArray subjectArray = jobj.getJSONArray("subjects");
				if (subjectArray != null && subjectArray.length() > 0) {					
					mSubjectsList.clear();
					
					for (int i = 0; i < subjectArray.length(); i++) {
						JSONObject s = subjectArray.getJSONObject(i);
						SubjectObj fs = new SubjectObj(s);
						if (fs.getPublisherId() == 998) { // 规则贴不显示
							if (mForumRuleSubject == null)
								mForumRuleSubject = fs;
						} else {
							mSubjectsList.add(fs);
						}
					}

					mSubjectsAdapter.setData(mSubjectsList);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
    };

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();

	}

}
