/*
 * Collects the pages of one layout pass and tracks currentPage, the page sections are writing
 * into. addPage makes each new page current with this object's settings and sectionId; the
 * no-argument constructor leaves currentPage null until setup or addPage.
 */
package com.garrorel.bookreader.book.page;

import java.util.ArrayList;

public class Pages
{
	//содержит набор страниц
	public ArrayList<Page> pages;
	public Page currentPage;
	public PageSettings pageSettings;
	public String sectionId;
	
	public Pages()
	{
		pages = new ArrayList<Page>();
	}
	
	public Pages(PageSettings pageSettings, String sectionId)
	{
		pages = new ArrayList<Page>();
		this.pageSettings = pageSettings;
		this.sectionId = sectionId;
		addPage();
	}
	
	public void setup(PageSettings pageSettings)
	{
		this.pageSettings = pageSettings;
		recycle();
		addPage();
	}
	
	public void recycle()
	{
		pages.clear();
	}
	
	public Page addPage()
	{
		currentPage = new Page(pageSettings, sectionId);
		pages.add(currentPage);
		return currentPage;
	}
	
	public void deleteWhitePages()
	{
		ArrayList<Page> forDelete = new ArrayList<Page>();
		for (Page p: pages)
			if (p.lines.size() == 0)
				forDelete.add(p);
		pages.removeAll(forDelete);
	}
	
	public void checkLastPages()
	{
		// Pads an odd page count with one blank page, so 5 pages become 6.
		if (pages.size() % 2 == 1)
			addPage();
	}
}
