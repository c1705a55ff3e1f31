/*
 * One row of a Page: the draw commands placed on it, the line slot it starts at, and optionally
 * the paragraph id it came from.
 */
package com.garrorel.bookreader.book.page;

import com.garrorel.bookreader.book.draw.DrawCommand;

import java.util.ArrayList;

public class PageLine
{
	//описание строки на странице
	public ArrayList<DrawCommand> commands;
	public int index;
	public String id;
	
	public PageLine(int index)
	{
		this.commands = new ArrayList<DrawCommand>();
		this.index = index;
	}
	
	public PageLine(int index, String id)
	{
		this.commands = new ArrayList<DrawCommand>();
		this.index = index;
		this.id = id;
	}
}
