/*
 * Signs in, opens HomeActivity and waits until the server has recorded user 10002 as active. Then
 * it confirms logout from a separate SettingActivity and checks that the last user id is kept.
 * Finally it waits for the home screen to finish and the server's activity record to drop to 0,
 * which shows the logout reaches both another open screen and the server.
 */
package com.brilarix.jahl.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.brilarix.jahl.R;
import com.brilarix.jahl.ServerTestCase;
import com.brilarix.jahl.utils.SettingUtils;

import server.LoginServerState;

/** Signing off from the settings closes home, keeps the last user and tells the server. */
public class SignOffTest extends ServerTestCase {

	@Test
	public void signingOffClosesHomeAndTellsTheServer() throws Exception {
		signIn(10002, 1);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The nonzero value must be seen first, so the later return to 0 can only come from the
		// logout.
		waitFor(() -> LoginServerState.lastActive(server, 10002) > 0);

		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)).setup().get();
		settings.findViewById(R.id.brilarix_setting_logout).performClick();
		settings.findViewById(R.id.logout_ok).performClick();

		// (SettingActivityTest checks the login screen opens and the user id is cleared)
		assertEquals(10002L, SettingUtils.getInstance().getLastUserId());
		// Both results arrive asynchronously, so they are polled together.
		waitFor(() -> home.isFinishing() && LoginServerState.lastActive(server, 10002) == 0);
	}
}
