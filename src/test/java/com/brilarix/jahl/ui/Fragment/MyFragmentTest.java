/*
 * Drives the home screen's "My" tab through a real HomeActivity. The test switches tabs, then
 * clicks each menu row and reads from Robolectric's shadow which activity the click started. The
 * opens helper uses the shared home field, so the activity must be built before any row is
 * clicked. The reward row is checked twice because its target depends on the stored gender, which
 * is changed through the JApi singleton between the two clicks.
 */
package com.brilarix.jahl.ui.Fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.R;
import com.brilarix.jahl.ui.BindWeiBoActivity;
import com.brilarix.jahl.ui.HomeActivity;
import com.brilarix.jahl.ui.HomeTestCase;
import com.brilarix.jahl.ui.MyInfoActivity;
import com.brilarix.jahl.ui.MySpecialActivity;
import com.brilarix.jahl.ui.SettingActivity;
import com.brilarix.jahl.ui.VerificationActivity;
import com.brilarix.jahl.wxapi.WXEntryActivity;

/** The "My" menu on the home screen's last tab: each row opens its screen. */
public class MyFragmentTest extends HomeTestCase {

	/**
	 * Set by the test before opens is called; opens dereferences it, so a call made first would
	 * throw NullPointerException.
	 */
	private HomeActivity home;

	/**
	 * Returns the class name of the next started activity. getNextStartedActivity consumes that
	 * intent, so each call sees only what its own click started. A click that starts nothing
	 * leaves getComponent to fail on null.
	 */
	private String opens(int row) {
		home.findViewById(row).performClick();
		return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void eachRowOpensItsScreen() {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The tab click only queues a fragment transaction. Executing pending transactions puts
		// the My fragment's rows in the view tree before the first opens call looks them up.
		home.findViewById(R.id.home_square).performClick();
		home.getSupportFragmentManager().executePendingTransactions();
		assertEquals(MyInfoActivity.class.getName(), opens(R.id.brilarix_fragment_my_info));
		assertEquals(VerificationActivity.class.getName(), opens(R.id.brilarix_fragment_my_person));
		assertEquals(MySpecialActivity.class.getName(), opens(R.id.brilarix_fragment_my_vip));
		assertEquals(SettingActivity.class.getName(), opens(R.id.brilarix_fragment_my_setting));
		// the reward task: men bind Weibo, women share through WeChat
		assertEquals(BindWeiBoActivity.class.getName(), opens(R.id.brilarix_fragment_my_reward));
		// Gender 0 switches the reward row from the Weibo binding screen to the WeChat entry. The
		// earlier reward assertion ran with whatever gender the HomeTestCase sign-in left.
		JApi.sharedAPI().setMyGender(0);
		assertEquals(WXEntryActivity.class.getName(), opens(R.id.brilarix_fragment_my_reward));
	}
}
