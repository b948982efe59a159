/*
 * Keeps one helper for the whole process over nth_setting.db and passes each query, insert, update
 * and delete straight to the database that SQLiteOpenHelper opens on first use. Callers must close
 * the Cursor that query returns. Insert returns the new row id; update and delete return how many
 * rows they touched.
 */
package net.zalrodex.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The settings database behind NTHConfig: table tbl_setting(key, val), several rows per key
 * allowed, values as NTHTripleDes encrypts them.
 */
public class NTHSQLiteHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "nth_setting.db";
	private static final int DB_VERSION = 1;
	/**
	 * Created by the first getInstance call and kept for the life of the process, so every
	 * NTHConfig shares one open database.
	 */
	private static NTHSQLiteHelper instance;

	private NTHSQLiteHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static synchronized NTHSQLiteHelper getInstance(Context context) {
		if (instance == null) {
			// The static instance holds the application context, so an Activity passed in here is
			// not kept alive by it.
			instance = new NTHSQLiteHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// There is no primary key or unique constraint, so one key may have several rows, as
		// addNotExists relies on.
		db.execSQL("CREATE TABLE tbl_setting (key TEXT, val TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * SQLiteOpenHelper caches the database it opens, so calling getReadableDatabase on every query
	 * reuses one connection rather than opening a new one.
	 */
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return getWritableDatabase().insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return getWritableDatabase().update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return getWritableDatabase().delete(table, whereClause, whereArgs);
	}
}
