/*
 * Receives section loading start and finish, and page index changes, from AbstractBook.
 */
package com.garrorel.bookreader.book;

public interface BookEventListener 
{	
	public void startLoading();
	public void finishLoading(String sectionId);
	public void changePageIndex(int index);
	
	public void moveToPage(int index);
}
