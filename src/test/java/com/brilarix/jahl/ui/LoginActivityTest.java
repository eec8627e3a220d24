/*
 * Exercises the login screen and what it leads to against the local server: password login for
 * account 10001, refusal codes, QQ and Weibo logins that either register or sign in, password
 * reset by SMS code, and the remote-logout notice. typeAndLogin fills the form and clicks without
 * waiting, and next waits until an activity has been started, then takes its intent. Server state
 * changes through LoginServerState, such as bans, bindings and issued codes, are made before the
 * click they affect.
 */
package com.brilarix.jahl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.brilarix.jahl.R;
import com.brilarix.jahl.ServerTestCase;
import com.brilarix.jahl.dialog.AutoLogoutDialog;
import com.brilarix.jahl.utils.SettingUtils;

import server.LoginServerState;

public class LoginActivityTest extends ServerTestCase {

	/**
	 * The QQ openid and the Weibo uid the social logins answer with; bind links them to an
	 * account, and until then the login leads to registration.
	 */
	private static final String QQ_OPENID = "LOCALQQOPENID0000000000000000001";
	private static final String WEIBO_UID = "1000000001";

	/**
	 * Builds a fresh login screen on every call, so earlier input never carries over; callers wait
	 * for the toast or the next activity themselves.
	 */
	private static LoginActivity typeAndLogin(String mobile, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.userName)).setText(mobile);
		((EditText) login.findViewById(R.id.passWord)).setText(password);
		login.findViewById(R.id.login).performClick();
		return login;
	}

	private static Intent next(final LoginActivity login) throws Exception {
		// Peeks so the intent is not consumed while waiting, then takes it.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	@Test
	public void loginWithAnAccountTheServerHoldsOpensHome() throws Exception {
		// The id check below shows these credentials belong to account 10001 on the server.
		final LoginActivity login = typeAndLogin("13800000001", "123456");
		Intent next = next(login);
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(10001L, SettingUtils.getInstance().getMyUserId());

		// Building HomeActivity from the started intent shows the intent is enough to open the
		// home screen.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		assertNotNull(home.findViewById(R.id.home_fragments));

		// the login screen now shows the remembered mobile and password
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("13800000001", ((EditText) again.findViewById(R.id.userName)).getText().toString());
		assertEquals("123456", ((EditText) again.findViewById(R.id.passWord)).getText().toString());
		assertEquals(View.VISIBLE, again.findViewById(R.id.delete_passWord).getVisibility());
	}

	@Test
	public void emptyFieldsAndRefusedAccountsShowTheirMessage() throws Exception {
		LoginActivity login = typeAndLogin("13800000001", "");
		// The toast is checked at once, without a wait, so the empty field is caught before any
		// server request.
		assertEquals("请填写完整的手机号和密码", ShadowToast.getTextOfLatestToast());

		// Codes and messages are paired by index; each ban makes the server refuse account 10001
		// with that code, and the screen must toast the matching message.
		int[] codes = { 1010, 1011, 1012 };
		String[] messages = { "该账号被禁止使用", "禁止该设备登录将爱", "该账号已不能登录" };
		for (int i = 0; i < codes.length; i++) {
			LoginServerState.ban(server, 10001, codes[i]);
			login = typeAndLogin("13800000001", "123456");
			final String message = messages[i];
			// Waiting on the exact message ensures the toast comes from this round and not from
			// the previous code.
			waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
			assertNull(shadowOf(login).getNextStartedActivity());
		}
	}

	@Test
	public void qqLoginRegistersANewQqUserAndSignsInABoundOne() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The openid is bound to no account yet, so the click leads to RegisterActivity carrying
		// the QQ extras.
		login.findViewById(R.id.qq_login).performClick();
		Intent reg = next(login);
		assertEquals(RegisterActivity.class.getName(), reg.getComponent().getClassName());
		assertEquals(QQ_OPENID, reg.getStringExtra("QQ"));
		assertEquals("本机QQ用户", reg.getStringExtra("username"));
		// The default of -1 would show the extra missing; the activity passes 1.
		assertEquals(1, reg.getIntExtra("gender", -1));

		// Binding the openid to 10002 makes the same click sign that account in.
		LoginServerState.bind(server, 10002, QQ_OPENID, null);
		login.findViewById(R.id.qq_login).performClick();
		Intent home = next(login);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(10002L, SettingUtils.getInstance().getMyUserId());
		// The token the server issues for 10002 is saved as the auth token.
		assertEquals("seed10002", SettingUtils.getInstance().getMyAuthToken());
	}

	@Test
	public void weiboLoginRegistersANewWeiboUserAndSignsInABoundOne() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.sina_login).performClick();
		Intent reg = next(login);
		assertEquals(RegisterActivity.class.getName(), reg.getComponent().getClassName());
		assertEquals(WEIBO_UID, reg.getStringExtra("SINA"));
		// The suggested username is the fixed prefix followed by the uid.
		assertEquals("微博用户" + WEIBO_UID, reg.getStringExtra("username"));

		// Binds the Weibo uid to account 10001, with no QQ openid.
		LoginServerState.bind(server, 10001, null, WEIBO_UID);
		login.findViewById(R.id.sina_login).performClick();
		Intent home = next(login);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(10001L, SettingUtils.getInstance().getMyUserId());
		assertEquals("seed10001", SettingUtils.getInstance().getMyAuthToken());
	}

	@Test
	public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forget_PassWord).performClick();
		// The link starts FindPasswordActivity at once, so no wait is needed here.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(FindPasswordActivity.class.getName(), next.getComponent().getClassName());

		final FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class, next).setup().get();
		((EditText) find.findViewById(R.id.mobile)).setText("13800000002");
		// auth_get_Ver_tv becomes visible once the code request has been answered.
		find.findViewById(R.id.auth_get_Ver_iv).performClick();
		waitFor(() -> find.findViewById(R.id.auth_get_Ver_tv).getVisibility() == View.VISIBLE);
		((EditText) find.findViewById(R.id.new_password)).setText("654321");

		((EditText) find.findViewById(R.id.veri)).setText("000000");
		find.findViewById(R.id.changePassword).performClick();
		waitFor(() -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));

		((EditText) find.findViewById(R.id.veri)).setText(LoginServerState.code(server, "13800000002"));
		find.findViewById(R.id.changePassword).performClick();
		waitFor(() -> "密码已重设，请用新密码登录".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(find.isFinishing());
		// Index 2 of the stored account is the password, now the new one.
		assertEquals("654321", LoginServerState.account(server, "13800000002")[2]);
	}

	@Test
	public void remoteLogoutShowsTheNoticeUntilOk() {
		// The isAutoLogout extra makes the login screen open the notice during setup.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("isAutoLogout", true);
		Robolectric.buildActivity(LoginActivity.class, intent).setup();
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice instanceof AutoLogoutDialog);
		assertTrue(notice.isShowing());
		// The notice closes only when ok is clicked.
		notice.findViewById(R.id.ok).performClick();
		assertFalse(notice.isShowing());
	}
}
