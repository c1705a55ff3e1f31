/*
 * Stores and reads id-to-text records in the single SQLite table that MySQLiteHelper defines. open
 * must run before createInfo, deleteInfo or getInfo, because they all use the database field it
 * sets. createInfo inserts with replace-on-conflict, so it adds a new row or overwrites an
 * existing one. getInfo maps one row to a BookInfo, or returns null when none matches.
 */
package com.garrorel.bookreader.catalog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BookInfoDataSource {

	// Database fields
	public SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	private String[] allColumns = { MySQLiteHelper.COLUMN_ID,
			MySQLiteHelper.COLUMN_INFO };

	public BookInfoDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() {
		open(0);
	}
	
	/**
	 * Closes the helper first, then retries up to three times after a failure, so there are four
	 * attempts in all (tryNo 0 to 3).
	 */
	public void open(int tryNo) {
		close();
		try {
			database = dbHelper.getWritableDatabase();			
		} catch (Exception e) {
			e.printStackTrace();
			// retry a limited number of times
			if (tryNo < 3) {
				open(tryNo+1);
			}
		}		
	}

	public void close() {
		dbHelper.close();
	}

	public void createInfo(int id, String value) {
		ContentValues values = new ContentValues();		
		values.put(MySQLiteHelper.COLUMN_ID, id);
		values.put(MySQLiteHelper.COLUMN_INFO, value);
		database.insertWithOnConflict(MySQLiteHelper.TABLE_INFO, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteInfo(BookInfo info) {
		long id = info.getId();
		System.out.println("Comment deleted with id: " + id);
		database.delete(MySQLiteHelper.TABLE_INFO, MySQLiteHelper.COLUMN_ID
				+ " = " + id, null);
	}

	public BookInfo getInfo(int id) {
		BookInfo res = null;
		Cursor cursor = database.query(MySQLiteHelper.TABLE_INFO,
				allColumns, MySQLiteHelper.COLUMN_ID + " = " + id, null, null, null, null);

		// An empty result leaves the cursor after the last row, so res stays null.
		cursor.moveToFirst();		
		if (!cursor.isAfterLast()) {
			res = cursorToInfo(cursor);
		}
		cursor.close();
		return res;
	}

	private BookInfo cursorToInfo(Cursor cursor) {
		BookInfo info = new BookInfo();
		// Indexes 0 and 1 follow the order of allColumns, id then info.
		info.setId((int)cursor.getLong(0));
		info.setInfo(cursor.getString(1));
		return info;
	}
}
