package com.garrorel.bookreader.book.fb2;

import android.graphics.Bitmap;

import com.garrorel.bookreader.book.AbstractBook;
import com.garrorel.bookreader.book.BookEventListener;
import com.garrorel.bookreader.book.content.NavPoint;
import com.garrorel.bookreader.book.sections.RootSection;
import com.garrorel.bookreader.utils.FileUtils;

import java.util.ArrayList;

/**
 * Book loaded from an FB2 file. The whole file is read into a string, and FictionParser fills this
 * book's metadata and images from it.
 */
public class FictionBook extends AbstractBook
{
	FictionParser parser;

	public FictionBook(String filename, BookEventListener eventListener)
			throws Exception
	{
		super(filename, eventListener);
		load(false);
	}

	/**
	 * No event listener is attached with this constructor.
	 */
	public FictionBook(String filename, boolean loadOnlyInfo) throws Exception
	{
		super(filename, null);
		load(loadOnlyInfo);
	}

	/**
	 * Each call makes a new parser. With loadOnlyInfo true, only description metadata is read;
	 * binary images and body text are skipped.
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
		return null;
	}

	@Override
	public String getNextSectionId(String currentSectionId)
	{
		return null;
	}

	@Override
	protected RootSection loadSection(String sectionId)
	{
		return null;
	}

	@Override
	public String getFirstSectionId()
	{
		return null;
	}

	@Override
	public ArrayList<String> getSectionList()
	{
		return null;
	}

	@Override
	public Bitmap getCover()
	{
		return null;
	}
}
