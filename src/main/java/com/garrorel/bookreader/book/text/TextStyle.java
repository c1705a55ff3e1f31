/*
 * Describes how a run of text is drawn: typeface flags, a size offset, a color and an optional
 * link. applyToPaint pushes the size, color and typeface into an Android Paint.
 */
package com.garrorel.bookreader.book.text;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.garrorel.bookreader.managers.TypefaceManager;

public class TextStyle
{
	public boolean bold = false;
	public boolean italic = false;
	public boolean mono = false;
	/**
	 * Offset added to the base size, e.g. base 16 with size 2 gives 18.
	 */
	public int size = 0;
	public int color = 0xff111111;
	public boolean sup = false;
	public boolean sub = false;
	public boolean underline = false;
	public boolean strike = false;
	public TextLink link = null;
	
	public TextStyle() {}
	
	public TextStyle(int i_size, int i_color)
	{
		size = i_size;
		color = i_color;
	}	
	
	public TextStyle(TextStyle from)
	{
		size = from.size;
		color = from.color;
		bold = from.bold;
		italic = from.italic;
		mono = from.mono;
		sup = from.sup;
		sub = from.sub;
		underline = from.underline;
		strike = from.strike;
		// The TextLink is shared by the copies.
		link = from.link;
	}
	
	@Override
	public TextStyle clone()
	{
		return new TextStyle(this);
	}
	
	public Typeface getTypeface()
	{
		return TypefaceManager.getInstance().getTypeface(bold, italic, mono);
	}
	
	public void applyToPaint(Paint paint, int baseTextSize)
	{
		paint.setTextSize(baseTextSize + size);
		// Linked text always gets a fixed blue, ignoring color.
		paint.setColor(link != null ? 0xff1111ff : color);
		paint.setTypeface(getTypeface());
	}
}
