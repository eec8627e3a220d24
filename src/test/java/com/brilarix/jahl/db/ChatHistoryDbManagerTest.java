/*
 * Exercises the chat-history store through its public calls: rows go in through the save helper
 * and come back as session summaries, ten-row pages, unread totals, pins and deletions. Each test
 * starts from a new manager instance bound to that test's application, so only the rows it saves
 * are present. The assertions fix the expected session order, the direction of paging and which
 * admin values count as messages and which as notifications.
 */
package com.brilarix.jahl.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.brilarix.jahl.entity.ChatHistory;
import com.brilarix.jahl.entity.ChatSession;

/** The chat store: sessions, pages, unread counts, pins and deletions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatHistoryDbManagerTest {

	/**
	 * Base time in milliseconds; rows are offset from it by whole seconds so their order is known.
	 */
	private static final long T0 = 1700000000000L;

	private ChatHistoryDbManager db;

	@Before
	public void setUp() throws Exception {
		// The manager keeps its instance in the static field self. Clearing it by reflection makes
		// getInstance build a new one on this test's application instead of reusing the instance
		// made for the previous test.
		Field self = ChatHistoryDbManager.class.getDeclaredField("self");
		self.setAccessible(true);
		self.set(null, null);
		db = ChatHistoryDbManager.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Stores one row. isCome 1 is an incoming message and 0 an outgoing one. isRead 0 is unread.
	 * admin 0 is ordinary member chat, and the other values fall into the ranges tested below.
	 */
	private void save(long userId, String name, String message, long time, int isCome, int isRead, int admin) {
		ChatHistory h = new ChatHistory();
		h.setUserId(userId);
		h.setUserName(name);
		h.setMessage(message);
		h.setMessageTime(time);
		h.setIsCome(isCome);
		h.setIsRead(isRead);
		h.setAdmin(admin);
		db.save(h);
	}

	@Test
	public void sessionsSummariseConversationsAndKeepPins() {
		save(2001, "小美", "你好", T0, 1, 0, 0);
		// The later row has a null name, yet the session still reports the earlier row's name,
		// while its content and time come from this newest row.
		save(2001, null, "在吗", T0 + 2000, 1, 0, 0);
		save(2002, "小丽", "hi", T0 + 1000, 0, 1, 0);

		assertEquals(Arrays.asList(2001L, 2002L), db.findSessionIds());
		ChatSession cs = db.findSession(2001);
		assertEquals("小美", cs.getMemberName());
		assertEquals("在吗", cs.getContent());
		assertEquals(T0 + 2000, cs.getLastMessageTime());
		// Both 2001 rows are incoming and unread, so the count is 2. The 2002 row is outgoing and
		// already read.
		assertEquals(2, cs.getUnreadMsgCount());
		assertEquals(0, cs.getIsTop());
		// An id with no rows gives null, not an empty session.
		assertNull(db.findSession(3000));

		db.changeTop(2002);
		assertEquals(1, db.findSession(2002).getIsTop());
		db.cancelTop(2002);
		assertEquals(0, db.findSession(2002).getIsTop());
	}

	@Test
	public void pagesGoBackFromTheNewestTenOldestFirst() {
		for (int i = 0; i < 12; i++) {
			save(2001, "小美", "m" + i, T0 + i * 1000, 1, 1, 0);
		}
		// Page 1 holds the newest ten of the twelve rows (m2..m11) ordered oldest first. Page 2
		// goes further back to the remaining m0 and m1, also oldest first.
		ArrayList<ChatHistory> page1 = db.findBySession(2001, 1);
		assertEquals(10, page1.size());
		assertEquals("m2", page1.get(0).getMessage());
		assertEquals("m11", page1.get(9).getMessage());
		ArrayList<ChatHistory> page2 = db.findBySession(2001, 2);
		assertEquals(Arrays.asList("m0", "m1"), Arrays.asList(page2.get(0).getMessage(), page2.get(1).getMessage()));
	}

	@Test
	public void unreadCountsFollowTheAdminRanges() {
		save(2001, "小美", "你好", T0, 1, 0, 0);
		// With admin 5 the 999 row counts as a message, and the user-0 rows at 100 and 101 count
		// as notifications, so each total starts at 2.
		save(999, "客服小艾", "欢迎", T0, 1, 0, 5);
		save(0, null, "打招呼", T0, 1, 0, 100);
		save(0, null, "看了你", T0, 1, 0, 101);
		assertEquals(2, db.findUnreadMsgNumber());
		assertEquals(2, db.findUnreadNotify());

		assertEquals(1, db.findSessionByAdmin(999, 0, 100, 1).size());
		// Marking 999 over -1..100 clears one message. Marking user 0 over exactly 100..100 clears
		// only the admin-100 row, so the 101 row is the one unread notification left, as the
		// asserts show.
		db.updateSystemReadStateBySession(999, -1, 100);
		db.updateSystemReadStateBySession(0, 100, 100);
		assertEquals(1, db.findUnreadMsgNumber());
		assertEquals(1, db.findUnreadNotify());
		assertEquals(1, db.findSession(0).getUnreadMsgCount());

		db.updateReadStateBySession(2001);
		// Widening the span to 100..109 reaches the admin-101 row, so both totals fall to 0.
		db.updateSystemReadStateBySession(0, 100, 109);
		assertEquals(0, db.findUnreadMsgNumber());
		assertEquals(0, db.findUnreadNotify());
	}

	@Test
	public void deletionsRemoveTheirRows() {
		save(2001, "小美", "你好", T0, 1, 0, 0);
		save(2001, "小美", "我的旧消息", T0 + 1000, 0, 1, 0);
		save(2001, "小美", "我的新消息", T0 + 3000, 0, 1, 0);
		save(2002, "小丽", "hi", T0, 1, 0, 0);

		// Only the outgoing row at T0+3000 lies past the cut-off. The incoming row and the
		// outgoing row at T0+1000 stay, which leaves 2.
		db.clearMyMessageSince(T0 + 2000);
		assertEquals(2, db.findBySession(2001, 1).size());

		// The session is pinned first, so the test shows that a pinned session is deleted too.
		db.changeTop(2002);
		db.deleteSession(2002);
		assertNull(db.findSession(2002));
		assertEquals(Arrays.asList(2001L), db.findSessionIds());

		db.cleanAll();
		assertEquals(0, db.findSessionIds().size());
	}
}
