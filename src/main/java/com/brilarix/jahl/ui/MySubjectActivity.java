/*
 * Hosts a ForumFragment told to list only the current user's subjects, placed in the subjects
 * container on creation. It also relays activity results through a single listener slot. A result
 * goes to the listener first, and the default handling runs only when the listener returns false
 * or none is registered.
 */
package com.brilarix.jahl.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.brilarix.jahl.R;
import com.brilarix.jahl.ui.Fragment.ForumFragment;
import com.umeng.analytics.MobclickAgent;

public class MySubjectActivity extends BaseFragmentActivity {

	private static final String TAG = MySubjectActivity.class.getSimpleName();

	/**
	 * Holds at most one listener; registering again replaces the previous one.
	 */
	private OnActivityResultListener mActivityResultListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_my_subjects);
		Log.d(TAG, "onCreate");

		initView();
		updateResultFragment();
	}

	private void initView() {
		Log.d(TAG, "initView");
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

	private void updateResultFragment() {
		Log.d(TAG, "updateResultFragment() ");
		// Create a new Fragment to be placed in the activity layout
		ForumFragment f = new ForumFragment();
		// Tell the fragment to show only the current user's subjects
		Bundle args = new Bundle();
		args.putBoolean("my", true);
		f.setArguments(args);

		// Replace the container content without adding to the back stack
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.disallowAddToBackStack();
		ft.replace(R.id.subjects_fragment, f);
		// commit is asynchronous, so the fragment is attached after this method returns, not
		// immediately.
		ft.commit();
	}
	
	/**
	 * Return true to consume the result and keep it from the superclass handling.
	 */
	public interface OnActivityResultListener {
		public boolean onResult(int requestCode, int resultCode, Intent data);
	}
	
	public void registerOnActivityResultListener(OnActivityResultListener l) {
		mActivityResultListener = l;
	}
	
	public void unregisterOnActivityResultListener() {
		mActivityResultListener = null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		
		boolean handled = false;
		if (mActivityResultListener != null) {
			// The request code is narrowed to its low 16 bits for both the listener and the
			// superclass, e.g. 0x10005 arrives as 5 and 0x8001 as -32767.
			handled = mActivityResultListener.onResult((short) requestCode, resultCode, data);
		}
		
		if (!handled) {
			super.onActivityResult((short) requestCode, resultCode, data);
		}
	}

}
