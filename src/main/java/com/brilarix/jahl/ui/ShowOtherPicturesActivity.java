/*
 * Shows a full-screen, zoomable gallery of the picture paths passed in the launching intent,
 * opening at the requested selection. Tapping a gallery item toggles a title bar with back and
 * delete controls, and delete is shown only when the intent marks the pictures as local. A
 * confirmed delete removes the current entry from the in-memory list, then rebinds the adapter and
 * reselects a valid index. Going back returns the edited list with RESULT_OK if anything was
 * deleted, otherwise RESULT_CANCELED.
 */
package com.brilarix.jahl.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.brilarix.jahl.R;
import com.brilarix.jahl.adapter.MyImageAdapter;
import com.brilarix.jahl.view.PictuerGallery;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ShowOtherPicturesActivity extends BaseActivity {

	private static final String TAG = ShowOtherPicturesActivity.class
			.getSimpleName();
	
	private PictuerGallery mGallery;
	/**
	 * Starts from the intent's selection, follows the gallery through onItemSelected, and is
	 * clamped to the new last index after a delete.
	 */
	private int mCurrentPosition;
	private MyImageAdapter mAdapter;
	private ArrayList<String> mPictures = new ArrayList<String>();
	private boolean mIsLocal;
	private View mTitleBar;
	private View mBackIv;
	private View mDelIv;
	/**
	 * Becomes true on the first confirmed delete and never resets; back() uses it to choose the
	 * result code.
	 */
	private boolean bNeedUpdate = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.brilarix_activity_my_pictures_display);
		Log.d(TAG, "onCreate");

		initView();
		// The intent must carry extras, and the "local" flag alone decides whether delete is
		// offered.
		mIsLocal = getIntent().getExtras().getBoolean("local");
		if (!mIsLocal) {
			mDelIv.setVisibility(View.GONE);
		} else {
			mDelIv.setVisibility(View.VISIBLE);
		}
		mPictures = getIntent().getStringArrayListExtra("pictures");
		mCurrentPosition = getIntent().getIntExtra("selection", 0);
		update(mCurrentPosition);
		// The bar starts hidden; tapping a gallery item shows it.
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
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ShowOtherPicturesActivity.this);
				builder.setIcon(R.drawable.icon_small);
				builder.setTitle("\u63d0\u793a");
				builder.setMessage("\u5220\u9664\u8fd9\u5f20\u7167\u7247\u5417");
				builder.setPositiveButton("\u786e\u5b9a",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// nothing left to delete
								if (mCurrentPosition < 0
										|| mCurrentPosition >= mPictures.size()) {
									return;
								}
								bNeedUpdate = true;
								mPictures.remove(mCurrentPosition);
								// With three pictures, deleting index 2 leaves two, so the
								// position becomes 1; deleting the only picture leaves the
								// position at -1, which the guard above then rejects.
								if (mCurrentPosition > mPictures.size() - 1) {
									mCurrentPosition = mPictures.size() - 1;
								}
								update(mCurrentPosition);
							}

						});
				builder.setNegativeButton("\u53d6\u6d88", null);
				builder.create().show();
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
				mCurrentPosition = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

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

	private void update(int selection) {
		Log.d(TAG, "update " + selection);
		mAdapter.setData(mPictures);
		// Selections past the end fall back to the last index; an empty list yields -1.
		int i = selection > mPictures.size() - 1 ? mPictures.size() - 1
				: selection;
		mGallery.setSelection(i);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Paired with MobclickAgent.onPause so the analytics library sees when this screen is in
		// the foreground.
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
		// Back finishes through back() so a result is set first; false is returned for every key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			back();
		}
		return false;
	}
	
	private void back() {
		Intent intent = null;
		if(bNeedUpdate) {
			intent = new Intent();
			// The result uses the key "mPictures", not the "pictures" key read in onCreate.
			intent.putStringArrayListExtra("mPictures", mPictures);
			setResult(Activity.RESULT_OK,intent);
		}else {
			// The intent is still null here, so no data goes back with the cancel.
			setResult(Activity.RESULT_CANCELED,intent);
		}
		finish();
	}
}
