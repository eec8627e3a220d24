/*
 * Walks the red-packet flow on the Weibo binding page against the server from RewardsTestCase. The
 * lucky button stays disabled, and the server refuses a try, until Weibo is bound. Binding goes
 * through VerificationActivity and its OK result. After that exactly one try is allowed, both on
 * the page and on the server.
 */
package com.brilarix.jahl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import com.brilarix.jahl.R;
import com.brilarix.jahl.RewardsTestCase;

public class BindWeiBoActivityTest extends RewardsTestCase {

	@Test
	public void bindingWeiboLightsTheRedPacketWhichGivesOneTry() throws Exception {
		final BindWeiBoActivity page = Robolectric.buildActivity(BindWeiBoActivity.class).setup().get();
		final View lucky = page.findViewById(R.id.lucky_btn);
		answered(page);
		assertFalse(lucky.isEnabled()); // no Weibo yet
		assertEquals(1008, call(10002, "tryLucky").getInt("ret")); // no try without Weibo

		page.findViewById(R.id.bind_btn).performClick();
		Intent bind = shadowOf(page).getNextStartedActivity();
		assertEquals(VerificationActivity.class.getName(), bind.getComponent().getClassName());
		final VerificationActivity v = Robolectric.buildActivity(VerificationActivity.class, bind).setup().get();
		waitFor(v::isFinishing); // signed in on the Weibo stand-in and bound
		assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
		// Robolectric does not route the verification result back on its own, so it is fed to the
		// page. The page then toasts success, enables the lucky button and hides the bind button.
		shadowOf(page).receiveResult(bind, Activity.RESULT_OK, null);
		assertEquals("微博绑定成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(lucky.isEnabled());
		assertEquals(View.INVISIBLE, page.findViewById(R.id.bind_btn).getVisibility());

		lucky.performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast().contains("红包"));
		JSONObject account = call(10002, "getMyAccount");
		// The toast depends on whether the try gave VIP, so the expected text is chosen from the
		// account the server now reports.
		assertEquals(account.getBoolean("vip") ? "恭喜您抢到红包，请注意查收消息" : "很遗憾，您没抢到红包", ShadowToast.getTextOfLatestToast());

		lucky.performClick();
		// A second press is refused on the page with a toast, and a direct try is also refused by
		// the server with 1022.
		assertEquals("用户只有一次抢红包的机会。", ShadowToast.getTextOfLatestToast());
		assertEquals(1022, call(10002, "tryLucky").getInt("ret"));
	}
}
