/*
 * Drives the home screen's chat tab under Robolectric against the test chat server, where chats
 * are pulled when the tab opens and pushed while it shows. The tests check the recent-chat list,
 * its top/delete dialog and the notice page. Each test opens the tab through the home_chat button
 * and waits for the list, because loading is asynchronous. A message is first created on the
 * server with call, then announced with push carrying the same text, sender and server timestamp.
 * Rows 0 and 1 of the chat list are fixed entries that come before any pulled or pushed chat.
 */
package com.brilarix.jahl.ui.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.brilarix.jahl.ChatServerTestCase;
import com.brilarix.jahl.R;
import com.brilarix.jahl.entity.ChatNotice;
import com.brilarix.jahl.entity.ChatSession;
import com.brilarix.jahl.ui.ChatActivity;
import com.brilarix.jahl.ui.HomeActivity;
import com.brilarix.jahl.ui.UserInfoActivity;
import com.brilarix.jahl.ui.UserListActivity;

public class ChatTabTest extends ChatServerTestCase {

	/**
	 * Builds a fully set-up home screen and switches to the chat tab. It returns only once the
	 * chat list view exists, because the tab's views appear after the click rather than during it.
	 */
	HomeActivity openChatTab() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.home_chat).performClick();
		waitFor(() -> home.findViewById(R.id.chat_listView) != null);
		return home;
	}

	/**
	 * Reads the ChatSession held at position i. The cast assumes every adapter item is a session,
	 * the two fixed rows included.
	 */
	static ChatSession session(ListView l, int i) { return (ChatSession) l.getAdapter().getItem(i); }

	@Test
	public void recentChatsShowTheFixedRowsThenPulledAndPushedChats() throws Exception {
		// The message is sent before the home screen exists, so it can reach the list only through
		// the pull made when the tab opens. That gives three rows: two fixed and one pulled.
		call(10001, "sendPrivateTextMessage", "accepterId", "10002", "message", "在吗");
		final HomeActivity home = openChatTab();
		final ListView list = (ListView) home.findViewById(R.id.chat_listView);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals(999L, session(list, 0).getMemberId());
		assertEquals("客服小艾", session(list, 0).getMemberName());
		assertEquals(0L, session(list, 1).getMemberId());
		assertEquals("小美", session(list, 2).getMemberName());
		assertEquals("在吗", session(list, 2).getContent());
		// Building row 2 through the adapter shows that its unread badge reads 1 for the single
		// pulled message, and that the home-level unread mark is lit.
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("1", ((TextView) row.findViewById(R.id.unreadmsg)).getText().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.msg_unRead).getVisibility());

		// 静静 writes while the tab is in front: the push adds her row live
		long t = call(10003, "sendPrivateTextMessage", "accepterId", "10002", "message", "你好呀").getLong("timestamp");
		// The push reuses the server's timestamp so the live row and the stored message agree. The
		// newest chat lands at position 2, right under the fixed rows.
		push(new JSONObject().put("0", "你好呀").put("1", 10003).put("2", "静静").put("4", 0).put("5", t).toString());
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals("静静", session(list, 2).getMemberName());

		// top 小美 (her dialog stays open while she writes again and the list re-sorts), then delete 静静
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3));
		t = call(10001, "sendPrivateTextMessage", "accepterId", "10002", "message", "人呢").getLong("timestamp");
		push(new JSONObject().put("0", "人呢").put("1", 10001).put("2", "小美").put("4", 0).put("5", t).toString());
		// The new message re-sorts member 10001 to position 2 while the dialog is still showing.
		// The set-top click that follows must therefore act on that session, not on the position
		// it had.
		waitFor(() -> "小美".equals(session(list, 2).getMemberName()));
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.set_Top).performClick();
		waitFor(() -> "小美".equals(session(list, 2).getMemberName()) && session(list, 2).getIsTop() == 1);
		// Position 3 is now member 10003, so this long click and delete remove that row. Three
		// rows remain, with the topped session still at position 2.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3);
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.delete_session).performClick();
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("小美", session(list, 2).getMemberName());

		// A chat row opens ChatActivity for its member, while fixed row 1 opens the user list.
		list.performItemClick(null, 2, 2);
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(10001L, chat.getLongExtra("accepterUserId", 0));
		list.performItemClick(null, 1, 1);
		assertEquals(UserListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void afterTheHomeScreenIsRecreatedItsChatPageShowsAndTakesPushedChats() throws Exception {
		// The controller is kept so the same home screen can be recreated, as after a
		// configuration change.
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
		c.get().findViewById(R.id.home_chat).performClick();
		waitFor(() -> c.get().findViewById(R.id.chat_listView) != null);
		c.recreate();
		c.get().findViewById(R.id.home_chat).performClick();
		waitFor(() -> c.get().findViewById(R.id.chat_viewpager) != null && ((ViewPager) c.get().findViewById(R.id.chat_viewpager)).getAdapter() != null);
		// the chat page shows in the new pager
		final Fragment page = c.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.chat_viewpager + ":0");
		final ListView list = (ListView) page.getView().findViewById(R.id.chat_listView);
		assertSame(c.get().findViewById(R.id.chat_viewpager), page.getView().getParent());
		// With no messages on the server, the list holds just the two fixed rows. The push must
		// then reach this new page and add a third.
		waitFor(() -> list.getAdapter().getCount() == 2);
		long t = call(10003, "sendPrivateTextMessage", "accepterId", "10002", "message", "你好呀").getLong("timestamp");
		push(new JSONObject().put("0", "你好呀").put("1", 10003).put("2", "静静").put("4", 0).put("5", t).toString());
		waitFor(() -> list.getAdapter().getCount() == 3);
	}

	@Test
	public void theNoticePageListsWhatOthersDidAndOpensTheirProfile() throws Exception {
		// A follow by member 10001 reaches member 10002 as a notice, not as a chat row.
		call(10001, "follow", "userId", "10002");
		final HomeActivity home = openChatTab();
		// the follow comes with the pulled messages as an unread notice (session 0): the notice mark lights
		waitFor(() -> home.findViewById(R.id.notice_unRead).getVisibility() == View.VISIBLE);
		home.findViewById(R.id.chat_notice_layout).performClick();
		// Opening the notice page clears the mark at once and moves the pager to page 1.
		assertEquals(View.INVISIBLE, home.findViewById(R.id.notice_unRead).getVisibility());
		assertEquals(1, ((ViewPager) home.findViewById(R.id.chat_viewpager)).getCurrentItem());
		waitFor(() -> home.findViewById(R.id.notice_listView) != null
				&& ((ListView) home.findViewById(R.id.notice_listView)).getAdapter().getCount() == 1);
		ListView list = (ListView) home.findViewById(R.id.notice_listView);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("小美", ((TextView) row.findViewById(R.id.list_item_name)).getText().toString());
		assertEquals("关注了你", ((TextView) row.findViewById(R.id.notice_catg)).getText().toString());
		// Tapping the notice opens the profile of the member who followed.
		list.performItemClick(row, 0, 0);
		Intent profile = shadowOf(home).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());

		// ten more, then back on the page: it loads its first page again, not the next one
		for (int i = 0; i < 10; i++) call(10001, "follow", "userId", "10002");
		home.findViewById(R.id.chat_message_layout).performClick();
		home.findViewById(R.id.chat_notice_layout).performClick();
		// Eleven follows now sit on the server, so a count of exactly ten shows the list was
		// refilled rather than extended from its one existing row.
		waitFor(() -> list.getAdapter().getCount() == 10);
	}
}
