/*
 * Shows a full-screen gallery of pictures whose names come from the launching Intent, starting at
 * a given index, and lets the owner delete the current picture through JApi. The gallery's
 * selection listener keeps mCurrentPosition in step with the visible picture, and the delete
 * guard, the removal and update all read it. A successful delete removes the name locally and sets
 * bNeedUpdate, which back uses to decide whether to return the edited list. Tapping a picture
 * toggles the title bar that holds the back and delete buttons.
 */
package com.brilarix.jahl.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.JApi;
import com.brilarix.jahl.R;
import com.brilarix.jahl.adapter.MyImageAdapter;
import com.brilarix.jahl.view.PictuerGallery;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ShowLivingPicturesActivity extends BaseActivity {

    private static final String TAG = ShowLivingPicturesActivity.class
            .getSimpleName();

    private View mTitleBar;
    private View mBackIv;
    private View mDelIv;
    private PictuerGallery mGallery;
    private MyImageAdapter mAdapter;
    /**
     * Replaced by the Intent's "pictures" list in onCreate; the empty list is only the starting
     * value.
     */
    private ArrayList<String> mPictures = new ArrayList<String>();
    private int mCurrentPosition;
    /**
     * Set after any successful delete, so that back returns RESULT_OK with the edited list.
     */
    private boolean bNeedUpdate = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.brilarix_activity_my_pictures_display);
        Log.d(TAG, "onCreate");
        initView();
        // The delete button is shown only when the isMy extra is true.
        boolean isMy = getIntent().getExtras().getBoolean("isMy");
        if(!isMy )
        {
            mDelIv.setVisibility(View.GONE);

        }
        else{
            mDelIv.setVisibility(View.VISIBLE);
        }
        mPictures = getIntent().getStringArrayListExtra("pictures");
        // Defaults to index 0 when no selection extra is passed; update clamps it if it is past
        // the end.
        mCurrentPosition = getIntent().getIntExtra("selection", 0);
        update(mCurrentPosition);
        // The title bar starts hidden and appears only after a picture is tapped.
        mTitleBar.setVisibility(View.INVISIBLE);
    }

    private void initView() {
        Log.d(TAG, "initView");
        mTitleBar = findViewById(R.id.brilarix_delete_layout);

        mBackIv = findViewById(R.id.brilarix_back);
        mBackIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                back();
            }

        });
        mDelIv = findViewById(R.id.brilarix_delete);
        mDelIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Log.d(TAG, "onClick delete");
                
                // Also covers an empty list, where mCurrentPosition becomes -1 after the last
                // picture is deleted.
                if (mCurrentPosition < 0 || mCurrentPosition >= mPictures.size()) {
                    return;
                }
                
                final String fn = mPictures.get(mCurrentPosition);
                // The head photo in first position cannot be deleted
                if (mCurrentPosition == 0 && fn.startsWith(Constants.HEADPHOTO_RAW_PREFIX) ) {
                    AlertDialog.Builder builder=new AlertDialog.Builder(ShowLivingPicturesActivity.this);
                    builder.setTitle("提示");
                    builder.setIcon(R.drawable.icon_small);
                    builder.setMessage("不能删除该生活照");
                    builder.setPositiveButton("知道了", null);
                    builder.create().show();
                } else {
                    AlertDialog.Builder builder=new AlertDialog.Builder(ShowLivingPicturesActivity.this);
                    builder.setIcon(R.drawable.icon_small);
                    builder.setTitle("提示");
                    builder.setMessage("删除这张照片吗");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener( ) {  
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            final ProgressDialog dialog = ProgressDialog
                            .show(ShowLivingPicturesActivity.this,
                                    null,
                                    "正在删除");
                            JApi.sharedAPI().removePicture(ShowLivingPicturesActivity.this, fn, new JApi.JApiResponse( ) {
                                @Override
                                public void onResponseSuccess(String jsonReply) {
                                    dialog.dismiss();
                                    bNeedUpdate = true;
                                    // Removes by index; for example, with 3 pictures and index 2
                                    // deleted, the size drops to 2 and the index is pulled back to
                                    // 1.
                                    mPictures.remove(mCurrentPosition);
                                    if (mCurrentPosition > mPictures.size() - 1) {
                                        mCurrentPosition = mPictures.size() - 1;
                                    }
                                    update(mCurrentPosition);
                                }

                                @Override
                                public void onResponseFail(String jsonReply, int ret, String errorMessage) {
                                    dialog.dismiss();
                                }

                                @Override
                                public void onRequestFailed(String jsonReply) {
                                    dialog.dismiss();
                                }

                                @Override
                                public void onHit(String jsonReply) {
                                    
                                }
                                
                            });
                        }  
                    });
                    builder.setNegativeButton("取消", null);
                    builder.create().show();
                }
            }
        });

        mGallery = (PictuerGallery) findViewById(R.id.pic_gallery);
        mAdapter = new MyImageAdapter(this);
        mGallery.enableZoom();
        mGallery.setAdapter(mAdapter);
        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                Log.d(TAG, "onItemSelected");
                // Swiping keeps the index current, so delete acts on the picture on screen.
                mCurrentPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });

        mGallery.setOnItemClickListener( new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                if (mTitleBar.isShown()) {
                    mTitleBar.setVisibility(View.INVISIBLE);
                } else {
                    mTitleBar.setVisibility(View.VISIBLE);
                }
            }

        });

    }

    /**
     * Pushes the whole list into the adapter, then selects the given index clamped to the last
     * item; with an empty list the clamp yields -1.
     */
    private void update(int selection) {
        Log.d(TAG, "update " + selection);

        mAdapter.setData(mPictures);
        int i = selection > mPictures.size() - 1 ? mPictures.size() - 1
                : selection;
        mGallery.setSelection(i);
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            back();
            break;
        default:
            break;
        }
        // Returns false after calling back, so the key event is reported as not handled.
        return false;
    }
    
    // Returns the changed picture list to the caller if a picture was deleted
    private void back() {
        // Without a deletion the caller gets RESULT_CANCELED and no data.
        if (bNeedUpdate) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("mPictures", mPictures);
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED, null);
        }
        finish();
    }
}
