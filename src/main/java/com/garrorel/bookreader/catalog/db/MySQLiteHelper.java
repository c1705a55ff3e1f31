/*
 * Defines the info database: one table keyed by integer _id with a required text column, created
 * on first open.
 */
package com.garrorel.bookreader.catalog.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_INFO = "info";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_INFO = "info";

	private static final String DATABASE_NAME = "info.db";
	/**
	 * Raising this value triggers onUpgrade on the next open.
	 */
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_INFO + "(" + COLUMN_ID
			+ " integer primary key, " + COLUMN_INFO
			+ " text not null);";

	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_INFO);
		onCreate(db);
	}

}
