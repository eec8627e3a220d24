/*
 * Tests the circle tab's follow feed, which lists states published by members the signed-in member
 * follows. The tests also cover its header shortcuts, a guard against adding a page twice, and the
 * reload after publishing. Each test signs in as member 10002, makes it follow member 10003
 * through the server, and reaches the feed with openFeed. openFeed idles the main looper after
 * each tab click so posted set-up work runs. Started activities are read off the home screen's
 * shadow in order, so drain empties that queue before any click whose intent is checked.
 */
package com.brilarix.jahl.ui.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.R;
import com.brilarix.jahl.ui.HomeActivity;
import com.brilarix.jahl.ui.ProfilesTestCase;
import com.brilarix.jahl.ui.PublishStateDialogActivity;
import com.brilarix.jahl.ui.UserInfoActivity;
import com.brilarix.jahl.ui.UserListActivity;
import com.brilarix.jahl.ui.UserListActivity2;
import com.brilarix.jahl.utils.SettingUtils;

/** The feed of followed members' states with its header shortcuts and publishing from it. */
public class FollowFragmentTest extends ProfilesTestCase {

	/**
	 * Set by openFeed and read by drain and next, which inspect the intents this activity started.
	 */
	private HomeActivity home;

	/** Home → the circle tab → its "follow" page. */
	private FollowFragment openFeed() throws Exception {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.clickQuan();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		home.findViewById(R.id.follow_tab).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ViewPager pager = (ViewPager) home.findViewById(R.id.quan_viewPager);
		// Page 2 of the circle tab's pager is taken as the feed. Waiting for its view ensures it
		// is laid out before the test touches its list.
		final FollowFragment f = (FollowFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(2);
		waitFor(() -> f.getView() != null);
		return f;
	}

	/** Drops what home opened on its own (the day's recommendations). */
	private void drain() {
		// The empty body is deliberate: each call removes one queued intent, until none is left.
		while (shadowOf(home).getNextStartedActivity() != null) {
		}
	}

	private static int states(FollowFragment f) {
		// Counts the wrapped adapter's items, so header rows never count as states.
		return ((HeaderViewListAdapter) f.getListView().getAdapter()).getWrappedAdapter().getCount();
	}

	private String next(Class<?> c, String extra) {
		Intent i = shadowOf(home).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		// Fails if the next started activity is of another class. Otherwise it returns the int
		// extra as text, which is "-1" when the intent lacks it.
		return "" + i.getIntExtra(extra, -1);
	}

	@Test
	public void feedShowsFollowedMembersStatesAndShortcuts() throws Exception {
		signIn(10002, 1);
		SettingUtils.getInstance().saveMyUsename("小明");
		call(10002, "follow", "userId", "10003");
		final FollowFragment f = openFeed();
		waitFor(() -> states(f) == 2); // 静静's two states
		waitFor(() -> SettingUtils.getInstance().getMyHeaderUrl() != null); // my head photo, fetched and kept
		ListView l = f.getListView();
		drain();
		assertEquals("小明", ((TextView) l.findViewById(R.id.name)).getText().toString());

		// Position getHeaderViewsCount() is the first state below the headers, so the tap opens
		// its publisher's profile, member 10003.
		l.performItemClick(null, l.getHeaderViewsCount(), 0);
		Intent profile = shadowOf(home).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(10003L, profile.getLongExtra("userId", 0));

		l.findViewById(R.id.my_visits).performClick();
		// The visits shortcut opens UserListActivity with category 5. Follows and favorites go to
		// UserListActivity2 with its own constants.
		assertEquals("5", next(UserListActivity.class, "category"));
		l.findViewById(R.id.my_follows).performClick();
		assertEquals("" + UserListActivity2.CAT_FOLLOWS, next(UserListActivity2.class, "category"));
		l.findViewById(R.id.my_favorites).performClick();
		assertEquals("" + UserListActivity2.CAT_LIKES, next(UserListActivity2.class, "category"));
	}

	@Test
	public void aPageAskedAgainBeforeItsAnswerIsAddedOnce() throws Exception {
		signIn(10002, 1);
		call(10002, "follow", "userId", "10003");
		// Nine more states on top of the two seeded ones make eleven. The first page fills with
		// ten, leaving one for page 2.
		for (int i = 1; i <= 9; i++)
			call(10003, "publishState", "content", "第" + i + "条");
		final FollowFragment f = openFeed();
		waitFor(() -> states(f) == 10);
		// Holding the server's st lock keeps it from answering, so both nextPage requests are in
		// flight together.
		synchronized (ReflectionHelpers.getField(server, "st")) { // the server holds page 2
			f.nextPage();
			f.nextPage(); // the dialog cancelled, the list's end reached again
		}
		// JApi's pending calls are polled until none belongs to the home screen, meaning both page
		// requests have been answered.
		final List<?> pending = ReflectionHelpers.getField(JApi.sharedAPI(), "mPending");
		waitFor(() -> { // both answers are in
			synchronized (pending) { return pending.stream().noneMatch(c -> ReflectionHelpers.getField(c, "context") == home); }
		});
		// Ten plus the single state of page 2 gives eleven; a duplicated page would give twelve.
		assertEquals(11, states(f));
	}

	@Test
	public void publishOpensTheDialogForMembersAndTheFeedReloadsAfter() throws Exception {
		signIn(10002, 1);
		SettingUtils.getInstance().saveMyVip(false);
		call(10002, "follow", "userId", "10003");
		final FollowFragment f = openFeed();
		waitFor(() -> states(f) == 2);
		ListView l = f.getListView();
		drain();

		// not a member yet: asked to become one
		l.findViewById(R.id.publish_btn).performClick();
		// Without membership, the publish button shows a dialog and starts no activity.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(null, shadowOf(home).getNextStartedActivity());

		SettingUtils.getInstance().saveMyVip(true);
		l.findViewById(R.id.publish_btn).performClick();
		ShadowActivity.IntentForResult publish = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(PublishStateDialogActivity.class.getName(), publish.intent.getComponent().getClassName());
		// The publish dialog is started for result with category 1 and request code 10, and the
		// result below is delivered against that intent.
		assertEquals(1, publish.intent.getIntExtra("category", 0));
		assertEquals(10, publish.requestCode);

		// the dialog publishes my state on the server
		final PublishStateDialogActivity d = Robolectric.buildActivity(PublishStateDialogActivity.class, publish.intent).setup().get();
		((EditText) d.findViewById(R.id.content)).setText("今天天气真好");
		d.findViewById(R.id.publish).performClick();
		waitFor(() -> d.isFinishing());
		// The state is checked on the server directly, as the first entry of member 10002's own
		// page 1.
		JSONArray mine = call(10002, "getUserStates", "userId", "10002", "page", "1").getJSONArray("states");
		assertEquals("今天天气真好", mine.getJSONObject(0).getString("text"));

		// back on the feed, it reloads from page 1 (静静 posted meanwhile)
		call(10003, "publishState", "content", "晚安");
		// RESULT_OK for the publish intent makes the feed reload from page 1. The two seeded
		// states plus the new one from 10003 give three; the member's own state is not among them.
		shadowOf(home).receiveResult(publish.intent, Activity.RESULT_OK, null);
		waitFor(() -> states(f) == 3);
	}
}
