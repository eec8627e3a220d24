/*
 * Shows one list of users chosen by an integer category. The static start helpers build an Intent
 * that carries "category", and for some categories also an "admin" number or a "stateId" string.
 * onCreate copies those extras into fields, then updateResultFragment sets the title text and
 * installs a UserListFragment whose argument Bundle repeats the same keys. UserListActivity2 also
 * uses the category constants and passes them straight into UserListFragment arguments.
 */
package com.brilarix.jahl.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.TextView;

import com.brilarix.jahl.R;
import com.brilarix.jahl.ui.Fragment.UserListFragment;
import com.umeng.analytics.MobclickAgent;

public class UserListActivity extends BaseFragmentActivity {
    
    private static final String TAG = UserListActivity.class.getSimpleName();
    
    private TextView mName;
    
    /**
     * The start helpers differ only in the category and the optional extras. The admin number is
     * passed through unchanged to the fragment arguments. Helpers that omit it leave the field at
     * 0, which updateResultFragment treats as absent.
     */
    public static void startLikeMe(Context context) {
        Intent intent = new Intent(context, UserListActivity.class);
        intent.putExtra("category", CAT_LATEST_LIKE_ME);
        intent.putExtra("admin", 104);
        context.startActivity(intent);
    }
    
    public static void startMyLike(Context context) {
        Intent intent = new Intent(context, UserListActivity.class);
        intent.putExtra("category", CAT_LATEST_MY_LIKE);
        context.startActivity(intent);
    }
    
    public static void startFollowMe(Context context) {
        Intent intent = new Intent(context, UserListActivity.class);
        intent.putExtra("category", CAT_LATEST_FOLLOW_ME);
        intent.putExtra("admin", 108);
        context.startActivity(intent);
    }
    
    public static void startMyFollow(Context context) {
        Intent intent = new Intent(context, UserListActivity.class);
        intent.putExtra("category", CAT_LATEST_MY_FOLLOW);
        context.startActivity(intent);
    }
    
    public static void startVisitMe(Context context) {
        Intent intent = new Intent(context, UserListActivity.class);
        intent.putExtra("category", CAT_LATEST_VISIT_ME);
        intent.putExtra("admin", 101);
        context.startActivity(intent);
    }
    
    public static void startZanMe(Context context) {
        Intent intent = new Intent(context, UserListActivity.class);
        intent.putExtra("category", CAT_LATEST_ZAN_ME);
        intent.putExtra("admin", 105);
        context.startActivity(intent);
    }

    public static void startHiMe(Context context) {
        Intent intent = new Intent(context, UserListActivity.class);
        intent.putExtra("category", CAT_LATEST_HI_ME);
        intent.putExtra("admin", 100);
        context.startActivity(intent);
    }
    
    /**
     * The stateId is forwarded to the fragment only for CAT_LATEST_ZAN_STATE and
     * CAT_LATEST_ZAN_SUBJECT, the two categories whose case in updateResultFragment copies it.
     */
    public static void startZanState(Context context, String stateId) {
        Intent intent = new Intent(context, UserListActivity.class);
        intent.putExtra("category", CAT_LATEST_ZAN_STATE);
        intent.putExtra("stateId", stateId);
        context.startActivity(intent);
    }

    /**
     * The subject id goes under the "stateId" key, so the fragment reads it the same way as for
     * CAT_LATEST_ZAN_STATE.
     */
    public static void startZanSubject(Context context, String subjectId) {
        Intent intent = new Intent(context, UserListActivity.class);
        intent.putExtra("category", CAT_LATEST_ZAN_SUBJECT);
        intent.putExtra("stateId", subjectId);
        context.startActivity(intent);
    }


    /**
     * These codes travel in the "category" extra and in the fragment argument.
     * CAT_SEARCH_BY_DEFAULT and CAT_SEARCH_ONLINE have no case in updateResultFragment, so
     * starting with them adds no list.
     */
    public static final int CAT_LATEST_LIKE_ME = 1;
    public static final int CAT_LATEST_MY_LIKE = 2;
    public static final int CAT_LATEST_FOLLOW_ME = 3;
    public static final int CAT_LATEST_MY_FOLLOW = 4;
    public static final int CAT_LATEST_VISIT_ME = 5;
    public static final int CAT_LATEST_ZAN_ME = 6;
    public static final int CAT_SEARCH_BY_DEFAULT = 7;
    public static final int CAT_SEARCH_ONLINE = 8;
    public static final int CAT_LATEST_ZAN_STATE = 11;
    public static final int CAT_LATEST_HI_ME = 12;
    public static final int CAT_LATEST_ZAN_SUBJECT = 13;
    
    private int mCategory;
    /**
     * Stays 0 unless the Intent has an "admin" extra; 0 means no admin argument is passed on.
     */
    private int admin;
    /**
     * Stays null unless the Intent has a "stateId" extra.
     */
    private String mStateId;
    private FragmentManager mFm;
    private Fragment mUsersFragment;

    private String mPlateName;
    
    private FragmentTransaction ft;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brilarix_activity_user_list);
        Log.d(TAG, "onCreate");
        mFm = getSupportFragmentManager();
        // initView must run before updateResultFragment, because that method writes the title into
        // mName.
        initView();

        // A missing category defaults to 0, which matches no case, so no fragment is added.
        mCategory = getIntent().getIntExtra("category", 0);
        if (getIntent().hasExtra("admin")) {
            admin = getIntent().getIntExtra("admin", 0);
        }
        if (getIntent().hasExtra("stateId")) {
            mStateId = getIntent().getStringExtra("stateId");
        }
        updateResultFragment();
    }
    
    private void initView() {
        Log.d(TAG, "initView");
        mName = (TextView) findViewById(R.id.name);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Paired with the MobclickAgent.onPause call in onPause, so Umeng analytics sees each
        // period the screen is in the foreground.
        MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        MobclickAgent.onPause(this);
    }
    
    private void updateResultFragment() {
        Log.d(TAG, "updateResultFragment() ");
        mUsersFragment = new UserListFragment();
        Bundle args = new Bundle();
        args.putInt("category", mCategory);
        // For example, startVisitMe sets admin 101, so the fragment receives admin=101.
        // startMyLike sets none, so admin stays 0 and the key is left out.
        if (admin != 0) {
            args.putInt("admin", admin);
        }
        
        switch (mCategory) {
        case CAT_LATEST_MY_LIKE:
            mName.setText("我喜欢的");
            break;
        case CAT_LATEST_LIKE_ME:
            mName.setText("最近喜欢");
            break;
        case CAT_LATEST_FOLLOW_ME:
            mName.setText("最近关注");
            break;
        case CAT_LATEST_MY_FOLLOW:
            mName.setText("我关注的");
            break;
        case CAT_LATEST_VISIT_ME:
            mName.setText("最近访问");
            break;
        case CAT_LATEST_HI_ME:
            mName.setText("最近打招呼");
            break;
        case CAT_LATEST_ZAN_ME:
            mName.setText("最近赞过我");
            break;
        // Both cases share one title and forward mStateId. If the Intent had no stateId, null is
        // stored under the key.
        case CAT_LATEST_ZAN_STATE:
        case CAT_LATEST_ZAN_SUBJECT:
            mName.setText("赞过的人");
            args.putString("stateId", mStateId);
            break;
            // An unknown category returns before setArguments and the transaction run, so the
            // container stays empty and the title is left unchanged.
            default:
                return;
        }
        
        mUsersFragment.setArguments(args);
        FragmentTransaction ft = mFm.beginTransaction();
        // The transaction is kept off the back stack, so Back finishes the activity instead of
        // first removing the list.
        ft.disallowAddToBackStack();
        // replace removes any fragment already in the container before adding the new one.
        ft.replace(R.id.users_fragment, mUsersFragment);
        ft.commit();
    }
    
}
