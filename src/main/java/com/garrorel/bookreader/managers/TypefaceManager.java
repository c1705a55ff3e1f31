/*
 * Holds one application-wide set of five typefaces, one per style, built from raw font resources.
 * The constructor loads the serif set, and loadSerif or loadSans can later swap all five; both use
 * the same monospace font. getTypeface picks from whichever set was loaded last, and readFont
 * copies each resource to a file first because the Typeface is built from a path.
 */
package com.garrorel.bookreader.managers;

import android.graphics.Typeface;

import com.garrorel.bookreader.R;
import com.garrorel.bookreader.app.Dependence;
import com.garrorel.bookreader.app.MyApp;
import com.garrorel.bookreader.utils.FileUtils;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TypefaceManager {
	private static TypefaceManager instance;
	public static synchronized TypefaceManager getInstance() {
		if(instance == null)
			instance = new TypefaceManager();
		return instance;
	}
	/**
	 * Each of these is null if readFont failed for its resource, and getTypeface then returns null
	 * for that style.
	 */
	Typeface regular;
	Typeface italic;
	Typeface bold;
	Typeface boldItalic;
	Typeface mono;

	private TypefaceManager() {
		loadSerif();
	}

	public void loadSerif() {
		regular = readFont(R.raw.droid_serif_regular);
		italic = readFont(R.raw.droid_serif_italic);
		bold = readFont(R.raw.droid_serif_bold); 
		boldItalic = readFont(R.raw.droid_serif_bold_italic);
		mono = readFont(R.raw.droid_sans_mono);
	}
	
	public void loadSans() {
		regular = readFont(R.raw.roboto_regular);
		italic = readFont(R.raw.roboto_italic);
		bold = readFont(R.raw.roboto_bold); 
		boldItalic = readFont(R.raw.roboto_bold_italic);
		mono = readFont(R.raw.droid_sans_mono);
	}
	
	public Typeface getTypeface(boolean bold, boolean italic, boolean mono) {
		Typeface typeface = null;
		// Mono wins over the other flags, then bold with italic. For example, (true, true, true)
		// gives mono and (true, true, false) gives boldItalic.
		if(mono)
			typeface = this.mono;
		else if(bold && italic)
			typeface = this.boldItalic;
		else if(bold)
			typeface = this.bold;
		else if(italic)
			typeface = this.italic;
		else
			typeface = regular; 
		return typeface;
	}
	
	public Typeface getTypeface() {
		return regular;
	}

	/**
	 * Typeface.createFromFile needs a path, so the raw resource is first copied to FONTS_BASE_DIR
	 * plus its entry name. Later calls reuse that file. Returns null on IOException, and drops the
	 * file that the failed copy left.
	 */
	public static Typeface readFont(int id) {
		String fontDir = Dependence.FONTS_BASE_DIR;
		String fontEntryName = MyApp.getContext().getResources().getResourceEntryName(id);
		String path = fontDir + fontEntryName;
		FileUtils.checkDir(path);
		try {
			if (!FileUtils.checkFile(path)) {
				InputStream fontStream = MyApp.getContext().getResources().openRawResource(id);
				byte[] fontData;
				int length = 0;
				fontData = new byte[1024];
				BufferedOutputStream destination = new BufferedOutputStream(new FileOutputStream(path));
				try {
					// read returns -1 at the end of the stream and, with a non-empty buffer, never
					// 0, so the loop ends only there.
					while ((length = fontStream.read(fontData)) > 0) {
						destination.write(fontData, 0, length);
					}
				} finally {
					destination.close();
					fontStream.close();
				}
			}
			return Typeface.createFromFile(path);
		} catch (IOException e) {
			e.printStackTrace();
			// A copy that failed part way is not left for later calls to reuse.
			FileUtils.deleteFile(path);
		}
		return null;
	}
}
