/*
 * Shows each prompt from Utils over a LoginActivity, presses its positive button and checks which
 * activity is started. promptVip with 0 leads to VerificationActivity with mobileVerify set,
 * promptVip with 1 leads to MySpecialActivity, and promptHeadphoto leads to MyInfoActivity.
 */
package com.brilarix.jahl.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.brilarix.jahl.ui.LoginActivity;
import com.brilarix.jahl.ui.MyInfoActivity;
import com.brilarix.jahl.ui.MySpecialActivity;
import com.brilarix.jahl.ui.VerificationActivity;

/** The VIP prompt (a woman verifies her mobile, a man pays) and the head-photo prompt. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

	/**
	 * Presses the newest dialog's positive button and idles the main looper so any work it posted
	 * runs. It then pops the host's next started intent, so each prompt's intent is read exactly
	 * once.
	 */
	private static Intent accept(Activity host) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(host).getNextStartedActivity();
	}

	@Test
	public void promptsLeadToVerificationPaymentOrMyInfo() {
		Activity host = Robolectric.buildActivity(LoginActivity.class).setup().get();

		Utils.promptVip(host, 0);
		// Without a message argument the prompt shows its own default text; the second call passes
		// one, which replaces it.
		assertEquals("验证手机开通VIP会员", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Intent verify = accept(host);
		assertEquals(VerificationActivity.class.getName(), verify.getComponent().getClassName());
		// mobileVerify is the extra that VerificationActivityTest uses to open the bind form at
		// once.
		assertTrue(verify.getBooleanExtra("mobileVerify", false));

		Utils.promptVip(host, 1, "聊天需开通VIP会员");
		assertEquals("聊天需开通VIP会员", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(MySpecialActivity.class.getName(), accept(host).getComponent().getClassName());

		Utils.promptHeadphoto(host);
		assertEquals(MyInfoActivity.class.getName(), accept(host).getComponent().getClassName());
	}
}
