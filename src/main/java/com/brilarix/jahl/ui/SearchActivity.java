/*
 * Shows a search screen with two tabs, each backed by a user-list fragment for a different search
 * category. onCreate clicks the login tab in code, so the screen opens on the online-search list.
 * Each tab listener swaps the tab styles, records mCurrTab and calls updateFragment.
 * updateFragment replaces the fragment in the search container with a new UserListFragment whose
 * "category" argument follows the current tab.
 */
package com.brilarix.jahl.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.brilarix.jahl.R;
import com.brilarix.jahl.ui.Fragment.UserListFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class SearchActivity extends BaseFragmentActivity {
    private static final String TAG = SearchActivity.class.getSimpleName();

    private static final int TAB_DEFAULT = 0;
    private static final int TAB_LOGIN = 1;

    /**
     * -1 matches neither tab, so the first click on either tab passes its guard and loads a
     * fragment.
     */
    private int mCurrTab = -1;

    private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    
    private TextView mDefaultTab;
    private TextView mLoginTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brilarix_activity_search);
        initView();
        // Runs after initView, because the listener is attached there; it selects the login tab on
        // start.
        mLoginTab.performClick();
    }
    
    private void initView() {
        mDefaultTab = (TextView) findViewById(R.id.default_tab);
        mDefaultTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated clicks on the active tab do nothing, so the list is not rebuilt.
                if (mCurrTab != TAB_DEFAULT) {
                    mCurrTab = TAB_DEFAULT;
                    mDefaultTab.setBackgroundResource(R.drawable.brilarix_search_default_bg_down);
                    mDefaultTab.setTextColor(getResources().getColor(R.color.white));
                    mLoginTab.setBackgroundResource(R.drawable.brilarix_search_login_bg_up);
                    mLoginTab.setTextColor(getResources().getColor(R.color.black));
                    updateFragment();
                }
            }
        });
        mLoginTab = (TextView) findViewById(R.id.login_tab);
        mLoginTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrTab != TAB_LOGIN) {
                    mCurrTab = TAB_LOGIN;
                    mDefaultTab.setBackgroundResource(R.drawable.brilarix_search_default_bg_up);
                    mDefaultTab.setTextColor(getResources().getColor(R.color.black));
                    mLoginTab.setBackgroundResource(R.drawable.brilarix_search_login_bg_down);
                    mLoginTab.setTextColor(getResources().getColor(R.color.white));
                    updateFragment();
                }
            }
        });
    }
    
    
    protected void updateFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The new fragment replaces the old one without a back-stack entry, so Back does not
        // return to the previous tab's list.
        ft.disallowAddToBackStack();
        Fragment f = new UserListFragment();
        Bundle args = new Bundle();
        if (mCurrTab == TAB_LOGIN) {
            args.putInt("category", UserListActivity.CAT_SEARCH_ONLINE);
        }
        else {
            args.putInt("category", UserListActivity.CAT_SEARCH_BY_DEFAULT);
        }
        f.setArguments(args);
        ft.replace(R.id.search_fragment, f);
        // Unlike commit, this does not throw if the activity's state is already saved; in that
        // case the swap can be lost when the activity is restored.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        // Reports the screen's resume to Umeng analytics; onPause reports the matching pause.
        super.onResume();
        Log.d(TAG, "onResume");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        MobclickAgent.onPause(this);
    }
}
