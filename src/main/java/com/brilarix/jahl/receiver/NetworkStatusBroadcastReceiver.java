/*
 * Re-runs the Apn initialisation check when the system reports a connectivity change.
 */
package com.brilarix.jahl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.brilarix.jahl.utils.Apn;

public class NetworkStatusBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "NetworkStatusBroadcastReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive()");
		// Other actions delivered to this receiver are ignored.
		if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
			Apn.reCheckInit(context);
	}

}
