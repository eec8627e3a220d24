/*
 * Lets the user pick between one and six of 27 tags, either for themselves or, when the launching
 * intent carries a match-label extra, for the partner they seek, and returns the choice to the
 * caller. onCreate builds a Tag from the intent's long value. initView wires three pager pages of
 * nine tag views each, plus the next button, and initData lights the tags already present in that
 * value. Tag clicks keep tagSelected and mTag in step and refresh the six summary slots through
 * updateTagView. The next button returns mTag's current value as the "tag" extra with RESULT_OK.
 */
package com.brilarix.jahl.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.R;
import com.brilarix.jahl.Tag;
import com.brilarix.jahl.adapter.MyPagerAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class RegisterTagActivity extends BaseActivity implements
        View.OnClickListener, ViewPager.OnPageChangeListener {
    private static final String TAG = RegisterTagActivity.class.getSimpleName();
    private Tag mTag;
    private ViewPager mViewPager;
    private LinearLayout view1;
    private LinearLayout view2;
    private LinearLayout view3;
    private TextView mNumberTv;
    private TextView mTagCataTv;
    /**
     * Per-index selection flag (1 selected, 0 not) for the 27 tag views; it must stay in step with
     * mTag, because onClick chooses between adding and removing by this flag alone.
     */
    private int[] tagSelected = new int[27];
    /**
     * Filled by initView in index order, so entry i holds the view whose click toggles bit i.
     */
    private TextView[] tagViewArray = new TextView[27];
    /**
     * Six summary slots, matching the six-tag maximum that onClick enforces.
     */
    private TextView[] mPersonTags = new TextView[6];
    private TextView mNext;
    private ImageView mPageDot1;
    private ImageView mPageDot2;
    private ImageView mPageDot3;
    /**
     * True when choosing tags for a match rather than the user's own tags.
     */
    private boolean bMatchTag = false;
    /**
     * Initial selection as a long read from the intent; it is 0 when the chosen extra is absent.
     */
    private long mLabel = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brilarix_activity_register_three);
        // The presence of this extra alone selects match mode; its value is read only afterwards.
        if (getIntent().hasExtra("matchLabelBit")) {
            bMatchTag = true;
            // set mTag as matched tag
            mTag = new Tag(1 - JApi.sharedAPI().getMyGender());
            mLabel = getIntent().getLongExtra("matchLabelBit", 0);
        } else {
            bMatchTag = false;
            mTag = new Tag(JApi.sharedAPI().getMyGender());
            mLabel = getIntent().getLongExtra("systemLabelBit", 0);
        }
        // initView must run before initData, which writes to views that initView looks up; mTag
        // must already exist because initView reads its tag texts.
        initView();
        mTag.setCurrTagValue(mLabel);
        initData();
    }

    private void initData() {
        if (bMatchTag) {
            mNumberTv.setText("我的TA是个(最多可选6个，最少选1个)");
            mTagCataTv.setText("择偶标签");
        } else {
            mNumberTv.setText("我的标签：(最多可选6个，最少选1个)");
            mTagCataTv.setText("个人标签");
        }
        int[] indice = mTag.getTagIndice();
        for (int i = 0; i < indice.length; i++) {
            int arrIndex = indice[i];
            // A negative index or a tag without text hides the slot. Otherwise the tag is shown,
            // and its view is also lit and flagged in tagSelected, so a later click removes it
            // instead of adding it again.
            if (arrIndex >=0 && mTag.getTagValue(arrIndex) != null) {
                // found valid tag
                mPersonTags[i].setVisibility(View.VISIBLE);
                mPersonTags[i].setText(mTag.getTagValue(arrIndex));
                light(arrIndex);
                tagSelected[arrIndex] = 1;
            } else {
                mPersonTags[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks tag view i as selected by changing its background only. Indices past the 27 views are
     * logged and skipped; callers must pass a non-negative index, which initData does.
     */
    private void light(int i) {
        Log.d(TAG, "light "+i);
        if (i >= tagViewArray.length) {
            // index is error
            Log.e(TAG, "error index light "+i);
            return;
        }
        tagViewArray[i].setBackgroundResource(R.drawable.brilarix_tag_down_bg);
    }

    @SuppressWarnings("deprecation")
    private void initView() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        mViewPager = (ViewPager) findViewById(R.id.person_tag_view_pager);
        mNumberTv = (TextView) findViewById(R.id.number);
        mTagCataTv = (TextView) findViewById(R.id.tag_cata);
        mPageDot1 = (ImageView) findViewById(R.id.page_dot1);
        mPageDot2 = (ImageView) findViewById(R.id.page_dot2);
        mPageDot3 = (ImageView) findViewById(R.id.page_dot3);
        // Pages are inflated without a parent and handed to MyPagerAdapter in order 0, 1, 2, which
        // is the order onPageSelected assumes for its dots.
        view1 = (LinearLayout) layoutInflater.inflate(
                R.layout.brilarix_activity_person_tag_viewpager1, null);
        view2 = (LinearLayout) layoutInflater.inflate(
                R.layout.brilarix_activity_person_tag_viewpager2, null);
        view3 = (LinearLayout) layoutInflater.inflate(
                R.layout.brilarix_activity_person_tag_viewpager3, null);
        List<View> mListViews = new ArrayList<View>();
        mListViews.add(view1);
        mListViews.add(view2);
        mListViews.add(view3);
        mViewPager.setAdapter(new MyPagerAdapter(mListViews));
        mViewPager.setOnPageChangeListener(this);
        mPersonTags[0] = (TextView) findViewById(R.id.person_tag1);
        mPersonTags[1] = (TextView) findViewById(R.id.person_tag2);
        mPersonTags[2] = (TextView) findViewById(R.id.person_tag3);
        mPersonTags[3] = (TextView) findViewById(R.id.person_tag4);
        mPersonTags[4] = (TextView) findViewById(R.id.person_tag5);
        mPersonTags[5] = (TextView) findViewById(R.id.person_tag6);

        mNext = (TextView) findViewById(R.id.brilarix_reg3_next);
        // Refuses to finish while mTag reports no tag; otherwise it returns the current tag value
        // as a long extra named "tag".
        mNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mTag.getTagNumber() == 0) {
                    Toast.makeText(RegisterTagActivity.this, "请至少选择一个标签",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("tag", mTag.getCurrTagValue());
                    RegisterTagActivity.this.setResult(RESULT_OK, intent);
                    RegisterTagActivity.this.finish();
                }
            }
        });

        int[] tagIds = { R.id.tag1, R.id.tag2, R.id.tag3, R.id.tag4,
                R.id.tag5, R.id.tag6, R.id.tag7, R.id.tag8, R.id.tag9,
                R.id.tag10, R.id.tag11, R.id.tag12, R.id.tag13, R.id.tag14,
                R.id.tag15, R.id.tag16, R.id.tag17, R.id.tag18, R.id.tag19,
                R.id.tag20, R.id.tag21, R.id.tag22, R.id.tag23, R.id.tag24,
                R.id.tag25, R.id.tag26, R.id.tag27 };
        // Indices 0 to 8 live on page one, 9 to 17 on page two and 18 to 26 on page three; for
        // example, index 12 is looked up in view2. The index stored as the view's tag is what
        // onClick reads back.
        for (int labelIndex = 0; labelIndex < tagIds.length; labelIndex++) {
            TextView tv;
            if (labelIndex >= 0 && labelIndex < 9) {
                tv = (TextView) view1.findViewById(tagIds[labelIndex]);
            } else if (labelIndex >= 9 && labelIndex < 18) {
                tv = (TextView) view2.findViewById(tagIds[labelIndex]);
            } else {
                tv = (TextView) view3.findViewById(tagIds[labelIndex]);
            }
            tv.setOnClickListener(this);
            tv.setText(mTag.getTagValue(labelIndex));
            tv.setTag(labelIndex);
            tagViewArray[labelIndex] = tv;
        }

    }

    @Override
    public void onClick(View v) {
        // Only the 27 tag views register this activity as their click listener, so the cast holds;
        // the next button has its own listener.
        TextView tagView = (TextView) v;
        Integer labelIndex = (Integer) v.getTag();
        if (labelIndex != null) {
            Log.d(TAG, "labelIndex:" + labelIndex);
            // An unselected tag is added only while fewer than six are selected. The value passed
            // is 1 shifted left by the index; for example, index 3 gives 8.
            if (tagSelected[labelIndex] == 0) {
                if (mTag.getTagNumber() < 6) {
                    tagView.setBackgroundResource(R.drawable.brilarix_tag_down_bg);
                    tagSelected[labelIndex] = 1;
                    long x = 1;
                    x = x << labelIndex;
                    mTag.addTag(x);
                    updateTagView();
                    Log.d(TAG, "" + mTag.getCurrTagValue());
                } else {
                    Toast.makeText(this, "最多选择六项", Toast.LENGTH_SHORT).show();
                }
            } else if (mTag.getTagNumber() > 0) {
                tagView.setBackgroundResource(R.drawable.brilarix_tag_up_bg);
                tagSelected[labelIndex] = 0;
                long x = 1;
                x = x << labelIndex;
                mTag.minusTag(x);
                Log.v(TAG, "" + mTag.getCurrTagValue());
                updateTagView();
            }
        }
    }

    /**
     * Clears all six slot texts first, then fills the slots from mTag's current indices, hiding
     * any slot whose index is negative or has no text.
     */
    private void updateTagView() {
        int[] indice = mTag.getTagIndice();
        for (TextView view:mPersonTags) {
            view.setText("");
        }
        for (int idx = 0; idx < indice.length; idx ++) {
            int labelIndex = indice[idx];
            if (labelIndex >=0 && mTag.getTagValue(labelIndex) != null) {
                mPersonTags[idx].setVisibility(View.VISIBLE);
                mPersonTags[idx].setText(mTag.getTagValue(labelIndex));
            } else {
                mPersonTags[idx].setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    /**
     * Highlights the dot of the selected page; any page index other than 0, 1 or 2 leaves the dots
     * as they are.
     */
    @Override
    public void onPageSelected(int arg0) {
        switch (arg0) {
        case 0:
            mPageDot1.setImageResource(R.drawable.info_green_dot);
            mPageDot2.setImageResource(R.drawable.info_grey_dot);
            mPageDot3.setImageResource(R.drawable.info_grey_dot);
            break;
        case 1:
            mPageDot1.setImageResource(R.drawable.info_grey_dot);
            mPageDot2.setImageResource(R.drawable.info_green_dot);
            mPageDot3.setImageResource(R.drawable.info_grey_dot);
            break;
        case 2:
            mPageDot1.setImageResource(R.drawable.info_grey_dot);
            mPageDot2.setImageResource(R.drawable.info_grey_dot);
            mPageDot3.setImageResource(R.drawable.info_green_dot);
            break;
        default:
            break;
        }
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
