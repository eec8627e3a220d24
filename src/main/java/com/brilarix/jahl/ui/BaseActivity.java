/*
 * Ties every subclass screen to an exit receiver registered in onCreate and unregistered in
 * onDestroy, so subclass overrides of both must call super.
 */
package com.brilarix.jahl.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.brilarix.jahl.receiver.ActivityExitBroadcastReceiver;

/**
 * Base of the app's plain activities: each screen finishes on the "com.brilarix.exit" broadcast
 * (sent on sign-off), and has a short toast helper.
 */
public abstract class BaseActivity extends Activity {

	private ActivityExitBroadcastReceiver mExitReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The object register() returns is kept so onDestroy can unregister that same
		// registration; it exists only once super.onCreate has run.
		mExitReceiver = new ActivityExitBroadcastReceiver(this).register();
	}

	@Override
	protected void onDestroy() {
		// Unregistering happens before super.onDestroy; a subclass that skipped super.onCreate
		// would leave this field null here.
		mExitReceiver.unregister();
		super.onDestroy();
	}

	protected void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}
}
