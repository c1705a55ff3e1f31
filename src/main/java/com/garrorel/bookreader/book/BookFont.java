/*
 * Pairs an id with a typeface; AbstractBook keeps these in fonts.
 */
package com.garrorel.bookreader.book;

import android.graphics.Typeface;

public class BookFont {
	
	public String id;
	public Typeface typeface;
}
