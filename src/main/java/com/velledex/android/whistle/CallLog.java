/*
 * Keeps calls in one SQLite table, a row per call with name, number, start, duration and type. It
 * answers what the recents list and the auto-answer check ask. Each method opens the database
 * through the helper, which creates the table on first use.
 */
package com.velledex.android.whistle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own call log, its columns in RecentsCursorAdapter's order.
 */
final class CallLog extends SQLiteOpenHelper {
	CallLog(Context context) {
		// Version 1. onUpgrade does nothing, so raising this number would keep the existing table
		// as it is.
		super(context, "calllog.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, name TEXT, number TEXT, start INTEGER, duration INTEGER, type INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	void record(String name, String number, long start, int type, long duration) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("number", number);
		values.put("start", start);
		values.put("duration", duration);
		values.put("type", type);
		getWritableDatabase().insert("calls", null, values);
	}

	// newest first
	Cursor query() {
		return getReadableDatabase().query("calls", null, null, null, null, null, "start DESC");
	}

	void clear() {
		getWritableDatabase().delete("calls", null, null);
	}

	boolean hasCallFrom(String number, long since) {
		// Counts rows whose number matches exactly as stored and whose start is at or after since.
		// Any count above 0 gives true.
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), "calls", "number = ? AND start >= ?", new String[] { number, String.valueOf(since) }) > 0;
	}
}
