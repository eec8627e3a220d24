/*
 * Shows two user lists as swipeable tabs. A start helper puts CAT_FOLLOWS or CAT_LIKES in the
 * Intent. onCreate wires up the tab views, then initFragment labels both tabs, builds two
 * UserListFragments whose categories are UserListActivity constants, and hands them to a ViewPager
 * through an inner FragmentPagerAdapter backed by mFragments. The tab click listeners, the
 * page-change callback and updateSelectBg all share mCurrTab, which keeps the tab highlight in
 * step with the visible page.
 */
package com.brilarix.jahl.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilarix.jahl.R;
import com.brilarix.jahl.ui.Fragment.UserListFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class UserListActivity2 extends BaseFragmentActivity implements
        ViewPager.OnPageChangeListener {

    private static final String TAG = UserListActivity2.class.getSimpleName();

    public static void start2Follows(Context context) {
        Intent intent = new Intent(context, UserListActivity2.class);
        intent.putExtra("category", CAT_FOLLOWS);
        context.startActivity(intent);
    }

    public static void start2Likes(Context context) {
        Intent intent = new Intent(context, UserListActivity2.class);
        intent.putExtra("category", CAT_LIKES);
        context.startActivity(intent);
    }
    
    /**
     * These local codes are read only by initFragment, which maps each one to a pair of
     * UserListActivity categories instead of passing it on.
     */
    public static final int CAT_FOLLOWS = 3;
    public static final int CAT_LIKES = 4;

    /**
     * These are page indexes in the ViewPager and the values mCurrTab takes.
     */
    private static final int TAB1 = 0;
    private static final int TAB2 = 1;

    private FragmentManager mFm;
 
    private TextView mTab1Name;

    private TextView mTab2Name;

    private ImageView mSelectTab1Bg;
    private ImageView mSelectTab2Bg;

    /**
     * -1 means no tab is chosen yet, and updateSelectBg changes neither highlight for it.
     */
    private int mCurrTab = -1;

    /**
     * initFragment fills this in tab order: index 0 for tab1 and index 1 for tab2. The adapter
     * reads the list directly, so it must be filled before initViewPager sets the adapter.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    private ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brilarix_activity_user_list2);
        Log.d(TAG, "onCreate");
        mFm = getSupportFragmentManager();
        initView();

        // A missing or unknown category leaves mFragments empty, so the pager has no pages and the
        // tab labels are not set.
        int userCategory = getIntent().getIntExtra("category", 0);

        initFragment(userCategory);
        
        // With mCurrTab still at -1, the click listener calls setCurrentItem(0). TAB1 and the
        // highlight are then set explicitly rather than left to a page-change callback.
        mTab1Name.performClick();
        mCurrTab = TAB1;
        updateSelectBg();
        
    }

    private void initView() {
        Log.d(TAG, "initView");
        mViewPager = (ViewPager) findViewById(R.id.pager);

        mTab1Name = (TextView) findViewById(R.id.tab1);
        mTab2Name = (TextView) findViewById(R.id.tab2);

        mSelectTab1Bg = (ImageView) findViewById(R.id.bg1);
        mSelectTab2Bg = (ImageView) findViewById(R.id.bg2);

        mTab1Name.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The guard skips setCurrentItem when the tab is already current. mCurrTab is
                // updated before the pager call, so onPageSelected sees the same value.
                if (mCurrTab != TAB1) {
                    mCurrTab = TAB1;
                    mViewPager.setCurrentItem(mCurrTab);
                }
            }
        });

        mTab2Name.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mCurrTab != TAB2) {
                    mCurrTab = TAB2;
                    mViewPager.setCurrentItem(mCurrTab);
                }
            }
        });
    }

    private void initViewPager() {
        Log.d(TAG, "initViewPager()");
        mViewPager.setAdapter(new MyFragmentViewPager(mFm));
        // Swipes report back through onPageSelected, which keeps mCurrTab in step with the page.
        mViewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onResume() {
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

    /**
     * This must run after initView, because it writes the tab labels. It attaches the adapter
     * last, so the list is complete before the pager asks for items.
     */
    private void initFragment(int category) {
        Log.d(TAG, "updateResultFragment() ");

        // For example, CAT_FOLLOWS gives tab1 UserListActivity.CAT_LATEST_FOLLOW_ME (3) and tab2
        // CAT_LATEST_MY_FOLLOW (4). Neither fragment gets admin or stateId arguments.
        if (category == CAT_FOLLOWS) {
            mTab1Name.setText("关注我的");
            mTab2Name.setText("我关注的");
            
            Fragment fragment1 = new UserListFragment();
            Bundle args1 = new Bundle();
            args1.putInt("category", UserListActivity.CAT_LATEST_FOLLOW_ME);
            fragment1.setArguments(args1);
            mFragments.add(fragment1);
            
            Fragment fragment2 = new UserListFragment();
            Bundle args2 = new Bundle();
            args2.putInt("category", UserListActivity.CAT_LATEST_MY_FOLLOW);
            fragment2.setArguments(args2);
            mFragments.add(fragment2);
        } else if (category == CAT_LIKES) {
            mTab1Name.setText("配对成功");
            mTab2Name.setText("我喜欢的");
            Fragment fragment1 = new UserListFragment();
            Bundle args1 = new Bundle();
            args1.putInt("category", UserListActivity.CAT_LATEST_LIKE_ME);
            fragment1.setArguments(args1);
            mFragments.add(fragment1);

            Fragment fragment2 = new UserListFragment();
            Bundle args2 = new Bundle();
            args2.putInt("category", UserListActivity.CAT_LATEST_MY_LIKE);
            fragment2.setArguments(args2);
            mFragments.add(fragment2);
        }

        initViewPager();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int position) {
        // With two pages, position is 0 or 1, matching TAB1 or TAB2.
        mCurrTab = position;
        updateSelectBg();
    }

    private void updateSelectBg() {
        // Exactly one highlight becomes visible for TAB1 or TAB2; any other value leaves both as
        // they were.
        if (mCurrTab == TAB1) {
            mSelectTab2Bg.setVisibility(View.INVISIBLE);
            mSelectTab1Bg.setVisibility(View.VISIBLE);
        } else if (mCurrTab == TAB2) {
            mSelectTab2Bg.setVisibility(View.VISIBLE);
            mSelectTab1Bg.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The adapter returns the Fragment instances already held in mFragments instead of creating
     * new ones. Its count follows the list size: 2 for either known category and 0 otherwise.
     */
    class MyFragmentViewPager extends FragmentPagerAdapter {

        public MyFragmentViewPager(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            return mFragments.get(index);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }

}
