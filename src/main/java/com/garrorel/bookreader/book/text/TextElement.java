package com.garrorel.bookreader.book.text;

public class TextElement
{
	public String text;
	public TextStyle style;
	public boolean needSpaceBefore;		// вставлять недостающий пробел перед элементом:
										// { "Hello ", "world" } - все нормально
										// { "Hello", " world" } - hello world
	
	public TextElement(String txt, TextStyle style, boolean needSpaceBefore)
	{
		this.text = txt;
		this.style = style;
		this.needSpaceBefore = needSpaceBefore;
	}

	/**
	 * Defaults needSpaceBefore to true, so a missing space is inserted before this element.
	 */
	public TextElement(String txt, TextStyle style)
	{
		this.text = txt;
		this.style = style;
		this.needSpaceBefore = true;
	}
}
