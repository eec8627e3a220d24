/*
 * Gives FragmentActivity screens the same exit handling as BaseActivity: the receiver lives from
 * onCreate to onDestroy, so subclasses must call both supers.
 */
package com.brilarix.jahl.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brilarix.jahl.receiver.ActivityExitBroadcastReceiver;

/**
 * Base of the app's fragment activities: each screen finishes on the "com.brilarix.exit"
 * broadcast (sent on sign-off).
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

	private ActivityExitBroadcastReceiver mExitReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The returned receiver is kept so onDestroy unregisters the same registration.
		mExitReceiver = new ActivityExitBroadcastReceiver(this).register();
	}

	@Override
	protected void onDestroy() {
		mExitReceiver.unregister();
		super.onDestroy();
	}
}
