/*
 * Covers the member list screens. start() creates a blank launcher, a UserListActivity or
 * UserListActivity2 start helper is called on it, and started() checks and builds the screen from
 * the captured intent. Lists live in PullToRefreshListViews and load from the server
 * asynchronously, so row counts are polled. The tests page the visitors list by pulling, list the
 * likers of a state and an empty list, unfollow from the follows tabs, and compare the two likes
 * tabs.
 */
package com.brilarix.jahl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.R;
import com.stay.pull.lib.PullToRefreshListView;

/** The member lists: by category, paged by pulling, unfollow from "my follows", the two-tab lists. */
public class UserListActivityTest extends ProfilesTestCase {

	/**
	 * Set by start(), which must run before any start helper because started() reads the next
	 * intent from it.
	 */
	private FragmentActivity from;

	/** The screen a start helper opens, as the user gets it. */
	private <T extends android.app.Activity> T started(Class<T> c) {
		// Fails if the helper opened a different screen than expected.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private void start() {
		from = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	private static ListView list(View page) {
		return ((PullToRefreshListView) page.findViewById(R.id.search_result_list)).getRefreshableView();
	}

	private static String row(ListView l, int position, int id) {
		return ((TextView) l.getAdapter().getView(position, null, l).findViewById(id)).getText().toString();
	}

	/**
	 * Down, a 400-pixel drag downward, then up: a pull gesture that makes the list refresh or load
	 * its next page.
	 */
	private static void pull(PullToRefreshListView p) {
		p.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		p.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 400, 0));
		p.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0, 400, 0));
	}

	@Test
	public void visitorsListPagesByPulling() throws Exception {
		signIn(10002, 1);
		// i from 10 to 20 registers eleven members with gender 0, and each views 10002's profile,
		// leaving eleven visits.
		for (int i = 10; i <= 20; i++) {
			String[] m = register("139000000" + i, 0);
			post("getUserInfo", m[1], Long.parseLong(m[0]), "userId", "10002"); // she looks at my profile
		}
		start();
		UserListActivity.startVisitMe(from);
		UserListActivity a;
		// Holding the server's st lock holds back page 1 while the first pull happens, so the pull
		// meets a list still loading.
		synchronized (ReflectionHelpers.getField(server, "st")) { // the server holds page 1 while the list is pulled
			a = started(UserListActivity.class);
			pull((PullToRefreshListView) a.findViewById(R.id.search_result_list));
		}
		assertEquals("最近访问", ((TextView) a.findViewById(R.id.name)).getText().toString());
		final ListView l = list(a.findViewById(R.id.users_fragment));
		// Page 1 holds ten rows, leaving the oldest of the eleven visitors for the next page.
		waitFor(() -> l.getAdapter().getCount() == 10);
		// The last registered visitor, 20, is the newest and comes first.
		assertEquals("会员0020", row(l, 0, R.id.name_tv)); // newest visitor first
		// The visit time is shown as today's date in yyyy/MM/dd.
		assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), row(l, 0, R.id.time_tv));
		assertEquals("170cm", row(l, 0, R.id.height_tv));
		assertEquals(Constants.provinces[1], row(l, 0, R.id.location_tv));
		assertEquals(Constants.incomeRanges[2], row(l, 0, R.id.income_tv));

		// This pull loads page 2, which holds only the oldest visitor, 10, and brings the count to
		// 11.
		pull((PullToRefreshListView) a.findViewById(R.id.search_result_list));
		waitFor(() -> l.getAdapter().getCount() == 11);
		assertEquals("会员0010", row(l, 10, R.id.name_tv));

		// a tap opens that member's profile
		l.performItemClick(null, 10, 10);
		// Tapping a row opens that member's profile.
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
	}

	@Test
	public void likersOfAStateAndAnEmptyList() throws Exception {
		signIn(10002, 1);
		// Takes the id of the first state on page 1 of 10003's states.
		String state = call(10002, "getUserStates", "userId", "10003", "page", "1").getJSONArray("states").getJSONObject(0).getString("id");
		// Two members like the state, so the likers list has two rows in the order they liked.
		call(10001, "zan", "stateId", state);
		call(10004, "zan", "stateId", state);
		start();
		UserListActivity.startZanState(from, state);
		UserListActivity a = started(UserListActivity.class);
		assertEquals("赞过的人", ((TextView) a.findViewById(R.id.name)).getText().toString());
		final ListView l = list(a.findViewById(R.id.users_fragment));
		waitFor(() -> l.getAdapter().getCount() == 2);
		assertEquals("小美", row(l, 0, R.id.name_tv));
		assertEquals("大伟", row(l, 1, R.id.name_tv));

		// nobody liked yet: the list says so
		UserListActivity.startMyLike(from);
		// The user has liked nobody, so the list is empty and the nothing view shows the nothing
		// string.
		final UserListActivity b = started(UserListActivity.class);
		waitFor(() -> b.findViewById(R.id.nothing).getVisibility() == View.VISIBLE);
		assertEquals(b.getString(R.string.nothing), ((TextView) b.findViewById(R.id.nothing)).getText().toString());
	}

	/**
	 * getItem returns the pager's fragment for index i; its view exists only after the pager has
	 * created it, hence the wait.
	 */
	private static Fragment page(UserListActivity2 a, int i) throws Exception {
		final Fragment f = ((FragmentPagerAdapter) ((ViewPager) a.findViewById(R.id.pager)).getAdapter()).getItem(i);
		waitFor(() -> f.getView() != null);
		return f;
	}

	@Test
	public void unfollowFromMyFollows() throws Exception {
		signIn(10002, 1);
		// 10002 follows 10001 and 10003, and only 10001 follows back, so the followers tab has one
		// row marked mutual.
		call(10002, "follow", "userId", "10001");
		call(10002, "follow", "userId", "10003");
		call(10001, "follow", "userId", "10002");
		start();
		UserListActivity2.start2Follows(from);
		UserListActivity2 a = started(UserListActivity2.class);
		assertEquals("关注我的", ((TextView) a.findViewById(R.id.tab1)).getText().toString());
		final ListView followers = list(page(a, 0).getView());
		waitFor(() -> followers.getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, followers.getAdapter().getView(0, null, followers).findViewById(R.id.mutual_iv).getVisibility());

		// Tapping tab2 moves the highlight from bg1 to bg2.
		a.findViewById(R.id.tab2).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.bg2).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.bg1).getVisibility());
		final ListView mine = list(page(a, 1).getView());
		waitFor(() -> mine.getAdapter().getCount() == 2);
		// The later follow, 10003, is row 0 of the follows list.
		assertEquals("静静", row(mine, 0, R.id.name_tv));
		View first = mine.getAdapter().getView(0, null, mine);
		assertEquals("取消关注", ((TextView) first.findViewById(R.id.delete_tv)).getText().toString());
		// The row's unfollow control removes it from the list and from the server.
		first.findViewById(R.id.delete_tv).performClick();
		waitFor(() -> mine.getAdapter().getCount() == 1);
		assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
		assertEquals("小美", row(mine, 0, R.id.name_tv));
		assertEquals(1, call(10002, "favorite_getMyFollows", "page", "1").getJSONArray("usrs").length());

		// the same list alone, as its start helper opens it
		UserListActivity.startMyFollow(from);
		// The same follows list in the one-list screen shows the one remaining follow.
		UserListActivity alone = started(UserListActivity.class);
		assertEquals("我关注的", ((TextView) alone.findViewById(R.id.name)).getText().toString());
		final ListView l = list(alone.findViewById(R.id.users_fragment));
		waitFor(() -> l.getAdapter().getCount() == 1);
	}

	@Test
	public void likesTabsShowMutualLikes() throws Exception {
		signIn(10002, 1);
		// 10001 and 10002 like each other, and 10002 also likes 10003 without a like back.
		call(10001, "changeFavorite", "userId", "10002", "favorite", "1");
		call(10002, "changeFavorite", "userId", "10001", "favorite", "1");
		call(10002, "changeFavorite", "userId", "10003", "favorite", "1");
		start();
		UserListActivity2.start2Likes(from);
		UserListActivity2 a = started(UserListActivity2.class);
		assertEquals("配对成功", ((TextView) a.findViewById(R.id.tab1)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.bg1).getVisibility());
		final ListView likers = list(page(a, 0).getView());
		// The paired tab shows only the mutual like.
		waitFor(() -> likers.getAdapter().getCount() == 1);
		assertEquals("小美", row(likers, 0, R.id.name_tv));
		assertEquals(View.VISIBLE, likers.getAdapter().getView(0, null, likers).findViewById(R.id.mutual_iv).getVisibility());

		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1); // a swipe
		// Changing the page moves the highlight as a tab tap does.
		assertEquals(View.VISIBLE, a.findViewById(R.id.bg2).getVisibility());
		final ListView mine = list(page(a, 1).getView());
		waitFor(() -> mine.getAdapter().getCount() == 2);
		ListAdapter ad = mine.getAdapter();
		assertEquals("静静", row(mine, 0, R.id.name_tv));
		// In the my-likes tab the one-way like has no mutual mark and no delete control; the
		// mutual like in row 1 keeps its mark.
		assertEquals(View.GONE, ad.getView(0, null, mine).findViewById(R.id.mutual_iv).getVisibility());
		assertEquals(View.GONE, ad.getView(0, null, mine).findViewById(R.id.delete_tv).getVisibility());
		assertTrue(ad.getView(1, null, mine).findViewById(R.id.mutual_iv).getVisibility() == View.VISIBLE);
	}
}
