/*
 * Tests the circle tab's forum page: the first-use guide, the subject list, its header shortcuts,
 * and the signed-in member's own subjects with deletion. showQuan hosts the tab in a bare
 * FragmentActivity. It runs the transaction at once and idles the main looper, so the tab's posted
 * work is done before the test reads views. List checks go through rows, which strips header views
 * so that counts and positions refer to subjects alone.
 */
package com.brilarix.jahl.ui.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.brilarix.jahl.R;
import com.brilarix.jahl.ui.MySubjectActivity;
import com.brilarix.jahl.ui.QuanTestCase;
import com.brilarix.jahl.ui.SubjectActivity;
import com.brilarix.jahl.utils.SettingUtils;

/** The Quan tab, the forum list, its rules post and my subjects. */
public class ForumFragmentTest extends QuanTestCase {

	private FragmentActivity activity;

	private QuanFragment showQuan() {
		// Kept in the field so the tests can read the activities this host started.
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		QuanFragment tab = new QuanFragment();
		activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, tab)
				.commitAllowingStateLoss();
		// Running the pending transaction now means the tab's view exists when showQuan returns,
		// not on a later looper turn.
		activity.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return tab;
	}

	static ListAdapter rows(ListView list) {
		ListAdapter a = list.getAdapter();
		// Header views live in a HeaderViewListAdapter wrapper. Unwrapping it gives the subject
		// rows alone; a plain adapter is returned as is.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void quanTabsShowTheForumListAndSwitchPages() throws Exception {
		signIn(10002, 1);
		QuanFragment tab = showQuan();
		View v = tab.getView();
		// the one-time guide
		assertEquals(View.VISIBLE, v.findViewById(R.id.guide_layout).getVisibility());
		// One tap dismisses the guide and records in settings that it has been seen.
		v.findViewById(R.id.guide_layout).performClick();
		assertEquals(View.GONE, v.findViewById(R.id.guide_layout).getVisibility());
		assertTrue(SettingUtils.getInstance().getQuanGuide());

		ViewPager pager = (ViewPager) v.findViewById(R.id.quan_viewPager);
		ForumFragment forum = (ForumFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
		final ListView list = forum.getListView();
		waitFor(() -> rows(list).getCount() > 0);
		// the seeded subject, without the rules post of the forum manager
		assertEquals(1, rows(list).getCount());
		View row = rows(list).getView(0, null, list);
		assertEquals("小美", text(row, R.id.name_tv));
		assertEquals("天气不错，有人一起去香山吗？", text(row, R.id.forum_title));
		assertEquals("0", text(row, R.id.zan));

		// Tapping the info tab moves the pager to page 1 and swaps which selection mark is
		// visible.
		v.findViewById(R.id.info_tab).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, v.findViewById(R.id.select_info).getVisibility());
		assertEquals(View.INVISIBLE, v.findViewById(R.id.select_forum).getVisibility());
		assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(1) instanceof InfoFragment);
	}

	@Test
	public void headerOpensTheRulesPostAndMySubjects() throws Exception {
		signIn(10002, 1);
		ViewPager pager = (ViewPager) showQuan().getView().findViewById(R.id.quan_viewPager);
		final ListView list = ((ForumFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0)).getListView();
		waitFor(() -> rows(list).getCount() > 0);
		// Position 0 of the unwrapped adapter is the header view, which holds the rules and
		// my-subjects buttons.
		View header = list.getAdapter().getView(0, null, list);

		header.findViewById(R.id.forum_rules).performClick();
		Intent rules = shadowOf(activity).getNextStartedActivity();
		assertEquals(SubjectActivity.class.getName(), rules.getComponent().getClassName());
		// The rules post is handed over as JSON with publisher 998, and the opened post hides its
		// bottom layout.
		assertEquals(998, new JSONObject(rules.getStringExtra("json")).getLong("publisherId"));
		SubjectActivity post = Robolectric.buildActivity(SubjectActivity.class, rules).setup().get();
		assertEquals("秀场管理员", ((TextView) post.findViewById(R.id.name_tv)).getText().toString());
		assertEquals(View.GONE, post.findViewById(R.id.bottom_layout).getVisibility());

		header.findViewById(R.id.my_subjects).performClick();
		assertEquals(MySubjectActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mySubjectsListsOnlyMineAndDeletesFromTheList() throws Exception {
		signIn(10001, 0);
		// A subject by member 10002 is created while 10001 is signed in, so it must stay out of
		// 10001's list.
		call(10002, "publishSubject", "title", "", "content", "小明的帖子，不该出现在小美的列表里");
		MySubjectActivity my = Robolectric.buildActivity(MySubjectActivity.class).setup().get();
		ForumFragment f = (ForumFragment) my.getSupportFragmentManager().findFragmentById(R.id.subjects_fragment);
		final ListView list = f.getListView();
		waitFor(() -> rows(list).getCount() > 0);
		assertEquals(1, rows(list).getCount());
		View row = rows(list).getView(0, null, list);
		assertEquals("删除", text(row, R.id.delete));

		row.findViewById(R.id.delete).performClick();
		// Deleting asks for confirmation first. After the positive button, the row disappears and
		// the server reports no subjects left.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(list).getCount() == 0);
		assertEquals(0, call(10001, "getMySubjects", "page", "1").getJSONArray("subjects").length());
	}
}
