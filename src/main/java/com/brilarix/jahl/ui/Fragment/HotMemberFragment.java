/*
 * Shows a list of popular members, loaded page by page through JApi, with a footer row whose text
 * reports progress. onActivityCreated builds the list and requests the first page. Coming to rest
 * at the bottom asks for the next page, until a reply is empty or the adapter holds 80 members.
 * Each reply is parsed into mUsersList, and a copy of that list is handed to the adapter. Tapping
 * a member opens the signed-in user's own info screen for their own row, and the other-user screen
 * for anyone else.
 */
package com.brilarix.jahl.ui.Fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.brilarix.jahl.adapter.HotMemberListAdapter;
import com.brilarix.jahl.msg.HotMemberSearchResult;
import com.brilarix.jahl.ui.MyInfoActivity;
import com.brilarix.jahl.ui.UserInfoActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotMemberFragment extends ListFragment {
    
    private Activity myActivity;
    
    private static final String TAG = HotMemberFragment.class.getSimpleName();
    private ListView mListView;
    private HotMemberListAdapter mListAdapter;
    private TextView mVipFooter;
    
    /**
     * Members gathered so far. The adapter gets a copy, so changes here show only after the next
     * setData.
     */
    private ArrayList<HotMemberSearchResult> mUsersList = new ArrayList<HotMemberSearchResult>();
    /**
     * Set by an empty reply. After that, nextPage only updates the footer text.
     */
    private boolean end = false;
    /**
     * Next page to request. It is advanced only when handle receives a non-empty reply.
     */
    private int mCurrPage = 1;
    
    public HotMemberFragment() {

    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        myActivity = getActivity();
        mListView = getListView();
        end = false;
        // initUi must run first, because nextPage reads the adapter and the footer that it
        // creates.
        initUi();
        nextPage();
    }
    
    private void nextPage() {
        // The limit counts the adapter's items, which do not include the footer. For example, with
        // 80 members loaded, no request is sent and the footer shows its final text.
        if (!end && mListAdapter.getCount() < 80) {
            getHotMember(mCurrPage);
        } else {
            mVipFooter.setText("更多会员，实时更新哦");
        }
    }
    
    private void initUi() {
        mListAdapter = new HotMemberListAdapter(myActivity);
        View footer = ((LayoutInflater) myActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(com.brilarix.jahl.R.layout.brilarix_footer_more, null);
        // The footer starts with a waiting text. nextPage or handle replaces that text once
        // loading ends.
        mListView.addFooterView(footer);
        
        mListView.setAdapter(mListAdapter);
        mVipFooter = (TextView)footer.findViewById(R.id.vip);
        mVipFooter.setText("正在推荐，请稍候...");
        footer.setEnabled(false);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick " + position);
                // There is no header, so list positions match adapter positions. The footer's
                // position equals getCount, and tapping it returns here.
                if(position < 0 || position >= mListAdapter.getCount()) {
                    return;
                }
                
                HotMemberSearchResult usr = (HotMemberSearchResult) mListAdapter.getItem(position);
                if (usr == null) {
                    return;
                }
                long userId = usr.getUserId();
                // The signed-in user's own row opens MyInfoActivity instead of the other-user
                // screen.
                if (userId == JApi.sharedAPI().getUserId()) {
                    MyInfoActivity.startMe(myActivity);
                } else {
                    UserInfoActivity.startMe(myActivity, userId);
                }
            }
        });
        
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // The view's getCount includes the footer, so the next page is requested once
                    // the footer row is in view at rest.
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // load the next page once the last item is reached
                        if (view.getLastVisiblePosition() == view.getCount() - 1) {
                            nextPage();
                        }
                        mListAdapter.setScrolling(false);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        mListAdapter.setScrolling(false);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        mListAdapter.setScrolling(true);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // getListView needs this layout to contain a ListView with the id android:list.
        View view = inflater.inflate(R.layout.brilarix_activity_vip_user_list_fragment, container, false);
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
    
    private void getHotMember(int page) {
        // Every page, the first included, shows a cancelable dialog, and each callback dismisses
        // it.
        final ProgressDialog dialog = ProgressDialog.show(myActivity, null, "请稍候...", true,
                true);
        
        JApi.sharedAPI().getHotMembers(myActivity, page, new JApi.JApiResponse() {
            
            @Override
            public void onHit(String jsonReply) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                try {
                    JSONObject jobj = new JSONObject(jsonReply);
                    JSONArray userArray = jobj.getJSONArray("usrs");
                    if (userArray != null && userArray.length() > 0) {
                        
                        mUsersList.clear();
                        
                        for (int i = 0; i < userArray.length(); i++) {
                            JSONObject obj = userArray.getJSONObject(i);
                            HotMemberSearchResult ursObj = new HotMemberSearchResult(obj);
                            mUsersList.add(ursObj);
                        }
                        
                        mListAdapter.setData(new ArrayList<HotMemberSearchResult>(mUsersList));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
            }
            
            @Override
            public void onResponseSuccess(String jsonReply) {
                // The reply is parsed before the dialog is dismissed.
                handle(jsonReply);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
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
    
    private void handle(String jsonReply) {
        try {
            JSONObject jobj = new JSONObject(jsonReply);
            JSONArray userArray = jobj.getJSONArray("usrs");
            if (userArray != null && userArray.length() > 0) {
                
                // A first-page reply replaces the list. Later pages are appended with no duplicate
                // check.
                if (mCurrPage == 1) {
                    mUsersList.clear();
                }
                
                
                for (int i = 0; i < userArray.length(); i++) {
                    JSONObject obj = userArray.getJSONObject(i);
                    HotMemberSearchResult ursObj = new HotMemberSearchResult(obj);
                    mUsersList.add(ursObj);
                }
                // The page counter moves forward only here, after a non-empty page.
                mCurrPage++;
                
                
                // Because a copy is passed, later edits to mUsersList are not made on the list the
                // adapter received.
                mListAdapter.setData(new ArrayList<HotMemberSearchResult>(mUsersList));
            } else {
                // An empty page ends loading and sets the final footer text.
                end = true;
                mVipFooter.setText("更多会员，实时更新哦");
            }
        } catch (JSONException e) {
            // A missing "usrs" array throws. The list is left unchanged and end stays unset.
            e.printStackTrace();
        }
    }
    
    
}
