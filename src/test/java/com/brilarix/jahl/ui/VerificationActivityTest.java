/*
 * Drives VerificationActivity under Robolectric for account 10002 and checks each result twice:
 * once on screen, through label text and toasts, and once on the server, through call. The first
 * test starts from a mobile that is already bound and binds a Weibo uid. The second test gives
 * that uid to account 10001 first, so the automatic binding started by bindWeiboAtonce must be
 * refused. The third test binds a mobile number: it asks for the SMS code, sends a wrong code,
 * then sends the code the server holds for that number.
 */
package com.brilarix.jahl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.brilarix.jahl.R;
import com.brilarix.jahl.RewardsTestCase;
import com.brilarix.jahl.utils.Crypto;
import com.brilarix.jahl.utils.SettingUtils;

public class VerificationActivityTest extends RewardsTestCase {

	/**
	 * KEY encrypts the saved password and decrypts the encryptMobile field that the server
	 * returns. The final assertion only passes if the server stored the mobile under this same
	 * key.
	 */
	static final String KEY = "YOUR_CRYPTO_KEY";

	/**
	 * A null intent opens the screen as plain navigation. setup() runs the lifecycle up to a
	 * visible activity, so every view exists when this returns.
	 */
	VerificationActivity open(Intent intent) {
		return Robolectric.buildActivity(VerificationActivity.class, intent).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void theCentreShowsTheAccountAndBindsAWeiboAccount() throws Exception {
		final VerificationActivity v = open(null);
		// The labels are filled in after the screen opens, so the test waits for the mobile row to
		// read 已绑定 (bound) before it checks that the Weibo row still offers 绑定 (bind).
		waitFor(() -> text(v, R.id.show_bind_btn_tv).equals("已绑定"));
		assertEquals("绑定", text(v, R.id.show_weibo_tv));

		v.findViewById(R.id.show_bind_btn_tv).performClick();
		// Tapping the mobile row that is already bound gives a toast asking not to bind the mobile
		// twice.
		assertEquals("请勿多次绑定手机号码.", ShadowToast.getTextOfLatestToast());

		v.findViewById(R.id.show_weibo_tv).performClick(); // the Weibo sign-in stand-in answers uid 1000000001
		waitFor(() -> "绑定成功，以后你可以用此帐号登录将爱约会".equals(ShadowToast.getTextOfLatestToast()));
		// Success is also checked on the server: getMyAccount must carry the uid under weibo, and
		// verifySinaBindle with that uid must resolve to account 10002.
		assertEquals("1000000001", call(10002, "getMyAccount").getString("weibo"));
		assertEquals(10002, call(10002, "verifySinaBindle", "sinaUid", "1000000001").getJSONObject("user").getLong("id"));
	}

	@Test
	public void aWeiboAccountBoundToAnotherAccountIsRefused() throws Exception {
		// Account 10001 receives uid 1000000001 first, the same uid the first test binds to 10002,
		// so this binding must clash.
		call(10001, "bundSina", "tag", "weibo", "uid", "1000000001");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), VerificationActivity.class).putExtra("bindWeiboAtonce", true);
		final VerificationActivity v = open(i);
		// bindWeiboAtonce starts the binding with no tap. The refusal then finishes the activity
		// with RESULT_CANCELED, and account 10002 gains no weibo field.
		waitFor(v::isFinishing);
		assertEquals("该微博帐号已经被使用，您可以用此微博帐号直接登录或者换其他微博帐号绑定", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(v).getResultCode());
		assertFalse(call(10002, "getMyAccount").has("weibo"));
	}

	@Test
	public void aMobileNumberIsBoundWithTheCodeTheServerSent() throws Exception {
		set(account(10002), "mobileVerify", false);
		// Before the screen opens, account 10002 is marked unverified on the server and a password
		// encrypted with KEY is saved locally.
		SettingUtils.getInstance().savePassword(Crypto.encrypt(KEY, "123456"));
		// opened as the "验证手机" prompt opens it: the bind form shows at once
		final VerificationActivity v = open(new Intent(RuntimeEnvironment.getApplication(), VerificationActivity.class)
				.putExtra("mobileVerify", true));
		// "绑定" is also the layout's text before the server answers: wait for the form itself
		waitFor(() -> v.findViewById(R.id.bindMobile_layout).getVisibility() == View.VISIBLE);
		assertEquals("绑定", text(v, R.id.show_bind_btn_tv));

		((EditText) v.findViewById(R.id.mobile_number)).setText("13900000009");
		View frame = (View) v.findViewById(R.id.getVeri).getParent(); // tapped where the label 获取验证码 is
		// The tap point is the centre of the label's parent in window coordinates. For example, a
		// frame at (40, 600) that is 200 by 80 gives (140, 640).
		int[] at = new int[2];
		frame.getLocationInWindow(at);
		float x = at[0] + frame.getWidth() / 2f, y = at[1] + frame.getHeight() / 2f;
		// A real touch is dispatched instead of performClick, so whichever view handles touches at
		// that spot receives it. A DOWN at 0 ms and an UP at 10 ms form a short tap, which the
		// view system turns into a click.
		v.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		// The test waits for auth_get_Ver_tv to show before it reads the code stored for this
		// number from the server's codes map.
		waitFor(() -> v.findViewById(R.id.auth_get_Ver_tv).getVisibility() == View.VISIBLE);
		String code = (String) ((Map<?, ?>) state("codes")).get("13900000009"); // the SMS the user gets

		((EditText) v.findViewById(R.id.veri_number)).setText("000000".equals(code) ? "111111" : "000000");
		v.findViewById(R.id.bindMobile).performClick();
		// The 验证码错误 (wrong code) toast is asserted right after the click, with no wait.
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());

		((EditText) v.findViewById(R.id.veri_number)).setText(code);
		v.findViewById(R.id.bindMobile).performClick();
		// After 验证成功, the form hides, the local setting records the verification, and the server
		// keeps the mobile encrypted with KEY and sets mobileVerify.
		waitFor(() -> "验证成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, v.findViewById(R.id.bindMobile_layout).getVisibility());
		assertTrue(SettingUtils.getInstance().isMobileVerified());
		assertEquals("13900000009", Crypto.decrypt(KEY, call(10002, "getMyAccount").getString("encryptMobile")));
		assertTrue(call(10002, "getMyAccount").getBoolean("mobileVerify"));
	}
}
