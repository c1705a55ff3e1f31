/*
 * Pairs a background color with a text color, both stored as ints.
 */
package com.garrorel.bookreader.book;

public class ColorTheme {
		
	public int background;
	public int text;
	
	public ColorTheme(int background, int text) 
	{
		super();
		this.background = background;
		this.text = text;
	}	
}
