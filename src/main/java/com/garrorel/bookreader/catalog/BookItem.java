/*
 * Holds one catalog book: its server metadata, a list of name/value tags, and the user's purchase,
 * download and reading state. A book comes either from the server, identified by id, or from a
 * local file, for which id is -1 and title and author are read from the file.
 */
package com.garrorel.bookreader.catalog;

import com.garrorel.bookreader.book.data.BookShortInfo;

import java.util.ArrayList;

public class BookItem
{		
	public String price;
	public String title;
	public int id;
	public String purchaseId;
	
	public String genre;
	public int genreId;
	public String author;
	public boolean recommend;	
	public ArrayList<Tag> tags = new ArrayList<Tag>();

	// user's info
	public String transactionHash = "";
	public ItemStatus status = ItemStatus.SERVER;
	public int downloadProgress = 0;
	public long lastRead;
	
	// local book
	public String filename = "";
	
	public BookItem()
	{
		
	}
	
	public BookItem(int id)
	{
		this.id = id;
	}
			
	public BookItem(int id, String purchaseId, String title, String price, ItemStatus status, String transaction, String genre, int genreId, String author, Boolean recommend)
	{
		this.id = id;
		this.purchaseId = purchaseId == null ? "" : purchaseId;
		this.price = price;
		this.title = title;
		this.status = status;
		this.transactionHash = transaction;
		this.genre = genre;
		this.genreId = genreId;
		this.author = author;
		this.recommend = recommend;
	}
	
	// локальная книга
	public BookItem(String filename, long lastRead)
	{
		this.filename = filename;
		this.id = -1;
		this.status = ItemStatus.USER_READY;
		this.lastRead = lastRead;
		BookShortInfo info = BookShortInfo.getBookInfo(filename);
		this.title = info.title;
		this.author = info.author;
	}
	
	public void updateUserInfo(ItemStatus status, String transaction, int downloadProgress, long lastRead)
	{
		this.transactionHash = transaction;
		this.status = status;
		this.lastRead = lastRead;
		this.downloadProgress = downloadProgress;
	}
	
	public void updateFullInfo(BookItem newInfo)
	{
		// Empties the current list, then adopts newInfo's list itself, so both items share one
		// list; user state (status, transaction, progress, lastRead) and filename stay as they
		// were.
		tags.clear();
		this.tags = newInfo.tags;
		title = newInfo.title;
		id = newInfo.id;
		price = newInfo.price;
		purchaseId = newInfo.purchaseId;
		genre = newInfo.genre;
		genreId = newInfo.genreId;
		author = newInfo.author;
		recommend = newInfo.recommend;
	}
	
	public String getCoverUrl()
	{
		 // findFirstTag returns null when no such tag exists, so this call needs a cover tag
		 // present.
		 return findFirstTag("cover").value;
	}
	
	public String getDownloadUrl()
	{
		return findFirstTag("file").value;
	}
	
	public String getFilename()
	{
		// e.g. id 42 with a download URL ending in .epub gives 42.epub.
		return id + getFileExt();
	}
	
	public String getFileExt()
	{
		String url = getDownloadUrl();
		// The extension keeps its dot and runs from the last dot in the URL to its end.
		return url.substring(url.lastIndexOf("."));
	}
	
	public Tag findFirstTag(String name)
	{
		for (Tag t : tags)
			if (t.name.equalsIgnoreCase(name))
				return t;
		return null;
	}
	
	public boolean tagValueExists(String tagName, String tagValue)
	{
		for (Tag tag : getTagsByName(tagName))
			if (tag.value.equalsIgnoreCase(tagValue))
				return true;
		return false;
	}

	public boolean tagValueContains(String tagName, String tagValue)
	{
		for (Tag tag : getTagsByName(tagName))
			if (tag.value.toLowerCase().contains(tagValue))		// author ORB & orb => ok
				return true;
		return false;
	}
	
	public ArrayList<Tag> getTagsByName(String tagName)
	{
		ArrayList<Tag> result = new ArrayList<Tag>();
		for (Tag t : tags)
			if (t.name.equalsIgnoreCase(tagName))
				result.add(t);
		return result;
	}
	
	public boolean isLocal()
	{
		// A book counts as local whenever filename is non-empty, as set by the file constructor.
		return !filename.equalsIgnoreCase("");
	}
	
}
