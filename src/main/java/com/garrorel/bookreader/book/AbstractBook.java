/*
 * Lays out a book section by section into pages and draws them on a canvas, keeping one list of
 * pages drawn from neighbouring sections. Subclasses supply section ids, their order and parsed
 * sections. loadFirst fills the list from a single section. draw loads the previous or next
 * section when it is given an index outside the list, and shifts currentPageIndex so that it keeps
 * marking the same page after pages are inserted in front. While a section loads, builded is
 * false, and draw, havePrevPage and haveNextPage do nothing then. setPageSettings must run before
 * loading or drawing.
 */
package com.garrorel.bookreader.book;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bugsense.trace.BugSenseHandler;
import com.garrorel.bookreader.book.content.NavPoint;
import com.garrorel.bookreader.book.data.DocumentInfo;
import com.garrorel.bookreader.book.data.TitleInfo;
import com.garrorel.bookreader.book.page.Page;
import com.garrorel.bookreader.book.page.PageSettings;
import com.garrorel.bookreader.book.page.Pages;
import com.garrorel.bookreader.book.sections.RootSection;
import com.garrorel.bookreader.book.text.TextLink;
import com.garrorel.bookreader.book.text.TextStyle;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractBook 
{
	// для отладки
	static String tag = "AbstractBook";
	static boolean inDebug = true;
	static boolean debugPrint = false;
	public static void log(String s)
	{
		if (inDebug) {}
	}
	
	/**
	 * Table of contents read by getSectionInfo; it must be set before pages are drawn, or the
	 * section header cannot be found.
	 */
	public NavPoint navigation;
	public String filename;

	// информация об издании 
	public TitleInfo titleInfo = new TitleInfo(); 
	public DocumentInfo documentInfo = new DocumentInfo();
	
	// список картинок и встроенных шрифтов
	public ArrayList<BookImage> images = new ArrayList<BookImage>();
	public ArrayList<BookFont> fonts = new ArrayList<BookFont>();
	private TextStyle sectionInfoStyle;
	
	/**
	 * Parses one section into a tree that the private loadSection lays out into pages with the
	 * shared paint.
	 */
	protected abstract RootSection loadSection(String sectionId);
	protected abstract RootSection loadNavPoint(NavPoint navPoint);
	
	public abstract Bitmap getCover();

	/**
	 * A null result means no section follows or precedes; haveNextPage, havePrevPage and
	 * loadSection treat null as the end of the book.
	 */
	public abstract String getNextSectionId(String pageId);
	public abstract String getPrevSectionId(String pageId);
	public abstract String getFirstSectionId();
	
	public abstract ArrayList<String> getSectionList();
	
	// список страниц
	public ArrayList<Page> pages = new ArrayList<Page>();
	/**
	 * Cleared at the start of each section load and set again in its finally block, so readers
	 * never see a half-built list as ready.
	 */
	private AtomicBoolean builded = new AtomicBoolean(false);
	
	
	public PageSettings pageSettings;
	public int pageWidth;
	public int pageHeight;
	
	public int currentPageIndex = 0;
	public int lastDrawedPage = 0;
	public String currentSectionId;
	public boolean twoPages = false;
	public int nextPageNo = 0;
	public int pageShift = 0;
	
	private Paint paint;
	protected BookEventListener eventListener;
	
	public AbstractBook(String filename, BookEventListener eventListener) throws Exception
	{
		this.filename = filename;
		this.eventListener = eventListener;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setFilterBitmap(true);
	}

	// установка размера страницы
	public void setPageSettings(int pageWidth, int pageHeight, boolean twoPages, int fontSize, int textColor) 
	{
		this.pageHeight = pageHeight;
		this.pageWidth = pageWidth;
		this.twoPages = twoPages;
		
		// Header style for the section title above the text, drawn in italics in the page text
		// color.
		sectionInfoStyle = new TextStyle(-2, textColor);
		sectionInfoStyle.italic = true;
		
		pageSettings = new PageSettings(pageWidth, pageHeight, fontSize, textColor);
	}

	public int getCurrentPageIndex(){ return currentPageIndex; }
	public void setCurrentPageIndex(int index) 
	{ 
		log("setCurrentPageIndex " + index);
		this.currentPageIndex = index; 
	}
	
	/**
	 * Appends the new section's pages when insertAfter is true, and otherwise puts them in front.
	 * finishLoading is reported whether or not layout fails, and a failure still reaches the
	 * caller.
	 */
	private void loadSection(final String sectionId, boolean insertAfter)
	{
		// разобрать секцию и вернуть набор страниц
		log("loadSection " + sectionId);
		eventListener.startLoading();
		builded.set(false);
		// A section whose layout throws leaves the pages already loaded in use.
		try {
			RootSection section = loadSection(sectionId);
			Pages drawedPages = new Pages(pageSettings, sectionId);
			section.draw(drawedPages, paint);
			drawedPages.deleteWhitePages();
			// checkLastPages runs only in two-page mode and only when another section follows this
			// one.
			if (twoPages && this.getNextSectionId(sectionId) != null) drawedPages.checkLastPages();
			
			// добавление в массив 
			if (insertAfter) {
				log("add " + drawedPages.pages.size() + " pages after");
				this.pages.addAll(drawedPages.pages);
			} else {
				log("add " + drawedPages.pages.size() + " pages before");
				this.pages.addAll(0, drawedPages.pages);
				// Moving the index by the inserted count keeps it on the same page: index 0 with
				// 12 pages inserted becomes 12.
				this.currentPageIndex += drawedPages.pages.size();
				eventListener.changePageIndex(this.currentPageIndex);
			} 
		} finally {
			builded.set(true);
			eventListener.finishLoading(sectionId);
		}
	}
	
	// получить первую страницу
	public void loadFirst(String sectionId, String pageId, BookBuildListener l) 
	{
		log("loadFirst " + sectionId + ":" + pageId);
		// Starts from an empty list, so no earlier section stays loaded.
		pages.clear();
		this.currentPageIndex = 0;
		loadSection(sectionId == null ? this.getFirstSectionId() : sectionId, true);
		// Falls back to page 0 when pageId is null or found on no page.
		this.currentPageIndex = findPageById(pageId);
		// In two-page mode an odd index moves forward by one when another page exists, so index 3
		// becomes 4.
		if (twoPages && currentPageIndex % 2 != 0 && haveNextPage(currentPageIndex)) currentPageIndex++;  
		eventListener.changePageIndex(currentPageIndex);
		if (l != null) l.onBuildComplete(this.pages.size());
	}
	
	private int findPageById(String pageId) {
		if (pageId != null)
			for (int i=0;i<pages.size();i++)
				if (pages.get(i).containsId(pageId)) return i;
		return 0;		
	}

	// загрузить предыдущий
	private void loadPrevSection() 
	{
		// Uses the section of the first listed page, so the list always grows at its front here.
		String secId = this.pages.get(0).sectionId;
		loadSection(this.getPrevSectionId(secId), false);		
	}
	
	// загрузить следующий
	private void loadNextSection() 
	{
		String secId = this.pages.get(this.pages.size() - 1).sectionId;
		loadSection(this.getNextSectionId(secId), true);
	}

	// удалить лишний
	private void removeUnusedSections() {
		log("removeUnusedSections");
		ArrayList<String> usesSection = new ArrayList<String>();
		for (int i=-2;i<=2;i++)
		{
			if (currentPageIndex + i < 0) continue;
			if (currentPageIndex + i > this.pages.size() - 1) continue;
			
			String sectionId = pages.get(currentPageIndex + i).sectionId;
			if (!usesSection.contains(sectionId))
			{
				usesSection.add(sectionId);
				log("add to uses page " + (currentPageIndex + i) + " with section " + sectionId);
			}
		}

		ArrayList<Page> forDelete = new ArrayList<Page>();
		int deleteIndex = 0;
		for (int i=0;i<this.pages.size(); i++)
		{
			if (!usesSection.contains(this.pages.get(i).sectionId)) {
				forDelete.add(this.pages.get(i));
				deleteIndex = i;
			}
		}
		if (forDelete.size() > 0) 
		{
			pages.removeAll(forDelete);
			// deleteIndex ends as the index of the last deleted page. When it lies before the
			// current page, the index moves back by the whole deleted count. For example, with
			// current index 20 and pages 0..9 dropped, the index becomes 10.
			if (deleteIndex < currentPageIndex) currentPageIndex-= forDelete.size();
			eventListener.changePageIndex(currentPageIndex);
			log("deleted " + forDelete.size() + " pages");
			forDelete.clear();
		}
	}
	
	// отрисовка страницы
	public void draw(Canvas canvas, int page)
	{
		log("draw page " + page);

		// No drawing while a section is loading, because the page list is being rebuilt.
		if (!builded.get())
		{
			log("book not builded"); 
			return;
		}
		
		// Reset before each page, because header and debug drawing change the color and style of
		// this shared paint.
		paint.setColor(0xFF1E2421);
		paint.setStyle(Paint.Style.FILL);
		
		try 
		{		
			// Index -1 at current 0 gives newIndex 1; after 10 pages are inserted the current
			// index is 10, so page 10 - 1 = 9 is drawn, the last page of the previous section.
			if (page < 0)
			{
				int newIndex = currentPageIndex - page;
				loadPrevSection();
				page = currentPageIndex - newIndex;
			}
			else
				if (page > this.pages.size() - 1)
				{				
					int newIndex = page - currentPageIndex;
					loadNextSection();
					page = currentPageIndex + newIndex;
				}

			log("drawed page " + page);
			
			this.lastDrawedPage = page;
			pages.get(page).draw(canvas, paint);
		
			// информация о секции
			drawSectionInfo(canvas, page);
			
		} catch (Exception e){
			e.printStackTrace();
			BugSenseHandler.log("draw", e);
		}
		
		// borders
		if (debugPrint)
		{
			paint.setColor(0xAA00000F);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
			canvas.drawRect(pageSettings.borders, paint);	
			
			paint.setColor(0xAAF00000);
			canvas.drawLine(pageSettings.borders.left + pageSettings.indent, pageSettings.borders.top, pageSettings.borders.left + pageSettings.indent, pageSettings.borders.bottom, paint);
			
			paint.setColor(0xAA00F000);
			for (int i=1; i<=pageSettings.lineCount; i++)
				canvas.drawLine(pageSettings.borders.left, pageSettings.borders.top + pageSettings.leading * i, pageSettings.borders.right, pageSettings.borders.top + pageSettings.leading * i, paint);
		}
	}
	
	// проверка есть ли до страницы
	public boolean havePrevPage(int page)
	{
		if (!builded.get()) return false;
		// Before page 0 the answer depends on whether the first page's section has a previous
		// section.
		if (page > 0) return true;
		else return this.getPrevSectionId(pages.get(0).sectionId) != null;
	}

	// проверка есть ли после страницы
	public boolean haveNextPage(int page)
	{
		if (!builded.get()) return false;
		// Only the last listed page asks for a following section; an index past the end gives
		// false.
		if (page < pages.size() - 1) return true;
		else 
			if (page > pages.size() - 1) return false;
			else
				return this.getNextSectionId(pages.get(page).sectionId) != null;
	}

	// краткая информация о секции с текущей страницы 
	public String getSectionInfo(int page)
	{
		// Uses nav entries deeper than the top level whose section id matches this page's,
		// ignoring case; with no match it returns an empty string, and with one match its text,
		// with no page lookup.
		String sectionId = pages.get(page).sectionId;

		// список всех гл
		ArrayList<NavPoint> fullList = navigation.getFullList();

		// список гл с текущего файла
		ArrayList<NavPoint> sectionList = new ArrayList<NavPoint>();
		for (NavPoint point : fullList)
			if (point.depth > 0) 
			{			
				if (point.sectionId.equalsIgnoreCase(sectionId))
					sectionList.add(point);
			}
		
		if (sectionList.size() == 0) return "";
		if (sectionList.size() == 1) return sectionList.get(0).text;
		
		// A page without an anchor of the file's entries takes the nearest earlier page's, and
		// before the first anchor the file's first entry, which an entry without one points at.
		NavPoint curPoint = null;
		for (int i = page; curPoint == null && i >= 0 && sectionId.equals(pages.get(i).sectionId); i--)
			curPoint = findNavPointInPage(sectionList, pages.get(i).ids);
		return curPoint == null ? sectionList.get(0).text : curPoint.text;
	}

	private void drawSectionInfo(Canvas canvas, int page){
		// In two-page mode only even pages get the header.
		if (twoPages && page % 2 == 1) return; 

		String sectionInfo = null;
		// Walks back through earlier pages, page 0 included, until one gives non-null text.
		for (int i=page;sectionInfo == null && i>=0;i--)
			sectionInfo = getSectionInfo(i);
		
		if (sectionInfo == null) return;

		
		sectionInfoStyle.applyToPaint(paint, pageSettings.textSize);
		Rect bounds = new Rect();
		paint.getTextBounds(sectionInfo, 0, sectionInfo.length(), bounds);
		
		// A title too wide is cut to the longest prefix that, with "..." added, fits: 400 px of
		// text in a 300 px border drops characters until the result is under 300 px. If no prefix
		// fits, nothing is drawn.
		if (bounds.width() >= pageSettings.borders.width())
		{
			for (int i=sectionInfo.length();i>0;i--)
			{
				String s = sectionInfo.substring(0, i) + "...";
				paint.getTextBounds(s, 0, s.length(), bounds);
				if (bounds.width() < pageSettings.borders.width())
				{		
					paint.setTextAlign(Paint.Align.RIGHT);
					// Right-aligned to the right border, with its baseline half a text size above
					// the top border.
					canvas.drawText(s, pageSettings.borders.left + pageSettings.borders.width(), pageSettings.borders.top - pageSettings.textSize * 0.5f, paint);
					return;
				}
			}	
		} else 
		{		
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(sectionInfo, pageSettings.borders.left + pageSettings.borders.width(), pageSettings.borders.top - pageSettings.textSize * 0.5f, paint);
		}
	}	
	
	private NavPoint findNavPointInPage(ArrayList<NavPoint> list, ArrayList<String> ids) {		
		// Page ids form the outer loop, so the first id on the page with a matching subSrc wins,
		// compared ignoring case.
		for (String id : ids) 
			for (NavPoint point : list)
				if (point.subSrc != null && point.subSrc.equalsIgnoreCase(id))
					return point;
		return null;
	}

	@SuppressWarnings("unused")
	private void drawPageNumbering(Canvas canvas, int page) 
	{
		sectionInfoStyle.applyToPaint(paint, pageSettings.textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		
		if (page > this.pages.size() - 1 || page < 0)
			canvas.drawText("error!!", pageSettings.borders.left + pageSettings.borders.width() / 2, pageSettings.borders.bottom + pageSettings.textSize, paint);
		else
			canvas.drawText(pages.get(page).sectionId == null ? "null !!!" : pages.get(page).sectionId, pageSettings.borders.left + pageSettings.borders.width() / 2, pageSettings.borders.bottom + pageSettings.textSize, paint);
		
		canvas.drawText((page + 1) + "/" + pages.size(), pageSettings.borders.left + pageSettings.borders.width() / 2, pageSettings.borders.bottom + pageSettings.textSize * 2, paint);
	}
	
	// получить линк
	public TextLink getLink(int page, float x, float y)
	{
		log("getLink page:" + page + " at " + x + " " + y);
		// Out-of-range indexes give null instead of an exception, as in getPageId and
		// getSectionId.
		if (page < 0 || page > this.pages.size() - 1) return null;
		else return this.pages.get(page).getLink(x, y);
	}
	
	// получить id текущей страницы
	public String getPageId(int page) 
	{
		if (page < 0 || page > this.pages.size() - 1) return null;
		else return this.pages.get(page).getSecondId();
	}

	// получить id секции страницы
	public String getSectionId(int page) 
	{
		if (page < 0 || page > this.pages.size() - 1) return null;
		else return this.pages.get(page).sectionId;
	}

	public boolean isBuilded() {
		return builded.get();
	}

	public boolean isPageContainsId(int page, String linkId) {
		// page must be a valid index into pages; no range check is made here.
		return pages.get(page).containsId(linkId);
	}	
	
	BookBuildListener buildListener = new BookBuildListener() {		
		@Override
		public void onBuildComplete(int pages) {
			log("onBuildComplete " + pages);			
		}
		@Override
		public void onAddPage(int pages) {}		
	};
}
