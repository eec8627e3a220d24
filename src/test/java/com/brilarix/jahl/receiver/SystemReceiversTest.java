/*
 * Sends the platform's connectivity and media broadcasts and checks what the manifest receivers
 * leave behind: Apn's connected flag, network type and proxy flag, and the cache manager's base
 * folder. No application class is configured here, so the manifest's application runs and
 * JApplication.mApp is available. Connectivity changes go through sendBroadcast and the main
 * looper is then drained. Card broadcasts are handed by hand to the receivers that match the
 * intent.
 */
package com.brilarix.jahl.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.utils.Apn;
import com.brilarix.jahl.utils.SettingUtils;

/** The system's connectivity and SD card broadcasts reach the manifest receivers. */
@RunWith(RobolectricTestRunner.class)
public class SystemReceiversTest {

	/**
	 * Read per test instance, so each test uses the application Robolectric created for it.
	 */
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void signedOut() {
		// a new application: drop the settings of the previous one (no account, so no push binding runs)
		ReflectionHelpers.setStaticField(SettingUtils.class, "mSettingsUtls", null);
	}

	/**
	 * Sets the given network as the active one (null for none), broadcasts the change and idles
	 * the main looper, so the receiver has run before the asserts.
	 */
	void connectivity(NetworkInfo active) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A connected, available network of the given type, with subtype 0.
	 */
	static NetworkInfo network(int type) {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
	}

	@Test
	public void aConnectivityChangeRechecksTheConnection() {
		connectivity(network(ConnectivityManager.TYPE_WIFI));
		assertTrue(Apn.isNetworkConnected());
		assertEquals(Apn.TYPE_WIFI, Apn.M_APN_TYPE);

		NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE);
		// On mobile the extra info holds the APN name: cmwap switches the proxy flag on and cmnet
		// switches it off.
		shadowOf(mobile).setExtraInfo("cmwap");
		connectivity(mobile);
		assertTrue(Apn.M_USE_PROXY);
		shadowOf(mobile).setExtraInfo("cmnet");
		connectivity(mobile);
		assertFalse(Apn.M_USE_PROXY);

		// With no active network, isNetworkConnected turns false.
		connectivity(null);
		assertFalse(Apn.isNetworkConnected());
	}

	/** The system's card broadcast to the receivers the manifest names for it (Robolectric's sendBroadcast does not deliver it). */
	void card(String action) {
		Intent i = new Intent(action, Uri.parse("file:///mnt/sdcard"));
		List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(i);
		// Exactly one receiver must match each card action; a lost or repeated manifest entry
		// fails here.
		assertEquals(1, receivers.size());
		for (BroadcastReceiver r : receivers) r.onReceive(app, i);
	}

	@Test
	public void anSdCardChangeMovesTheCacheFolder() {
		// The storage state is set before each broadcast. When it is unmounted the cache base is
		// the internal cache dir, and when it is mounted it is the external one.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		card(Intent.ACTION_MEDIA_UNMOUNTED);
		assertEquals(app.getCacheDir(), JApplication.mApp.getCacheManager().getCacheBaseDir());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		card(Intent.ACTION_MEDIA_MOUNTED);
		assertEquals(app.getExternalCacheDir(), JApplication.mApp.getCacheManager().getCacheBaseDir());
	}
}
