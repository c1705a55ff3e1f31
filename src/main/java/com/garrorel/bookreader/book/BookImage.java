package com.garrorel.bookreader.book;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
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
	 * failed read leaves it null, so the next call reads again.
	 */
	public Bitmap getBitmap()
	{
		if (bitmap == null)
		{
			try {
				bitmap = BitmapFactory.decodeStream(zipFile.getInputStream(zipFile.getEntry(filename)));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
