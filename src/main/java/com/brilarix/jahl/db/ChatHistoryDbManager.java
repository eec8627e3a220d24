/*
 * Stores chat messages and pins. A single process-wide instance opens a writable database through
 * DatabaseHelper. Every public method is synchronized, so reads and writes from different threads
 * do not interleave. save writes one message row, findPage returns conversation pages, findSession
 * and findSessionIds build the session list from the history rows plus the top table, and the
 * count helper supplies the unread totals.
 */
package com.brilarix.jahl.db;

import java.util.ArrayList;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brilarix.jahl.entity.ChatHistory;
import com.brilarix.jahl.entity.ChatSession;
import com.brilarix.jahl.utils.DateUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * Singleton over the SQLite file "chat_history.db": every chat message (table "history", one row
 * per message, keyed by the partner's user id) and the pinned sessions (table "top").
 * Message times are stored in milliseconds (readable times are converted on save).
 * Admin codes: below 100 = chat messages (999 = customer service), 100..109 = notices
 * (100 = greetings, shown as session 0).
 */
public class ChatHistoryDbManager {

	private static final String TAG = ChatHistoryDbManager.class.getSimpleName();

	public static final String KEY_ID = "_id";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_USER_NAME = "user_name";
	public static final String KEY_USER_HEAD_URL = "user_head_url";
	public static final String KEY_MY_HEAD_URL = "my_head_url";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_MESSAGE_TYPE = "message_type";
	public static final String KEY_VOICE_LEN = "voice_len";
	public static final String KEY_MESSAGE_TIME = "message_time";
	public static final String KEY_IS_COME = "is_come";
	public static final String KEY_IS_READ = "is_read";
	public static final String KEY_ADMIN = "admin";

	/** Rows per page of a conversation; the chat screen offers "more" when a page is full. */
	private static final int PAGE_SIZE = 10;

	/**
	 * Created once by getInstance and kept for the life of the process.
	 */
	private static ChatHistoryDbManager self;

	private Context mContext;

	private final String DATABASE_NAME = "chat_history.db";
	private static final String HISTORY_TABLE = "history";
	private static final String TOP_TABLE = "top";
	/**
	 * Raising this makes onUpgrade drop both tables, so every stored message and pin is lost.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Messages with equal times fall back on insertion order through the autoincrement _id.
	 */
	private static final String NEWEST_FIRST = KEY_MESSAGE_TIME + " DESC, " + KEY_ID + " DESC";

	/**
	 * Null when init could not open the database; the query methods need it to be open.
	 */
	private SQLiteDatabase ChatDb;

	private ChatHistoryDbManager(Context ctx) {
		mContext = ctx;
		init();
	}

	/**
	 * Get hold of the singleton instance of ChatHistoryDbManager
	 */
	public static synchronized ChatHistoryDbManager getInstance(Context ctx) {
		if (null == self) {
			// Holds the application context rather than ctx, so the singleton never keeps a
			// caller's activity.
			self = new ChatHistoryDbManager(ctx.getApplicationContext());
		}
		return self;
	}

	public boolean init() {
		Log.d(TAG, "init()");
		DatabaseHelper DbHelper = new DatabaseHelper(mContext);
		try {
			// On first open this creates the tables through onCreate.
			ChatDb = DbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			ChatDb = null;
			Log.e(TAG, "Database Opening exception.");
			// The failure is logged and reported, and the return value tells the caller whether
			// the database can be used.
			MobclickAgent.reportError(mContext, "Database Opening exception.");
		}
		return ChatDb != null;
	}

	/**
	 * save one message
	 */
	public synchronized void save(ChatHistory h) {
		ContentValues values = new ContentValues();
		values.put(KEY_USER_ID, h.getUserId());
		values.put(KEY_USER_NAME, h.getUserName());
		values.put(KEY_USER_HEAD_URL, h.getUserHeadUrl());
		values.put(KEY_MY_HEAD_URL, h.getMyHeadUrl());
		values.put(KEY_MESSAGE, h.getMessage());
		values.put(KEY_MESSAGE_TYPE, h.getMessageType());
		values.put(KEY_VOICE_LEN, h.getVoiceLen());
		// Here the entity carries a readable time, which is stored as milliseconds; rows read back
		// by findPage carry milliseconds instead.
		values.put(KEY_MESSAGE_TIME, DateUtils.readableTimeToMills(h.getMessageTime()));
		values.put(KEY_IS_COME, h.getIsCome());
		values.put(KEY_IS_READ, h.getIsRead());
		values.put(KEY_ADMIN, h.getAdmin());
		// insert returns -1 on failure; the message is then only logged, and the caller is not
		// told.
		if (ChatDb.insert(HISTORY_TABLE, null, values) < 0) {
			Log.e(TAG, "save message failed");
		}
	}

	/**
	 * One page of the conversation with userId: page 1 holds the newest rows. The rows of a page
	 * are returned oldest first.
	 */
	public synchronized ArrayList<ChatHistory> findBySession(long userId, int page) {
		// e.g. page 2 skips the 10 newest rows of this partner and returns the next 10.
		return findPage(KEY_USER_ID + " = ?", new String[] { String.valueOf(userId) }, page);
	}

	/**
	 * Same as findBySession, for the rows of userId whose admin code is within [minAdmin, maxAdmin].
	 */
	public synchronized ArrayList<ChatHistory> findSessionByAdmin(long userId, int minAdmin, int maxAdmin, int page) {
		return findPage(KEY_USER_ID + " = ? AND " + KEY_ADMIN + " BETWEEN ? AND ?", new String[] {
				String.valueOf(userId), String.valueOf(minAdmin), String.valueOf(maxAdmin) }, page);
	}

	public synchronized void updateReadStateBySession(long userId) {
		ContentValues values = new ContentValues();
		values.put(KEY_IS_READ, 1);
		// Marks every message of the conversation read, notices included.
		ChatDb.update(HISTORY_TABLE, values, KEY_USER_ID + " = ?", new String[] { String.valueOf(userId) });
	}

	/**
	 * Marks read the rows of userId whose admin code is within [minAdmin, maxAdmin].
	 */
	public synchronized void updateSystemReadStateBySession(long userId, int minAdmin, int maxAdmin) {
		ContentValues values = new ContentValues();
		values.put(KEY_IS_READ, 1);
		ChatDb.update(HISTORY_TABLE, values, KEY_USER_ID + " = ? AND " + KEY_ADMIN + " BETWEEN ? AND ?",
				new String[] { String.valueOf(userId), String.valueOf(minAdmin), String.valueOf(maxAdmin) });
	}

	/**
	 * The partner ids of all conversations, the most recent conversation first.
	 */
	public synchronized ArrayList<Long> findSessionIds() {
		ArrayList<Long> ids = new ArrayList<Long>();
		// Orders partners by their newest message time, so a conversation with a fresh message
		// comes first; pins play no part in this order.
		Cursor cur = ChatDb.rawQuery("SELECT " + KEY_USER_ID + " FROM " + HISTORY_TABLE + " GROUP BY " + KEY_USER_ID
				+ " ORDER BY MAX(" + KEY_MESSAGE_TIME + ") DESC", null);
		while (cur.moveToNext()) {
			ids.add(cur.getLong(0));
		}
		cur.close();
		return ids;
	}

	/**
	 * The summary of the conversation with id, or null when it has no message: the partner's
	 * latest known name and head URL, the unread count, the last message and whether it is pinned.
	 */
	public synchronized ChatSession findSession(long id) {
		String uid = String.valueOf(id);
		// One query on the partner's newest row. Its sub-selects take the latest non-null name and
		// the latest non-empty head URL by row id, so a later message without them does not blank
		// the summary. They also count the unread rows and check the top table. The same id is
		// bound five times, once for each "?".
		Cursor cur = ChatDb.rawQuery("SELECT " + KEY_MESSAGE + ", " + KEY_VOICE_LEN + ", " + KEY_MESSAGE_TIME
				+ ", (SELECT " + KEY_USER_NAME + " FROM " + HISTORY_TABLE + " WHERE " + KEY_USER_ID + " = ? AND "
				+ KEY_USER_NAME + " IS NOT NULL ORDER BY " + KEY_ID + " DESC LIMIT 1)"
				+ ", (SELECT " + KEY_USER_HEAD_URL + " FROM " + HISTORY_TABLE + " WHERE " + KEY_USER_ID + " = ? AND "
				+ KEY_USER_HEAD_URL + " <> '' ORDER BY " + KEY_ID + " DESC LIMIT 1)"
				+ ", (SELECT COUNT(*) FROM " + HISTORY_TABLE + " WHERE " + KEY_USER_ID + " = ? AND " + KEY_IS_READ + " = 0)"
				+ ", (SELECT COUNT(*) FROM " + TOP_TABLE + " WHERE " + KEY_USER_ID + " = ?)"
				+ " FROM " + HISTORY_TABLE + " WHERE " + KEY_USER_ID + " = ? ORDER BY " + NEWEST_FIRST + " LIMIT 1",
				new String[] { uid, uid, uid, uid, uid });
		ChatSession cs = null;
		if (cur.moveToFirst()) {
			cs = new ChatSession();
			cs.setMemberId(id);
			cs.setContent(cur.getString(0));
			cs.setVoiceLen(cur.getInt(1));
			cs.setLastMessageTime(cur.getLong(2));
			cs.setMemberName(cur.getString(3));
			cs.setMemberUrl(cur.getString(4));
			cs.setUnreadMsgCount(cur.getInt(5));
			// The top table holds each pinned id at most once, so the count is 0 or 1 and maps
			// straight to the flag.
			cs.setIsTop(cur.getInt(6) > 0 ? 1 : 0);
		}
		cur.close();
		return cs;
	}

	/** Unread chat messages (admin below 100). */
	public synchronized int findUnreadMsgNumber() {
		// Counts across all conversations.
		return count(KEY_IS_READ + " = 0 AND " + KEY_ADMIN + " < 100");
	}

	/** Unread notices (admin 100..109). */
	public synchronized int findUnreadNotify() {
		return count(KEY_IS_READ + " = 0 AND " + KEY_ADMIN + " BETWEEN 100 AND 109");
	}

	/** Pins the conversation with userId on top of the list. */
	public synchronized void changeTop(long userId) {
		ContentValues values = new ContentValues();
		values.put(KEY_USER_ID, userId);
		// user_id is the primary key of the top table, so CONFLICT_IGNORE makes pinning the same
		// id a second time do nothing.
		ChatDb.insertWithOnConflict(TOP_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public synchronized void cancelTop(long userId) {
		ChatDb.delete(TOP_TABLE, KEY_USER_ID + " = ?", new String[] { String.valueOf(userId) });
	}

	/** Deletes every message of the conversation with userId, and its pin. */
	public synchronized void deleteSession(long userId) {
		String[] args = new String[] { String.valueOf(userId) };
		ChatDb.delete(HISTORY_TABLE, KEY_USER_ID + " = ?", args);
		// The pin is removed as well, so a later conversation with that user starts unpinned.
		ChatDb.delete(TOP_TABLE, KEY_USER_ID + " = ?", args);
	}

	/** Deletes all messages and pins (another user signed in). */
	public synchronized void cleanAll() {
		// Only the rows go; both tables stay in place.
		ChatDb.delete(HISTORY_TABLE, null, null);
		ChatDb.delete(TOP_TABLE, null, null);
	}

	/**
	 * Deletes my own (outgoing) messages from readableTime on, since the sync from that time
	 * brings them back.
	 */
	public synchronized void clearMyMessageSince(long readableTime) {
		int nrows = ChatDb.delete(HISTORY_TABLE, KEY_IS_COME + " = 0 AND " + KEY_MESSAGE_TIME + " >= ?",
				new String[] { String.valueOf(DateUtils.readableTimeToMills(readableTime)) });
		Log.d(TAG, "Deleted rows:" + nrows);
	}

	private ArrayList<ChatHistory> findPage(String where, String[] args, int page) {
		ArrayList<ChatHistory> list = new ArrayList<ChatHistory>();
		Cursor cur = ChatDb.query(HISTORY_TABLE, null, where, args, null, null, NEWEST_FIRST,
				(page - 1) * PAGE_SIZE + "," + PAGE_SIZE);
		while (cur.moveToNext()) {
			ChatHistory h = new ChatHistory();
			h.setUserId(cur.getLong(cur.getColumnIndex(KEY_USER_ID)));
			h.setUserName(cur.getString(cur.getColumnIndex(KEY_USER_NAME)));
			h.setUserHeadUrl(cur.getString(cur.getColumnIndex(KEY_USER_HEAD_URL)));
			h.setMyHeadUrl(cur.getString(cur.getColumnIndex(KEY_MY_HEAD_URL)));
			h.setMessage(cur.getString(cur.getColumnIndex(KEY_MESSAGE)));
			h.setMessageType(cur.getInt(cur.getColumnIndex(KEY_MESSAGE_TYPE)));
			h.setVoiceLen(cur.getInt(cur.getColumnIndex(KEY_VOICE_LEN)));
			h.setMessageTime(cur.getLong(cur.getColumnIndex(KEY_MESSAGE_TIME)));
			h.setIsCome(cur.getInt(cur.getColumnIndex(KEY_IS_COME)));
			h.setIsRead(cur.getInt(cur.getColumnIndex(KEY_IS_READ)));
			h.setAdmin(cur.getInt(cur.getColumnIndex(KEY_ADMIN)));
			// Inserting each row at the front reverses the newest-first cursor, so the page comes
			// back oldest first, ready to show from top to bottom.
			list.add(0, h);
		}
		cur.close();
		return list;
	}

	private int count(String where) {
		Cursor cur = ChatDb.rawQuery("SELECT COUNT(*) FROM " + HISTORY_TABLE + " WHERE " + where, null);
		// COUNT(*) always yields exactly one row, so moveToFirst always finds it.
		cur.moveToFirst();
		int n = cur.getInt(0);
		cur.close();
		return n;
	}

	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table " + HISTORY_TABLE + " (" + KEY_ID + " INTEGER primary key autoincrement, "
					+ KEY_USER_ID + " INTEGER not null, " + KEY_USER_NAME + " TEXT, " + KEY_USER_HEAD_URL + " TEXT, "
					+ KEY_MY_HEAD_URL + " TEXT, " + KEY_MESSAGE + " TEXT, " + KEY_MESSAGE_TYPE + " INTEGER, "
					+ KEY_VOICE_LEN + " INTEGER, " + KEY_MESSAGE_TIME + " INTEGER, " + KEY_IS_COME + " INTEGER, "
					+ KEY_IS_READ + " INTEGER, " + KEY_ADMIN + " INTEGER);");
			db.execSQL("create table " + TOP_TABLE + " (" + KEY_USER_ID + " INTEGER primary key);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + HISTORY_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + TOP_TABLE);
			onCreate(db);
		}
	}
}
