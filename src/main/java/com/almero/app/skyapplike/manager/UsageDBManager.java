package com.almero.app.skyapplike.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.almero.app.skyapplike.util.Log;

/**
 * Keeps one row per tracked app. The type column marks each row as C, U or D until the next sync
 * clears it.
 */
public class UsageDBManager {
	private static final String tag = "UsageDBManager";
	
	private static final String DATABASE_NAME = "usagestate.db";
	private static final int DATABASE_VERSION = 1;
	
	private static final String TABLE_USAGESTATE = "usagestate";
	
	private static final String COL_ID = "_id";
	private static final String COL_PKG_NAME = "packagename";
	private static final String COL_VERSION_CODE = "version_code";
	private static final String COL_TITLE = "title";
	private static final String COL_INSTALL_DT = "install_dt";
	private static final String COL_RUN_CNT = "run_cnt";
	private static final String COL_FILE_ICON = "file_icon";
	private static final String COL_TYPE = "type";
	
	/**
	 * The INDEX_* constants below are positions in this array, and cursors from lookupAll and
	 * lookup are read by them. Reorder both together, or reads land on the wrong columns.
	 */
	private static final String[] ALL_COLUMNS = new String[] { 
									COL_ID, 
									COL_PKG_NAME, 
									COL_VERSION_CODE, 
									COL_TITLE, 
									COL_INSTALL_DT, 
									COL_RUN_CNT, 
									COL_FILE_ICON, 
									COL_TYPE };

	public static final int INDEX_ID = 0;
	public static final int INDEX_PKG_NAME = 1;
	public static final int INDEX_VERSION_CODE = 2;
	public static final int INDEX_TITLE = 3;
	public static final int INDEX_INSTALL_DT = 4;
	public static final int INDEX_RUN_CNT = 5;
	public static final int INDEX_FILE_ICON = 6;
	public static final int INDEX_TYPE = 7;
	
	/**
	 * Each statement is compiled on first use and then reused. Every call rebinds all of its
	 * parameters before execute.
	 */
	private SQLiteStatement mDeleteStatement;
	private SQLiteStatement mDeleteAllStatement;
	private SQLiteStatement mInsertStatement;
	private SQLiteStatement mUpdateStatement;
	private SQLiteStatement mUpdateTypeStatement;
	private SQLiteStatement mClearTypeStatement;
	
	private final SQLiteDatabase mDb;
	
    private static UsageDBManager mSingleton = null;
    
    /**
     * Synchronized so that only one instance, and so one open database, exists per process.
     */
    public static synchronized UsageDBManager get(Context ctx) {
        if (mSingleton == null) {
            mSingleton = new UsageDBManager(ctx);
        }
        return mSingleton;
    }
    
	static class DatabaseHelper extends SQLiteOpenHelper{
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createUsageTable(db);
		}

		private void createUsageTable(SQLiteDatabase db) {
			String sql = "CREATE TABLE " + TABLE_USAGESTATE + "("
				+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COL_PKG_NAME + " INTEGER NOT NULL, "
				+ COL_VERSION_CODE + " INTEGER NOT NULL, "
				+ COL_TITLE + " INTEGER NOT NULL, "
				+ COL_INSTALL_DT + " TEXT NOT NULL, " 
				+ COL_RUN_CNT + " TEXT NOT NULL, " 
				+ COL_FILE_ICON + " TEXT NOT NULL, " 
				+ COL_TYPE + " TEXT NOT NULL)";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only an upgrade from version 1 keeps data. Any other old version drops the table and
			// recreates it empty.
			if (oldVersion != 1){
				Log.w("Destroying all old data.");
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_USAGESTATE);
				onCreate(db);
			}
		}
	}

	/**
	 * The writable database is opened once here and held for the life of the singleton.
	 */
	private UsageDBManager(Context ctx) {
		DatabaseHelper helper = new DatabaseHelper(ctx);
		mDb = helper.getWritableDatabase();
	}
	
	/* 신규 App 등록시에 사용 */
	public void insertUsage(String packagename, int version_code, String title, String install_dt, int run_cnt, String file_icon,String type) {
		// Shared with the other insertUsage overload, so whichever runs first compiles it.
		if (mInsertStatement == null) {
			// No _id is supplied, so SQLite assigns the next AUTOINCREMENT value.
			mInsertStatement = mDb.compileStatement("INSERT OR REPLACE INTO " + TABLE_USAGESTATE + 
					" (" + COL_PKG_NAME + ", " + COL_VERSION_CODE + ", " + COL_TITLE + 
					", " + COL_INSTALL_DT + ", " + COL_RUN_CNT + ", " + COL_FILE_ICON + 
					", " + COL_TYPE + ") VALUES (?, ?, ?, ?, ?, ?, ?)");
		}
		mInsertStatement.bindString(1, packagename);
		mInsertStatement.bindLong(2, version_code);
		mInsertStatement.bindString(3, title);
		mInsertStatement.bindString(4, install_dt);
		mInsertStatement.bindLong(5, run_cnt);
		mInsertStatement.bindString(6, file_icon);
		mInsertStatement.bindString(7, type);
		
		mInsertStatement.execute();
	}
	public void insertUsage(UsageManager.UsageState usage, String type) {
		if (mInsertStatement == null) {
			mInsertStatement = mDb.compileStatement("INSERT OR REPLACE INTO " + TABLE_USAGESTATE + 
					" (" + COL_PKG_NAME + ", " + COL_VERSION_CODE + ", " + COL_TITLE + 
					", " + COL_INSTALL_DT + ", " + COL_RUN_CNT + ", " + COL_FILE_ICON + 
					", " + COL_TYPE + ") VALUES (?, ?, ?, ?, ?, ?, ?)");
		}
		mInsertStatement.bindString(1, usage.packagename);
		mInsertStatement.bindLong(2, usage.version_code);
		mInsertStatement.bindString(3, usage.title);
		mInsertStatement.bindString(4, usage.install_dt);
		mInsertStatement.bindLong(5, usage.run_cnt);
		mInsertStatement.bindString(6, usage.file_icon);
		mInsertStatement.bindString(7, type);
		
		mInsertStatement.execute();
	}
	/* 기존 App 업데이트시, 삭제시 */
	// 기존 정보 업데이트 - D : 삭제, U : 업데이트
	public void updateUsage(long _id, UsageManager.UsageState usage, String type) {
		// Only TYPE_U and TYPE_D do anything; any other type, TYPE_C included, is ignored. For
		// TYPE_D, usage is never read and may be null.
		if (UsageManager.TYPE_U.equals(type)) {
			if (mUpdateStatement == null) {
				mUpdateStatement = mDb.compileStatement("UPDATE " + TABLE_USAGESTATE 
						+ " SET " + COL_PKG_NAME + " = ?, " + COL_VERSION_CODE + " = ?, " + COL_TITLE + " = ?, "
						+ COL_INSTALL_DT + " = ?, " + COL_RUN_CNT + " = ?, " + COL_FILE_ICON + " = ?, "
						+ COL_TYPE + " = ? WHERE " + COL_ID + " = ?"); 
			}
			mUpdateStatement.bindString(1, usage.packagename);
			mUpdateStatement.bindLong(2, usage.version_code);
			mUpdateStatement.bindString(3, usage.title);
			mUpdateStatement.bindString(4, usage.install_dt);
			mUpdateStatement.bindLong(5, usage.run_cnt);
			mUpdateStatement.bindString(6, usage.file_icon);
			mUpdateStatement.bindString(7, type);
			// _id binds last because it fills the WHERE placeholder.
			mUpdateStatement.bindLong(8, _id);
			mUpdateStatement.execute();
		}else if (UsageManager.TYPE_D.equals(type))  {
			if (mUpdateTypeStatement == null) {
				mUpdateTypeStatement = mDb.compileStatement("UPDATE " + TABLE_USAGESTATE 
						+ " SET " + COL_TYPE + " = ? WHERE " + COL_ID + " = ?"); 
			}
			// Only the type changes, so the other columns keep their stored values for the D
			// upload.
			mUpdateTypeStatement.bindString(1, type);
			mUpdateTypeStatement.bindLong(2, _id);
			mUpdateTypeStatement.execute();
		}
	}
	
	// type 초기화 수행
	public void clearType(){
		if (mClearTypeStatement == null) {
			// No WHERE clause, so every row's type becomes the empty string.
			mClearTypeStatement = mDb.compileStatement("UPDATE " + TABLE_USAGESTATE 
					+ " SET " + COL_TYPE + " = ''"); 
		}
		mClearTypeStatement.execute();		
	}
	
	public Cursor lookupAll(){
		return mDb.query(TABLE_USAGESTATE, ALL_COLUMNS, null, null, null, null, null);
	}
	public Cursor lookup(String type){
		// Exact match on type; after clearType, no row matches C, U or D.
		return mDb.query(TABLE_USAGESTATE, ALL_COLUMNS, COL_TYPE + " == ?", new String[]{type}, null, null, null);
	}
	
	public void deleteAllUsage() {
		if (mDeleteAllStatement == null) {
			mDeleteAllStatement = mDb.compileStatement("DELETE FROM " + TABLE_USAGESTATE);
		}
		mDeleteAllStatement.execute();		
	}
	/**
	 * Called with TYPE_D to drop rows of uninstalled apps once they have been reported.
	 */
	public void deleteUsage(String type) {
		if (mDeleteStatement == null) { 
			mDeleteStatement = mDb.compileStatement("DELETE FROM " + TABLE_USAGESTATE 
					+ " WHERE " + COL_TYPE + " == ?");
		}
		mDeleteStatement.bindString(1, type);
		mDeleteStatement.execute();
	}
}
