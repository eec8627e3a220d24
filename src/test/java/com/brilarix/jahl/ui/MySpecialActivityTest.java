/*
 * Checks the membership page for account 10002 and the purchase path, where payment always ends
 * unfinished. Each test waits until the vipTime field is filled, which marks the account as loaded
 * from the server. The purchase test feeds PayActivity's result back into the page and confirms
 * that neither the server nor SettingUtils marks the account as a member.
 */
package com.brilarix.jahl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.brilarix.jahl.R;
import com.brilarix.jahl.ServerTestCase;
import com.brilarix.jahl.utils.SettingUtils;

/** The membership page and buying membership, which the payment stand-in answers unpaid. */
public class MySpecialActivityTest extends ServerTestCase {

	@Before
	public void signIn() {
		signIn(10002, 1);
	}

	@Test
	public void membershipPageShowsTheAccountTheServerHolds() throws Exception {
		final MySpecialActivity a = Robolectric.buildActivity(MySpecialActivity.class).setup().get();
		// vipTime stays empty until the account reply arrives, so it serves as the load marker.
		waitFor(() -> ((TextView) a.findViewById(R.id.vipTime)).getText().length() > 0);
		assertEquals("帐号：13800000002", ((TextView) a.findViewById(R.id.userPhone)).getText().toString());
		assertEquals("小明", ((TextView) a.findViewById(R.id.userName)).getText().toString());
		assertEquals("会员期限：您暂未开通会员", ((TextView) a.findViewById(R.id.vipTime)).getText().toString());
		a.findViewById(R.id.userHeader).performClick();
		assertEquals(MyInfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void buyingMembershipStaysUnpaid() throws Exception {
		final MySpecialActivity a = Robolectric.buildActivity(MySpecialActivity.class).setup().get();
		waitFor(() -> ((TextView) a.findViewById(R.id.vipTime)).getText().length() > 0);
		// The 90 option starts PayActivity with mVipLevel 11; the default 0 would show the extra
		// missing.
		a.findViewById(R.id.buy_90_layout).performClick();
		Intent pay = shadowOf(a).getNextStartedActivity();
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(11, pay.getIntExtra("mVipLevel", 0));

		PayActivity p = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
		// Choosing alipay shows the unfinished-payment toast and sets RESULT_CANCELED.
		p.findViewById(R.id.alipay).performClick();
		assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
		assertEquals(PayActivity.RESULT_CANCELED, shadowOf(p).getResultCode());
		// Feeds the cancelled result back to the membership page, as the system would.
		shadowOf(a).receiveResult(pay, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		// The server's getMyAccount reply has vip false, and SettingUtils agrees.
		assertFalse(ProfileServerCalls.call("getMyAccount", 10002, "").getBoolean("vip"));
		assertFalse(SettingUtils.getInstance().imVip());
	}

	@Test
	public void theMobileVerifyExtraOpensTheVerifyForm() throws Exception {
		// With the mobileVerify extra, the page starts VerificationActivity after loading and
		// passes the flag on.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), MySpecialActivity.class).putExtra("mobileVerify", true);
		final MySpecialActivity a = Robolectric.buildActivity(MySpecialActivity.class, start).setup().get();
		waitFor(() -> ((TextView) a.findViewById(R.id.vipTime)).getText().length() > 0);
		Intent verify = shadowOf(a).getNextStartedActivity();
		assertEquals(VerificationActivity.class.getName(), verify.getComponent().getClassName());
		assertTrue(verify.getBooleanExtra("mobileVerify", false));
	}
}
