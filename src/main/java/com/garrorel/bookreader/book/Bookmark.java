/*
 * Holds a reading position as section id and page id, plus the first line of text.
 */
package com.garrorel.bookreader.book;

public class Bookmark
{
	public String sectionId;
	public String pageId;
	public String firstLine;

	public Bookmark(String sectionId, String pageId, String firstLine) {
		this.sectionId = sectionId;
		this.pageId = pageId;
		this.firstLine = firstLine;
	}
}
