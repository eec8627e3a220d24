/*
 * Runs SettingActivity against the local test server. Before each test it signs in as 10002,
 * stores the encrypted mobile number and builds a fresh screen. change() fills the old and new
 * password fields and taps save, and logsIn() checks the outcome directly on the server by logging
 * in with the encrypted mobile and a password. Other tests follow the sound setting into a posted
 * notification, the update check and about page, and the logout confirmation.
 */
package com.brilarix.jahl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.ServerTestCase;
import com.brilarix.jahl.utils.Crypto;
import com.brilarix.jahl.utils.SettingUtils;

/** The settings screen. */
public class SettingActivityTest extends ServerTestCase {

	/**
	 * Reassigned inside a test because a successful password change finishes the screen, and later
	 * steps need a new one.
	 */
	private SettingActivity a;

	@Before
	public void signIn() throws Exception {
		signIn(10002, 1);
		// Stored encrypted with the same key enc() uses.
		SettingUtils.getInstance().saveMobile(Crypto.encrypt("YOUR_CRYPTO_KEY", "13800000002"));
		a = Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/**
	 * The old password goes first, and an empty string leaves the field blank.
	 */
	private void change(String oldPwd, String newPwd) {
		((EditText) a.findViewById(R.id.brilarix_old_pwd)).setText(oldPwd);
		((EditText) a.findViewById(R.id.brilarix_new_pwd)).setText(newPwd);
		a.findViewById(R.id.savePassword).performClick();
	}

	/**
	 * Posts as user 0, outside any session; a ret of 200 means the server accepted the password.
	 */
	private static boolean logsIn(String pwd) throws Exception {
		return ProfileServerCalls.call("userLogin", 0, "mobile=" + enc("13800000002") + "&password=" + enc(pwd))
				.getInt("ret") == 200;
	}

	/**
	 * Encrypted, then URL-encoded, because the result is placed in a form-encoded body.
	 */
	private static String enc(String s) throws Exception {
		return java.net.URLEncoder.encode(Crypto.encrypt("YOUR_CRYPTO_KEY", s), "UTF-8");
	}

	@Test
	public void passwordChangeAfterAWrongOldPasswordThenTheDailyLimit() throws Exception {
		a.findViewById(R.id.brilarix_setting_reset_password).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.resetPassword_Layout).getVisibility());
		// The server rejects the wrong old password; only the second attempt with 123456 changes
		// it.
		change("111111", "654321");
		waitFor(() -> "修改密码失败".equals(ShadowToast.getTextOfLatestToast()));
		change("123456", "654321");
		waitFor(() -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()));
		// A successful change finishes the settings screen.
		assertTrue(a.isFinishing());
		assertTrue(logsIn("654321"));

		// With the change to 654321 done, these make three more; the second and third succeed and
		// the fourth change of the day is refused, so the password stays 65432100, not 654321000.
		String[] next = { "6543210", "65432100", "654321000" };
		String old = "654321";
		for (String pwd : next) {
			// A new screen each round because the previous one finished after its success.
			a = Robolectric.buildActivity(SettingActivity.class).setup().get();
			// Clears the last toast so the waitFor below sees this round's toast and not the one
			// left from the round before.
			ShadowToast.reset();
			change(old, pwd);
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			old = pwd;
		}
		assertEquals("一天内最多只能修改3次密码", ShadowToast.getTextOfLatestToast());
		assertTrue(logsIn("65432100"));
	}

	@Test
	public void passwordRulesAreCheckedBeforeTheServer() throws Exception {
		// These three are checked locally: each toast is asserted at once without waiting, and the
		// server still accepts 123456 afterwards.
		change("123456", "123");
		assertEquals("密码长度在6~14位之间", ShadowToast.getTextOfLatestToast());
		change("123456", "123456");
		assertEquals("新密码和老密码相同", ShadowToast.getTextOfLatestToast());
		change("", "654321");
		assertEquals("请输入老密码", ShadowToast.getTextOfLatestToast());
		assertTrue(logsIn("123456"));
	}

	@Test
	public void soundModeIsUsedByTheNotifications() throws Exception {
		a.findViewById(R.id.brilarix_setting_voice).performClick();
		// Choosing the vibrate entry stores voice setting 2, which showNotification turns into
		// DEFAULT_VIBRATE alone.
		a.findViewById(R.id.voice_Shock).performClick();
		assertEquals(2, SettingUtils.getInstance().getVoiceSetting());
		JApplication.mApp.showNotification(10001, "小美", "你好");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
	}

	@Test
	public void updateCheckAndAboutPage() throws Exception {
		a.findViewById(R.id.brilarix_setting_check_update).performClick();
		// The update result is posted to the main looper, so it must be run before the toast
		// exists.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.brilarix_setting_feedback).performClick();

		a.findViewById(R.id.brilarix_setting_aboutus).performClick();
		Intent about = shadowOf(a).getNextStartedActivity();
		assertEquals(AboutNewActivity.class.getName(), about.getComponent().getClassName());
		AboutNewActivity page = Robolectric.buildActivity(AboutNewActivity.class, about).setup().get();
		String url = shadowOf((WebView) page.findViewById(R.id.webView_about)).getLastLoadedUrl();
		// The about page URL is built from the test server's port and path.
		assertEquals("http://127.0.0.1:" + server.port() + "/AppServer/web/about/about.html", url);
		// Opens the URL to show the test server actually serves the page.
		assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(url).openConnection()).getResponseCode());
	}

	@Test
	public void logoutOpensTheLoginScreen() throws Exception {
		a.findViewById(R.id.brilarix_setting_logout).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.logout_layout).getVisibility());
		a.findViewById(R.id.logout_ok).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0L, SettingUtils.getInstance().getMyUserId());
		// The screen finishes in a posted message, so the looper is idled before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}
}
