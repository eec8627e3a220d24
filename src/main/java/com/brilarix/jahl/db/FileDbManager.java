/*
 * Stores byte arrays with a name as rows of one SQLite table and reads them back by row id.
 * getInstance creates one shared instance on first use, and its constructor opens a writable
 * database through the inner SQLiteOpenHelper, which creates the table the first time. saveFile,
 * getFile and clearFileDb all go through synchronized private helpers that share the FileDb
 * handle. When opening throws, init returns false and FileDb stays null.
 */
package com.brilarix.jahl.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.brilarix.jahl.JApplication;
import com.umeng.analytics.MobclickAgent;

public class FileDbManager {
	
	
	private static final String TAG = FileDbManager.class.getSimpleName();
	
	public static final String KEY_ID = "_id";
	public static final String KEY_FILE_NAME = "file_name";
	public static final String KEY_FILE = "file";
	
	/**
	 * The one shared instance, created by the first getInstance call and never replaced.
	 */
	private static FileDbManager self;
	
	private Context mContext;
	
	private final String DATABASE_NAME = "file.db";
	private final String FILE_TABLE = "file";
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Writable handle opened by init; it is null when getWritableDatabase threw SQLiteException.
	 */
	private SQLiteDatabase FileDb;
	
	private FileDbManager(Context ctx) {
		mContext = ctx;
		init();
	}
	
	/**
	 * Get hold of the singleton instance of FileDbManager
	 */
	public static FileDbManager getInstance(Context ctx) {
		// Only the first caller's Context is kept; Context arguments on later calls are ignored.
		if (null == self) {
			self = new FileDbManager(ctx);
		}
		return self;
	}
	
	/**
	 * Initialize the DatabaseHelper and associate it to the database
	 * implicitly create a new database if it's not already there
	 */
	public boolean init() {
		Log.d(TAG, "init()");
		 DatabaseHelper DbHelper = new DatabaseHelper(mContext);
		 try {
			 // On the first open this creates file.db and runs onCreate; onUpgrade runs when
			 // DATABASE_VERSION is above the stored version.
			 FileDb = DbHelper.getWritableDatabase();
		 } catch (SQLiteException e) {
			 FileDb = null;
			 Log.e(TAG, "Database Opening exception.");
			 //report into Umeng
			 MobclickAgent.reportError(JApplication.mContext, "Database Opening exception.");
		}
		return FileDb != null;
	}
	
	
	/**
	 * Returns the blob of the row whose _id matches, or null for id 0 or when no row matches; 0 is
	 * also what saveFile returns on failure.
	 */
	public byte[] getFile(long _id) {
		if(_id != 0){
			String where;
			String[] projection = new String[] {KEY_ID, KEY_FILE_NAME, KEY_FILE};
			
			where = "(" + KEY_ID + " = " + _id + ")";
			
			Cursor cur = query(projection, where, null, null);
			
			if (null == cur || cur.getCount() == 0) {
				Log.d(TAG, "found 0 results in local db");
				return null;
			} else {
				// Only the first row is read; _id is the primary key, so at most one row matches.
				cur.moveToFirst();
				int pos;
				byte[] file;
				pos = cur.getColumnIndex(KEY_FILE);
				file = cur.getBlob(pos);
				
				
				cur.close();
				return file;
			}
			
		}else{
			return null;
		}
	}
	
	
	/**
	 * save one file to the db
	 * @param file the file content
	 * @param file_name the file name
	 * @return the new row id, or 0 on failure
	 */
	public long saveFile(byte[] file, String file_name) {
		Log.d(TAG, "saveFile ");
		long ret;
		// Null or empty content returns 0 without touching the database, which is the same value
		// as a failed insert.
		if (null == file || file.length == 0) {
			ret = 0;
		}else{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_FILE_NAME, file_name);
			initialValues.put(KEY_FILE, file);

			ret = insert(initialValues);
			
			// SQLiteDatabase.insert returns -1 on failure, so any result of 0 or below becomes 0
			// here.
			if (ret > 0) {
				Log.d(TAG, "insert file success");
			} else {
				Log.e(TAG, "save file failed");
				return 0;
			}
		}

		return ret;
	}
	
	public void clearFileDb() {
		Log.d(TAG, "clearFileDb ");
		// A null where clause deletes every row, but the table itself is kept.
		int nrows = delete(null, null);
		Log.d(TAG, "Deleted rows:" + nrows);
	}
	
	/*
	 * Below methods are helper methods
	 * which do the actual query/insert/delete/update 
	 * on underlying database.
	 */
	private synchronized Cursor query(String[] projection, String selection,
			String[] selectionArgs, String sort) {
		// Runs SQLiteQueryBuilder over FILE_TABLE with no grouping; like insert, delete and
		// update, it is synchronized on this instance so the calls do not interleave.
		Log.d(TAG, "query ");
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(FILE_TABLE);
		return queryBuilder.query(FileDb, projection, selection, selectionArgs,
				null, null, sort);
	}
	
	private synchronized long insert(ContentValues _initialValues) {
		Log.d(TAG, "insert");
		// The "not_null" argument is the null-column hack, which is used only when the values are
		// empty.
		return FileDb.insert(FILE_TABLE, "not_null" , _initialValues);
	}
	
	
	private synchronized int delete(String where, String[] whereArgs) {
		Log.d(TAG, "delete");
		return FileDb.delete(FILE_TABLE, where, whereArgs);
	}
	
	private synchronized int update(ContentValues values, String where, String[] whereArgs) {
		Log.d(TAG, "update");
		return FileDb.update(FILE_TABLE, values, where, whereArgs);
	}
	
	private class DatabaseHelper extends SQLiteOpenHelper {
		
		/**
		 * Both columns are NOT NULL, so a null file_name makes the insert fail and saveFile
		 * returns 0.
		 */
		private final String DATABASE_CREATE = "create table "
				+ FILE_TABLE + " (" + KEY_ID
				+ " INTEGER primary key autoincrement, " + KEY_FILE_NAME
				+ " TEXT not null, " + KEY_FILE + " BLOB not null ); ";
		
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		public DatabaseHelper(Context context) {
			this(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table with all stored files and then recreates it
			// empty.
			Log.d(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			
			db.execSQL("DROP TABLE IF EXISTS " + FILE_TABLE);
			onCreate(db);
		}

	}

}
