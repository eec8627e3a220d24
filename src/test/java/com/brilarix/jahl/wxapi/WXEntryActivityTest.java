/*
 * Exercises WXEntryActivity's sharing page for account 10002. Shares to QQ Zone, Weibo and WeChat
 * must each set shareDay on the account. A second page then lets the day's reward be claimed once,
 * which makes the account VIP, and a third page finds it already taken. Weibo and WeChat answer by
 * intent, so the test passes the intent the page started back into it with newIntent. Canceled or
 * failed shares show their message and record nothing.
 */
package com.brilarix.jahl.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.brilarix.jahl.R;
import com.brilarix.jahl.RewardsTestCase;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivityTest extends RewardsTestCase {

	static String reward(WXEntryActivity a) {
		return ((TextView) a.findViewById(R.id.getReward)).getText().toString();
	}

	/** Clicks a share button and waits until the server has recorded the share. */
	void share(WXEntryActivity page, int button) throws Exception {
		set(account(10002), "shareDay", null);
		// shareDay is cleared first, so the wait can only end once this click's share has been
		// recorded.
		page.findViewById(button).performClick();
		waitFor(() -> get(account(10002), "shareDay") != null);
	}

	@Test
	public void sharesOnWeChatWeiboAndQQAreRecordedAndTheRewardIsClaimedOnce() throws Exception {
		ActivityController<WXEntryActivity> c = Robolectric.buildActivity(WXEntryActivity.class).setup();
		final WXEntryActivity page = c.get();
		waitFor(() -> reward(page).equals("不能领取奖励")); // nothing shared yet today
		// Tapping share_layout reveals the share buttons inside share_info_layout.
		page.findViewById(R.id.share_layout).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.share_info_layout).getVisibility());

		share(page, R.id.share_qzone); // the QQ stand-in reports success at once
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

		set(account(10002), "shareDay", null);
		// shareDay is cleared again, so each channel's record is checked on its own.
		page.findViewById(R.id.share_weibo).performClick();
		c.newIntent(shadowOf(page).getNextStartedActivity()); // the Weibo stand-in's answer
		waitFor(() -> get(account(10002), "shareDay") != null);
		assertTrue(ShadowToast.showedToast("微博成功分享"));

		set(account(10002), "shareDay", null);
		page.findViewById(R.id.share_wechat).performClick();
		c.newIntent(shadowOf(page).getNextStartedActivity()); // the WeChat stand-in's answer
		waitFor(() -> get(account(10002), "shareDay") != null);
		assertTrue(ShadowToast.showedToast("微信成功分享"));
		// After the WeChat answer, the latest toast is 发送成功 (sent) and the page is finishing.
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		assertTrue(page.isFinishing());

		final WXEntryActivity again = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		answered(again);
		assertEquals("领取奖励", reward(again)); // shared today: the reward may be claimed
		// reward_layout is opened before getReward is tapped. The claim then disables the button,
		// changes its text to 已领取奖励 and makes the account VIP.
		again.findViewById(R.id.reward_layout).performClick();
		again.findViewById(R.id.getReward).performClick();
		waitFor(() -> reward(again).equals("已领取奖励"));
		assertFalse(again.findViewById(R.id.getReward).isEnabled());
		assertTrue(call(10002, "getMyAccount").getBoolean("vip"));

		final WXEntryActivity third = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		waitFor(() -> reward(third).equals("不能领取奖励"));
		// A second claim on the same day is refused by the server with ret 1022.
		assertEquals(1022, call(10002, "getUserReward").getInt("ret"));
	}

	@Test
	public void aCanceledOrFailedShareShowsItsResultAndRecordsNothing() throws Exception {
		Intent canceled = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
				.putExtra(WXAPIFactory.EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
		// An ERR_USER_CANCEL code in the launch intent shows 发送取消 (canceled) and finishes the page
		// at once.
		WXEntryActivity fromWeChat = Robolectric.buildActivity(WXEntryActivity.class, canceled).setup().get();
		assertEquals("发送取消", ShadowToast.getTextOfLatestToast());
		assertTrue(fromWeChat.isFinishing());

		ActivityController<WXEntryActivity> c = Robolectric.buildActivity(WXEntryActivity.class).setup();
		// A Weibo error code 2 arriving by newIntent shows its message after the 分享失败 prefix and
		// leaves the page open.
		c.newIntent(new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
				.putExtra(WeiboShareSDK.EXTRA_ERR_CODE, 2).putExtra(WeiboShareSDK.EXTRA_ERR_MSG, "网络错误"));
		assertEquals("分享失败Error Message: 网络错误", ShadowToast.getTextOfLatestToast());
		assertFalse(c.get().isFinishing());
		answered(c.get());
		answered(fromWeChat);
		// shareDay is checked last, after answered has been called on both pages.
		assertNull(get(account(10002), "shareDay"));
	}
}
