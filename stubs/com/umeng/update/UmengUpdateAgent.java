// Stand-in for the Umeng self-update SDK's UmengUpdateAgent: there is no update server, so
// update() answers, after the caller's current message (the app sets its listener after calling
// update), that there is no update: status 1 to the listener set at that time. No dialog is shown
// and nothing is downloaded.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	/** Status given to UmengUpdateListener.onUpdateReturned when there is no newer version. */
	public static final int STATUS_NO_UPDATE = 1;

	private static UmengUpdateListener updateListener;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	public static void setDialogListener(UmengDialogButtonListener listener) {
	}

	public static void setDownloadListener(UmengDownloadListener listener) {
	}

	public static void update(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (updateListener != null)
					updateListener.onUpdateReturned(STATUS_NO_UPDATE, null);
			}
		});
	}

	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
	}
}
