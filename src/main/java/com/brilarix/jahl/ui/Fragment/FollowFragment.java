/*
 * Shows a paged feed of states from followed users, under a header with the user's own photo, name
 * and shortcut buttons, and above a footer. sendGetStates asks JApi for page mCurrentPage.
 * onResponseSuccess appends the states and advances the page, and an empty page sets end, which
 * blocks further requests. Scrolling to rest with the last row visible calls nextPage. refresh
 * restarts from page 1. A successful publish, started through the hosting activity and reported
 * back through onResult, also triggers refresh. onHit replaces the whole list without touching the
 * paging state.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.adapter.AllStatesAdapter;
import com.brilarix.jahl.msg.ExUserState;
import com.brilarix.jahl.ui.HomeActivity;
import com.brilarix.jahl.ui.MyInfoActivity;
import com.brilarix.jahl.ui.MySpecialActivity;
import com.brilarix.jahl.ui.PublishStateDialogActivity;
import com.brilarix.jahl.ui.UserInfoActivity;
import com.brilarix.jahl.ui.UserListActivity;
import com.brilarix.jahl.ui.UserListActivity2;
import com.brilarix.jahl.utils.SettingUtils;
import com.brilarix.jahl.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowFragment extends ListFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        HomeActivity.OnActivityResultListener {
    private static final String TAG = FollowFragment.class.getSimpleName();

    /**
     * Used both when starting the publish screen and when matching the result in onResult.
     */
    private static final int REQUEST_CODE_PUBLISH_STATE = 10;

    private Activity activity;

    private ListView mListView;

    private ProgressDialog dialog;
    private LinearLayout mPublishBtn;
    private ImageView mMyHeadPhoto;
    private TextView mMyName;
    private ImageView mMyVisitors;
    private ImageView mMyFollows;
    private ImageView mMyFavorites;
    /**
     * Becomes true after a page comes back empty, and stays true until refresh resets it.
     */
    private boolean end = false;
    private TextView mVipFooter;

    /**
     * The next page to request. It starts at 1 and advances only after a non-empty page is
     * accepted.
     */
    private int mCurrentPage = 1;

    private AllStatesAdapter mStatesAdapter;

    private ArrayList<ExUserState> mStates = new ArrayList<ExUserState>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.activity = getActivity();
        mListView = this.getListView();

        // init must run before refresh because it creates mStatesAdapter, which the response
        // callbacks write to.
        init();
        end = false;
        refresh();

        // 显示自己的头像
        if (SettingUtils.getInstance().getMyHeaderUrl() != null) {
            JApplication.mApp.displayImage(SettingUtils.getInstance().getMyHeaderUrl(), mMyHeadPhoto);
        } else {
            if (SettingUtils.getInstance().getMyGender() == 1) {
                mMyHeadPhoto.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
            } else {
                mMyHeadPhoto.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
            }
            JApi.sharedAPI().getUserHeadphoto(activity, SettingUtils.getInstance().getMyUserId(), new JApi
                    .JApiResponse() {
                @Override
                public void onHit(String jsonReply) {

                }

                @Override
                public void onResponseSuccess(String jsonReply) {
                    JSONObject response = null;
                    try {
                        response = new JSONObject(jsonReply);
                        // A reply without a "url" key leaves the placeholder in place.
                        if (response.has("url")) {
                            String url = response.getString("url");
                            // 缓存起来
                            SettingUtils.getInstance().saveMyHeaderUrl(url);
                            JApplication.mApp.displayImage(url, mMyHeadPhoto);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onResponseFail(String jsonReply, int ret, String errorMessage) {

                }

                @Override
                public void onRequestFailed(String jsonReply) {

                }
            });
        }

        // 注册Activity result监听
        if (HomeActivity.class.isInstance(activity)) {
            ((HomeActivity) activity).registerOnActivityResultListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 注销Activity result监听
        if (HomeActivity.class.isInstance(activity)) {
            ((HomeActivity) activity).unregisterOnActivityResultListener();
        }
    }

    /**
     * 从第一页重新载入新鲜事
     */
    public void refresh() {
        Log.d(TAG, "refresh");
        end = false;
        mCurrentPage = 1;
        sendGetStates(mCurrentPage);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.brilarix_fragment_follow, container, false);
        return view;
    }

    /**
     * 获取我关注的会员动态，最多载入50页
     *
     * @param page
     */
    private void sendGetStates(final int page) {
        // The guard checks mCurrentPage, not the page argument. After page 50 is accepted,
        // mCurrentPage becomes 51 and no more requests are sent.
        if (end || mCurrentPage > 50) {
            return;
        }

        // The first page loads with no progress dialog. Later pages show one, which the user can
        // cancel. The field is overwritten on each request.
        if (page > 1) {
            dialog = ProgressDialog.show(activity, null, "请稍候...", true, true);
        }
        JApi.sharedAPI().getMyFollowStates(activity, mCurrentPage, new JApi.JApiResponse() {

            @Override
            public void onHit(String jsonReply) {
                // Replaces the whole list with the states in this reply and leaves mCurrentPage
                // and end as they were. An empty array or malformed JSON leaves the list
                // unchanged.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                try {
                    JSONObject root = new JSONObject(jsonReply);
                    JSONArray stateArray = root.getJSONArray("states");

                    if (stateArray == null || stateArray.length() <= 0) {
                        return;
                    } else {
                        mStates.clear();
                        for (int i = 0; i < stateArray.length(); ++i) {
                            JSONObject obj = stateArray.getJSONObject(i);
                            ExUserState exUserState = new ExUserState(obj);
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
                    // A page asked again before its answer (the dialog cancelled, the end reached
                    // again) or dropped by refresh is no longer the next page: its answer is not
                    // added a second time.
                    if (page != mCurrentPage) {
                        // Example: refresh is called while page 3 is pending, so mCurrentPage is 1
                        // and the page-3 reply is dropped. The finally block still closes the
                        // dialog.
                        return;
                    }
                    JSONObject root = new JSONObject(jsonReply);
                    JSONArray stateArray = root.getJSONArray("states");
                    if (stateArray == null || stateArray.length() <= 0) {
                        // An empty page changes nothing in the list. It only stops further paging.
                        end = true;
                    } else {
                        if (mCurrentPage == 1) {
                            // Clearing on page 1 makes a refresh replace the list instead of
                            // appending to it.
                            mStates.clear();
                        }

                        for (int i = 0; i < stateArray.length(); ++i) {
                            JSONObject obj = stateArray.getJSONObject(i);
                            ExUserState exUserState = new ExUserState(obj);
                            mStates.add(exUserState);
                        }
                        // Example: page 2 with 10 states adds them and sets mCurrentPage to 3 for
                        // the next request.
                        mCurrentPage++;
                        mStatesAdapter.setData(mStates);
                    }
                } catch (JSONException e) {
                    // 上报友盟后台，统计客户端出错
                    MobclickAgent.reportError(activity, "动态数据格式出错!");
                    e.printStackTrace();
                } finally {
                    // Runs on every path, including the stale-page return and a parse error.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }

            @Override
            public void onResponseFail(String jsonReply, int ret, String errorMessage) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onRequestFailed(String jsonReply) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }


    private void init() {
        Log.d(TAG, "init()");
        View header = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout
                .brilarix_follows_header, null);
        // The header and footer are added before setAdapter at the end of this method, the order
        // ListView needs for them to show.
        mListView.addHeaderView(header);
        final View footer = ((LayoutInflater) activity.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE)).inflate(R.layout.brilarix_footer_more, null);
        mListView.addFooterView(footer);
        mVipFooter = (TextView) footer.findViewById(R.id.vip);
        mVipFooter.setVisibility(View.GONE);

        // The footer's own listener opens the special page, so taps on it do not reach
        // onItemClick.
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, MySpecialActivity.class);
                startActivity(intent);
            }
        });
        mMyName = (TextView) header.findViewById(R.id.name);
        mMyName.setShadowLayer(10f, 1f, 1f, R.color.black);
        mMyName.setText(SettingUtils.getInstance().getMyUsename());
        mMyHeadPhoto = (ImageView) header.findViewById(R.id.my_picture);
        mMyHeadPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyInfoActivity.startMe(activity);
            }
        });
        mMyVisitors = (ImageView) header.findViewById(R.id.my_visits);
        mMyFollows = (ImageView) header.findViewById(R.id.my_follows);
        mMyFavorites = (ImageView) header.findViewById(R.id.my_favorites);
        mPublishBtn = (LinearLayout) header.findViewById(R.id.publish_btn);
        mPublishBtn.setOnClickListener(this);
        mMyVisitors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserListActivity.startVisitMe(activity);
            }
        });
        mMyFollows.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserListActivity2.start2Follows(activity);
            }
        });
        mMyFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserListActivity2.start2Likes(activity);
            }
        });

        // 滚动停止在底部时自动加载下一页
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // getCount includes the header and footer, so the last position is the
                        // footer. Coming to rest with it visible loads the next page.
                        if (view.getLastVisiblePosition() == view.getCount() - 1) {
                            nextPage();
                        }
                        mStatesAdapter.setScrolling(false);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        mStatesAdapter.setScrolling(false);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        mStatesAdapter.setScrolling(true);
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        mStatesAdapter = new AllStatesAdapter(activity);
        mListView.setAdapter(mStatesAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.publish_btn:
                // 没有头像不允许发动态
                if (SettingUtils.getInstance().getHeadPhotoPass() < 2) {
                    Utils.promptHeadphoto(activity);
                    break;
                }
                // 发布动态需要是vip
                if (!SettingUtils.getInstance().imVip()) {
                    Utils.promptVip(activity, SettingUtils.getInstance().getMyGender(), "成为VIP可无限制发动态展示自己哦！");
                    break;
                }

                // 创建发布新鲜事对话框
                Intent intent = new Intent(activity, PublishStateDialogActivity.class);
                intent.putExtra("category", PublishStateDialogActivity.CAT_STATE);
                // The screen is started through the activity, so the result goes to the hosting
                // activity, which forwards it to onResult.
                activity.startActivityForResult(intent, REQUEST_CODE_PUBLISH_STATE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Example: with one header, tapping position 1 opens mStates index 0. The header (-1) and
        // anything past the list are rejected below.
        position = position - mListView.getHeaderViewsCount();// 列表中有个头部要去掉
        Log.d(TAG, "onItemClick " + position);
        if (position < 0 || position >= mStates.size()) {
            return;
        }

        ExUserState eus = mStates.get(position);
        // Tapping one of the user's own states opens their own profile instead of the other-user
        // screen.
        if (eus.getUserId() == SettingUtils.getInstance().getMyUserId()) {
            MyInfoActivity.startMe(activity);
        } else {
            UserInfoActivity.startMe(activity, eus.getUserId());
        }
    }

    public void nextPage() {
        // mCurrentPage is always the first page not yet loaded, so this asks for the page after
        // the last one accepted.
        sendGetStates(mCurrentPage);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // 停止播放语音消息
        mStatesAdapter.stopVoice();
    }

    @Override
    public boolean onResult(int requestCode, int resultCode, Intent data) {
        boolean handle = false;
        Log.d(TAG, "onResult " + requestCode + "," + resultCode);
        // Only an OK result for the publish request is handled, and the return value reports
        // whether it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PUBLISH_STATE:// 发布新鲜事成功，刷新动态列表
                    handle = true;
                    refresh();
                    break;
            }
        }
        return handle;
    }

}
