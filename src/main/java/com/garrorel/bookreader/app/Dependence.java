/*
 * Holds shared constants and storage paths. The paths are built at class load from the external
 * storage directory and the package name, so MyApp must already be constructed. The static block
 * then passes a path inside the books, covers and fonts folders to FileUtils.checkDir.
 */
package com.garrorel.bookreader.app;

import android.os.Environment;

import com.garrorel.bookreader.utils.FileUtils;

public final class Dependence {

	public static final boolean TEST_MODE = false;
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	public static final long CATALOG_UPDATE_INTERVAL = 24 * 60 * 60 * 1000;
	public static final String PREFERENCES_ID = "BookReaderPrefs";

	public static final String CATALOG_FILE = "xml.xml";

	public static final String FILES_BASE_DIR = Environment.getExternalStorageDirectory()
			+ "/Android/data/" + MyApp.getContext().getPackageName() + "/";
	public static final String DATA_BASE_DIR = FILES_BASE_DIR;
	public static final String BOOKS_BASE_DIR = FILES_BASE_DIR + "books/";
	public static final String COVERS_BASE_DIR = FILES_BASE_DIR + "covers/";
	public static final String FONTS_BASE_DIR = FILES_BASE_DIR + "fonts/";

	static 
	{
		FileUtils.checkDir(BOOKS_BASE_DIR + "book");
		FileUtils.checkDir(COVERS_BASE_DIR + "cover");
		FileUtils.checkDir(FONTS_BASE_DIR + "font");
	}
}
