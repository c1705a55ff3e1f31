/*
 * Callback with page counts; loadFirst reports the total through onBuildComplete.
 */
package com.garrorel.bookreader.book;

public interface BookBuildListener 
{	
	public void onBuildComplete(int pages);
	public void onAddPage(int pages);	
}
