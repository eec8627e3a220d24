/*
 * Closes the activity it was built with when the app-wide exit broadcast arrives; call register
 * once after construction and unregister before the activity is destroyed.
 */
package com.brilarix.jahl.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class ActivityExitBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = ActivityExitBroadcastReceiver.class.getSimpleName();

	/**
	 * The activity that register and unregister use, and the one that onReceive finishes.
	 */
	private Activity activity;
	
	public ActivityExitBroadcastReceiver(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Returns this so the receiver can be built and registered in one expression and kept for the
	 * later unregister call.
	 */
	public ActivityExitBroadcastReceiver register() {
		Log.d(TAG, "register()");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.brilarix.exit");
		activity.registerReceiver(this, intentFilter);
		return this;
	}
	
	public void unregister() {
		Log.d(TAG, "unregister()");
		activity.unregisterReceiver(this);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive()");
		// Any delivered intent finishes the activity, because the only filter set up by register
		// matches the exit action.
		activity.finish();
	}

}
