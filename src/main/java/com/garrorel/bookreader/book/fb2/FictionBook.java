/*
 * Loads an FB2 file through FictionParser when the object is built and then serves its sections
 * from memory. The parser fills sectionList, sectionRoots, navigation, images and the info fields
 * inherited from AbstractBook. Section paging walks sectionList by position, and loadSection hands
 * back the tree already built, so no section is parsed when it is asked for.
 */
package com.garrorel.bookreader.book.fb2;

import android.graphics.Bitmap;

import com.garrorel.bookreader.book.AbstractBook;
import com.garrorel.bookreader.book.BookEventListener;
import com.garrorel.bookreader.book.BookImage;
import com.garrorel.bookreader.book.content.NavPoint;
import com.garrorel.bookreader.book.sections.RootSection;
import com.garrorel.bookreader.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class FictionBook extends AbstractBook
{
	FictionParser parser;
	/**
	 * The body's top-level sections in reading order, with the tree that FictionParser built for
	 * each.
	 */
	ArrayList<String> sectionList = new ArrayList<String>();
	/**
	 * Keys are the ids held in sectionList; a full load fills both together, while an info-only
	 * load leaves both empty.
	 */
	HashMap<String, RootSection> sectionRoots = new HashMap<String, RootSection>();

	public FictionBook(String filename, BookEventListener eventListener)
			throws Exception
	{
		super(filename, eventListener);
		load(false);
	}

	/**
	 * Made with no event listener; passing true reads only the metadata and images, as for a
	 * library listing.
	 */
	public FictionBook(String filename, boolean loadOnlyInfo) throws Exception
	{
		super(filename, null);
		load(loadOnlyInfo);
	}

	/**
	 * Each call makes a new parser. With loadOnlyInfo true, only description metadata and the
	 * binary images (the cover among them) are read; the body text is skipped.
	 */
	public void load(boolean loadOnlyInfo) throws Exception
	{
		parser = new FictionParser(this);
		parser.parse(FileUtils.readFile(filename), loadOnlyInfo);
	}

	@Override
	protected RootSection loadNavPoint(NavPoint point)
	{
		return null;
	}

	@Override
	public String getPrevSectionId(String currentSectionId)
	{
		// With ids [section0, section1, section2], section1 gives section0; section0 or an unknown
		// id (index -1) gives null.
		int index = sectionList.indexOf(currentSectionId);
		return index > 0 ? sectionList.get(index - 1) : null;
	}

	@Override
	public String getNextSectionId(String currentSectionId)
	{
		int index = sectionList.indexOf(currentSectionId);
		// With three ids, section2 (index 2 = size - 1) gives null, and an unknown id fails the
		// index >= 0 test and gives null too.
		return index >= 0 && index < sectionList.size() - 1 ? sectionList.get(index + 1) : null;
	}

	@Override
	protected RootSection loadSection(String sectionId)
	{
		return sectionRoots.get(sectionId);
	}

	@Override
	public String getFirstSectionId()
	{
		// Throws IndexOutOfBoundsException when no section was loaded, as after an info-only load
		// or a body with no content.
		return sectionList.get(0);
	}

	@Override
	public ArrayList<String> getSectionList()
	{
		return sectionList;
	}

	@Override
	public Bitmap getCover()
	{
		// A substring test, so a cover reference such as "#cover.jpg" matches an image whose id is
		// "cover.jpg"; the first match in image order wins.
		for (BookImage image : images)
			if (titleInfo.coverPage != null && titleInfo.coverPage.contains(image.id))
				return image.getBitmap();
		return null;
	}
}
