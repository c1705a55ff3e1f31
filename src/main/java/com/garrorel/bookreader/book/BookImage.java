package com.garrorel.bookreader.book;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.zip.ZipFile;

public class BookImage {
	
	public String id;
	public String href;
	public String filename;
	public ZipFile zipFile;
	private Bitmap bitmap;
	
	public BookImage(String id, String href)
	{
		this.id = id;
		this.href = href;
	}
	
	/**
	 * zipFile and filename must be set before the first call. The decoded bitmap is cached. A
	 * failed read, or a file missing from the zip, leaves it null, so the next call reads again.
	 */
	public Bitmap getBitmap()
	{
		if (bitmap == null)
		{
			try {
				InputStream is = zipFile.getInputStream(zipFile.getEntry(filename));
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
