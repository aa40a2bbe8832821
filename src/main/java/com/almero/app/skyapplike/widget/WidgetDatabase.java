/*
 * Stores the widget's list entries in one SQLite table and hands them back as cursors. Callers get
 * the shared instance from get(Context) and then insert rows, query them by type, or delete groups
 * of rows. Every row has a numeric type, a sequence number, a total, a remote id, seven text
 * fields and an image URL. Insert and delete statements are compiled on first use and then reused
 * for the life of the instance.
 */
package com.almero.app.skyapplike.widget;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.almero.app.skyapplike.util.Log;

public class WidgetDatabase {

	/** WidgetDatabase Tag. */
	private static final String			tag					= "SkyAppCrossDatabase";
	/** Internal database name. */
	private static final String			DATABASE_NAME	= "appcross.db";
	/** Data table name. */
	private static final String			TABLE_INFOS			= "infos";

	/** Internal database version. */
	private static final int				DATABASE_VERSION = 1;

	/** WidgetDatabase singleton. */
	private static WidgetDatabase		mSingleton;
	/** SQLite database. */
	private final SQLiteDatabase			mDb;

	

	/** Pre-compiled insert statement. */
	private SQLiteStatement				mInsertStatement;
	/** Pre-compiled delete statement for all non-notice rows. */
	private SQLiteStatement				mDeleteAppInfosStatement;
	/** Pre-compiled delete statement for friend rows. */
	private SQLiteStatement				mDeleteFriendsStatement;
	/** Pre-compiled delete statement for notice rows. */
	private SQLiteStatement				mDeleteNoticeStatement;
	
	/** Column name for sequence. */
	private final static String COL_SEQ = "seq";
	/** Column name for type. */
	private final static String COL_TYPE = "type";
	/** Column name for total. */
	private final static String COL_TOTAL = "total";
	/** Column name for remote id. */
	private final static String COL_REMOTE_ID = "remote_id";
	/** Column name for first info. */
	private final static String COL_INFO1 = "info1";
	/** Column name for second info. */
	private final static String COL_INFO2 = "info2";
	/** Column name for third info. */
	private final static String COL_INFO3 = "info3";
	/** Column name for fourth info. */
	private final static String COL_INFO4 = "info4";
	/** Column name for fifth info. */
	private final static String COL_INFO5 = "info5";
	/** Column name for sixth info. */
	private final static String COL_INFO6 = "info6";
	/** Column name for seventh info. */
	private final static String COL_INFO7 = "info7";
	/** Column name for image url. */
	private final static String COL_IMAGE_URL = "image_url";
	
	/**
	 * Positions of the columns in ALL_COLUMNS, and so in every cursor this class returns. The
	 * insert code also uses them, adding one because SQL placeholders count from 1.
	 */
	public static final int			INDEX_SEQ				= 0;
	public static final int			INDEX_TYPE				= 1;
	public static final int			INDEX_TOTAL				= 2;
	public static final int			INDEX_REMOTE_ID			= 3;
	public static final int			INDEX_INFO1				= 4;
	public static final int			INDEX_INFO2				= 5;
	public static final int			INDEX_INFO3				= 6;
	public static final int			INDEX_INFO4				= 7;
	public static final int			INDEX_INFO5				= 8;
	public static final int			INDEX_INFO6				= 9;
	public static final int			INDEX_INFO7				= 10;
	public static final int			INDEX_IMAGE_URL			= 11;
	
	/** All columns array. */
	private final static String[] ALL_COLUMNS =
		new String[] {COL_SEQ, COL_TYPE, COL_TOTAL, COL_REMOTE_ID, COL_INFO1, 
			COL_INFO2, COL_INFO3, COL_INFO4, 
			COL_INFO5, COL_INFO6, COL_INFO7, COL_IMAGE_URL};
	
	/**
	 * Helper class define
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Opens or creates the database file under DATABASE_NAME. The schema version is
		 * DATABASE_VERSION, which decides whether onCreate or onUpgrade runs.
		 */
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file has no schema yet.
			createInfosTable(db);
		}

		private void createInfosTable(SQLiteDatabase db) {
			// _ID is filled in by SQLite and never bound by the insert code. All twelve data
			// columns are NOT NULL, so every insert must supply a value for each one.
			db.execSQL("CREATE TABLE " + TABLE_INFOS + "("
					+ BaseColumns._ID + " integer primary key autoincrement,"
					+ COL_SEQ + " INTEGER NOT NULL"
					+ ", " + COL_TYPE + " INTEGER NOT NULL"
					+ ", " + COL_TOTAL + " INTEGER NOT NULL"
					+ ", " + COL_REMOTE_ID + " TEXT NOT NULL"
					+ ", " + COL_INFO1 + " TEXT NOT NULL"
					+ ", " + COL_INFO2 + " TEXT NOT NULL"
					+ ", " + COL_INFO3 + " TEXT NOT NULL"
					+ ", " + COL_INFO4 + " TEXT NOT NULL"
					+ ", " + COL_INFO5 + " TEXT NOT NULL"
					+ ", " + COL_INFO6 + " TEXT NOT NULL"
					+ ", " + COL_INFO7 + " TEXT NOT NULL"
                    + ", " + COL_IMAGE_URL + " TEXT NOT NULL" + ")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version other than 1 loses its table and is rebuilt empty. Upgrading from
			// version 1 leaves the existing table untouched.
			if (oldVersion != 1) {
				Log.w("Destroying all old data.");
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_INFOS);
				onCreate(db);
			}
		}
	}

	/**
	 * Constructor.
	 *
	 * @param context The Context within which to work, used to create the db
	 */
	private WidgetDatabase(Context context) {
		// Create database if not exists.
		mDb = new DatabaseHelper(context).getWritableDatabase();
	}

	/**
	 * Return a singleton WidgetDatabase instance.
	 *
	 * @param context The Context within which to work, used to create the db
	 * @return a singleton WidgetDatabase instance.
	 */
	public synchronized static WidgetDatabase get(Context context) {
		// The method is synchronized, so only one instance is ever created. Only the first
		// caller's context opens the database; contexts passed in later calls are ignored.
		if (mSingleton == null) {
			mSingleton = new WidgetDatabase(context);
		}
		return mSingleton;
	}
	
	/**
	 * Appends one row from separate values. The argument order matches the column order of
	 * ALL_COLUMNS.
	 */
	public void insertTodayFree(int seq, int type, int total, String remoteId,
			String info1, String info2, String info3, String info4,
			String info5, String info6, String info7, String imageUrl) {
		
		// This cached statement is shared with insertInformations, and whichever method runs first
		// compiles it. Both methods build the same SQL, so either one can reuse it.
		if (mInsertStatement == null) {
			mInsertStatement = mDb.compileStatement(
					"INSERT OR REPLACE INTO " + TABLE_INFOS + "("
					+ COL_SEQ + ", " + COL_TYPE + ", " + COL_TOTAL + ", " + COL_REMOTE_ID + ", "
					+ COL_INFO1 + ", " + COL_INFO2 + ", " + COL_INFO3 + ", " + COL_INFO4 + ", "
					+ COL_INFO5 + ", " + COL_INFO6 + ", " + COL_INFO7 + ", " + COL_IMAGE_URL
					+ ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		}
		// Each bind position is the cursor index plus one. For example, INDEX_REMOTE_ID is 3, so
		// remoteId fills the fourth placeholder. A null string makes bindString throw
		// IllegalArgumentException.
		mInsertStatement.bindLong(INDEX_SEQ + 1, seq);
		mInsertStatement.bindLong(INDEX_TYPE + 1, type);
		mInsertStatement.bindLong(INDEX_TOTAL + 1, total);
		mInsertStatement.bindString(INDEX_REMOTE_ID + 1, remoteId);
		mInsertStatement.bindString(INDEX_INFO1 + 1, info1);
		mInsertStatement.bindString(INDEX_INFO2 + 1, info2);
		mInsertStatement.bindString(INDEX_INFO3 + 1, info3);
		mInsertStatement.bindString(INDEX_INFO4 + 1, info4);
		mInsertStatement.bindString(INDEX_INFO5 + 1, info5);
		mInsertStatement.bindString(INDEX_INFO6 + 1, info6);
		mInsertStatement.bindString(INDEX_INFO7 + 1, info7);
		mInsertStatement.bindString(INDEX_IMAGE_URL + 1, imageUrl);
		// _ID is not part of the insert and no other column is unique, so each call adds a new
		// row. Old rows stay until one of the delete methods removes them.
		mInsertStatement.execute();
	}
	
	/**
	 * Does the same as insertTodayFree, but reads all twelve values from a WidgetInfo through its
	 * getters.
	 */
	public void insertInformations(WidgetInfo appDTO) {

		if (mInsertStatement == null) {
			mInsertStatement = mDb.compileStatement("INSERT OR REPLACE INTO " + TABLE_INFOS
					+ "(" + COL_SEQ + ", " + COL_TYPE + ", " + COL_TOTAL + ", " + COL_REMOTE_ID + ", "
					+ COL_INFO1 + ", " + COL_INFO2 + ", " + COL_INFO3 + ", " + COL_INFO4 + ", "
					+ COL_INFO5 + ", " + COL_INFO6 + ", " + COL_INFO7 + ", " + COL_IMAGE_URL 
					+ ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		}
		mInsertStatement.bindLong(INDEX_SEQ + 1, appDTO.getSeq());
		mInsertStatement.bindLong(INDEX_TYPE + 1, appDTO.getType());
		mInsertStatement.bindLong(INDEX_TOTAL + 1, appDTO.getTotal());
		mInsertStatement.bindString(INDEX_REMOTE_ID + 1, appDTO.getRemoteId());
		mInsertStatement.bindString(INDEX_INFO1 + 1, appDTO.getInfo1());
		mInsertStatement.bindString(INDEX_INFO2 + 1, appDTO.getInfo2());
		mInsertStatement.bindString(INDEX_INFO3 + 1, appDTO.getInfo3());
		mInsertStatement.bindString(INDEX_INFO4 + 1, appDTO.getInfo4());
		mInsertStatement.bindString(INDEX_INFO5 + 1, appDTO.getInfo5());
		mInsertStatement.bindString(INDEX_INFO6 + 1, appDTO.getInfo6());
		mInsertStatement.bindString(INDEX_INFO7 + 1, appDTO.getInfo7());
		mInsertStatement.bindString(INDEX_IMAGE_URL + 1, appDTO.getImageUrl());
		mInsertStatement.execute();
	}
	
	/**
	 * Builds a notice row with seq, total and remote id set to 0 or empty. The push type goes into
	 * info1, followed by sender, nick and receiver, and the image fills the URL column. info5 to
	 * info7 are empty strings, which keeps the NOT NULL rule.
	 */
	public void insertPushInfo(String type, String sender, String nick, String receiver, String image) {
		WidgetInfo appDTO = new WidgetInfo(0, CrossWidget.TYPE_NOTICE, 0, "", 
				type, sender, nick, receiver, "", "", "", image);
		insertInformations(appDTO);
	}
	
	/**
	 * Returns every row, grouped by type and then ordered by seq within each type. The caller owns
	 * the cursor and must close it.
	 */
	public Cursor lookupAll() {
		return mDb.query(TABLE_INFOS, ALL_COLUMNS,
				null, null, null, null, COL_TYPE + " asc, " + COL_SEQ + " asc");
	}
	
	/**
	 * Returns only rows of one type, ordered by seq. lookupHotTen, lookupFriends and lookupBanner
	 * work the same way and differ only in the type constant they pass.
	 */
	public Cursor lookupTodayFree() {
		return mDb.query(TABLE_INFOS, ALL_COLUMNS,
				COL_TYPE + " == ?", new String[] {
						Integer.toString(CrossWidget.TYPE_TODAY_FREE)
				}, null, null, COL_SEQ + " asc");
	}

	public Cursor lookupHotTen() {
		return mDb.query(TABLE_INFOS, ALL_COLUMNS,
				COL_TYPE + " == ?", new String[] {
						Integer.toString(CrossWidget.TYPE_HOT_TEN)
				}, null, null, COL_SEQ + " asc");
	}

	public Cursor lookupFriends() {
		return mDb.query(TABLE_INFOS, ALL_COLUMNS,
				COL_TYPE + " == ?", new String[] {
						Integer.toString(CrossWidget.TYPE_BEST_FRIENDS)
				}, null, null, COL_SEQ + " asc");
	}
	
	public Cursor lookupBanner() {
		return mDb.query(TABLE_INFOS, ALL_COLUMNS,
				COL_TYPE + " == ?", new String[] {
						Integer.toString(CrossWidget.TYPE_BANNER)
				}, null, null, COL_SEQ + " asc");
	}

	/**
	 * All notice rows are inserted with seq 0, so they are ordered by _ID instead. That gives
	 * insertion order: the first notice stored comes first.
	 */
	public Cursor lookupNotice() {
		return mDb.query(TABLE_INFOS, ALL_COLUMNS,
				COL_TYPE + " == ?", new String[] {
						Integer.toString(CrossWidget.TYPE_NOTICE)
				}, null, null, BaseColumns._ID + " asc");
	}

	/**
	 * Narrows the query to a single seq within the type. Several rows can still match, because
	 * repeated inserts with the same seq are not merged.
	 */
	public Cursor lookupTodayFree(int seq) {
		return mDb.query(TABLE_INFOS, ALL_COLUMNS,
				COL_SEQ + " == ? AND " + COL_TYPE + " == ?", new String[] {
						Integer.toString(seq), 
						Integer.toString(CrossWidget.TYPE_TODAY_FREE)
				}, null, null, COL_SEQ + " asc");
	}
	
	public Cursor lookupHotTen(int seq) {
		return mDb.query(TABLE_INFOS, ALL_COLUMNS,
				COL_SEQ + " == ? AND " + COL_TYPE + " == ?", new String[] {
						Integer.toString(seq),
						Integer.toString(CrossWidget.TYPE_HOT_TEN)
				}, null, null, COL_SEQ + " asc");
	}

	public Cursor lookupFriends(int seq) {
		return mDb.query(TABLE_INFOS, ALL_COLUMNS,
				COL_SEQ + " == ? AND " + COL_TYPE + " == ?", new String[] {
						Integer.toString(seq),
						Integer.toString(CrossWidget.TYPE_BEST_FRIENDS)
				}, null, null, COL_SEQ + " asc");
	}
	
	/**
	 * Removes every row whose type is not 105, so rows of type 105 are the only ones that survive.
	 */
	public void deleteAppInfos() {
		Log.i("deleteAppInfos");
		if (mDeleteAppInfosStatement == null) {
			mDeleteAppInfosStatement = mDb.compileStatement("DELETE FROM " + TABLE_INFOS + " WHERE "
					+ COL_TYPE + " != 105");
		}
		mDeleteAppInfosStatement.execute();
	}
	
	/**
	 * Removes only rows of type 102 and leaves all other types in place.
	 */
	public void deleteFriendsInfos() {
		Log.i("deleteFriendsInfos");
		if (mDeleteFriendsStatement == null) {
			mDeleteFriendsStatement = mDb.compileStatement("DELETE FROM " + TABLE_INFOS + " WHERE "
					+ COL_TYPE + " = 102");
		}
		mDeleteFriendsStatement.execute();
	}

	/**
	 * Removes rows of type 105 whose info1 matches state. insertPushInfo stores the type string in
	 * info1. Because info1 has TEXT affinity, a bound value such as 3 is compared as the text "3".
	 */
	public void deleteNotice(int state) {
		Log.i("deleteNotice type:" + state);
		if (mDeleteNoticeStatement == null) {
			mDeleteNoticeStatement = mDb.compileStatement("DELETE FROM " + TABLE_INFOS + " WHERE "
					+ COL_TYPE + " = 105 AND "
					+ COL_INFO1 + " = ?");
		}
		// The cached statement is rebound on every call, so each deletion uses only the state
		// passed in.
		mDeleteNoticeStatement.bindLong(1, state);
		mDeleteNoticeStatement.execute();
	}
}
