/*
 * Derives page geometry from screen and text size: the line pitch, a text-area rectangle holding a
 * whole number of lines, the line count and the first-line indent. The constructor order matters,
 * since calcBorders and calcLineCount divide by leading and calcLineCount reads borders.
 */
package com.garrorel.bookreader.book.page;

import android.graphics.Paint;
import android.graphics.Rect;

import com.garrorel.bookreader.managers.TypefaceManager;

public class PageSettings
{
	public int pageWidth;
	public int pageHeight;
	public int textSize;
	public int textColor;
	public int leading;
	public int lineCount;
	public int lineHeight;
	public int indent;
	public boolean useHyphenator = true;
	public boolean fillWidthText = true;
	public Rect borders;
	
	public PageSettings(int width, int height, int textSize, int textColor)
	{
		this.pageWidth = width;
		this.pageHeight = height;
		this.textSize = textSize;
		this.textColor = textColor;
		// Line pitch is textSize × 1.5, truncated, so 20 gives 30. lineHeight below takes the same
		// value.
		this.leading = (int) (textSize*1.5f);
		
		calcBorders();
		
		lineCount = calcLineCount();
		lineHeight = leading;
		indent = calcIndent();
	}
	  
	private int calcLineCount()
	{
		return Math.round(borders.height() / leading);
	}
	
	private int calcIndent()
	{
		//ширина отступа красной строки
		Paint p = new Paint();
		p.setTextSize(textSize);
		p.setTypeface(TypefaceManager.getInstance().getTypeface());
		p.setAntiAlias(true);
		Rect bounds = new Rect();
		// Only the first three characters are measured, so the indent is the ink width of three
		// underscores.
		p.getTextBounds("_______", 0, 3, bounds);
		return bounds.width();
	}
	
	private void calcBorders()
	{
		int horzBorder = (int)(pageWidth/13f);
		// Example: 1040×1600 at leading 30 gives horzBorder 80, lines (1600-176)/30 = 47 and
		// vertBorder (1600-1410)/2 = 95, so borders are 80,95,960,1505.
		int lines = (int)((pageHeight - horzBorder * 2.2f)/leading);
		int vertBorder = (pageHeight - leading*lines)/2;
		borders = new Rect(horzBorder, vertBorder, pageWidth - horzBorder, pageHeight - vertBorder);
	}
}
