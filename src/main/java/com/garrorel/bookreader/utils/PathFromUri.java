/*
 * Turns a file URI into its path directly, and any other URI into the MediaStore DATA column of
 * the first row the resolver returns; it throws when there is no row.
 */
package com.garrorel.bookreader.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class PathFromUri {
	public static String retrieve(ContentResolver cr, Uri uri) {
		String path;
		if (uri.getScheme().equals("file")) {
			path = uri.getPath();
		}
		else {
			Cursor cursor = cr.query(uri, new String[]{ MediaStore.Images.ImageColumns.DATA }, null, null, null);
			if (!cursor.moveToFirst()) {
				cursor.close();
				throw new RuntimeException("Can't retrieve path from uri: " + uri.toString());
			}

			path = cursor.getString(0);
			cursor.close();
		}

		return path;
	}
}
