package com.garrorel.bookreader.catalog;

/**
 * Called when a refresh finishes; nonew is the number of newly added books.
 */
public interface LoadCompleteListener {
	public void onLoadComplete(int nonew);
}
