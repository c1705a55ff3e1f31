/*
 * Holds the laid-out content of one screen page: PageLine rows of draw commands, the currentLine
 * cursor that sections advance while placing content, and the paragraph ids placed on it. Layout
 * code appends lines and ids, draw replays every command in list order, and getLink hit-tests the
 * text commands.
 */
package com.garrorel.bookreader.book.page;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.garrorel.bookreader.book.draw.CommandTextOut;
import com.garrorel.bookreader.book.draw.DrawCommand;
import com.garrorel.bookreader.book.text.TextLink;

import java.util.ArrayList;

public class Page
{
	//описание страницы
	public ArrayList<PageLine> lines;
	public int currentLine = 0;
	public String sectionId;
	
	public ArrayList<String> ids; //все id абзацев, попавших на страницу
	
	public PageSettings pageSettings;
	
	public Page(PageSettings pageSettings, String sectionId)
	{
		lines = new ArrayList<PageLine>();
		ids = new ArrayList<String>();
		this.sectionId = sectionId;
		this.pageSettings = pageSettings;
	}
	
	//отрисовка страницы на канвасе
	public synchronized void draw(Canvas canvas, Paint paint)
	{
		for(PageLine l: lines)
			for(DrawCommand dc: l.commands)
    			dc.draw(canvas, paint);
	}
	
	//проверка, что на линии нет никаких команд рисования
	public boolean lineIsClear(int lineNumber)
	{
		// A line number with no PageLine counts as clear, so line -1 at the top of a page is
		// reported clear.
		for(PageLine l: lines)
			if(l.index == lineNumber && l.commands.size() > 0)
				return false;
		return true;
	}
	
	public TextLink getLink(float x, float y)
	{
		for(PageLine l: lines)
			for(DrawCommand c: l.commands)
				if( c.contains(x, y) && c instanceof CommandTextOut )
					return ((CommandTextOut)c).element.style.link;
		return null;
	}
	
	public void addParagraphId(String id)
	{
		ids.add(id);
	}
	
	public String getFirstId()
	{
		if(ids.size() > 0)
			return ids.get(0);
		return null;
	}
	
	/**
	 * With ids a, a, b this returns b; with only one distinct id it returns that id, and with no
	 * ids null.
	 */
	public String getSecondId()
	{
		String firstId = getFirstId();
		for(String id: ids)
			if(!id.equalsIgnoreCase(firstId))
				return id;
		return getFirstId();
	}
	
	public String getLastId()
	{
		if(ids.size() > 0)
			return ids.get(ids.size()-1);
		return null;
	}
	
	public boolean containsId(String id)
	{
		for(String s: ids)
			if(s.equalsIgnoreCase(id))
				return true;
		return false;
	}
}
