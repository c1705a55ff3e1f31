package com.garrorel.bookreader.catalog;

/**
 * Called when a refresh finishes; newItems is the number of newly added books.
 */
public interface LoadCompleteListener {
	public void onLoadComplete(int newItems);
}
