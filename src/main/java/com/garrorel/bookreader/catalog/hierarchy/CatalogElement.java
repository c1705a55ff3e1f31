/*
 * One list entry: a display title, a value passed to the click listener, and book and file flags.
 * Sorting orders entries by title, ignoring case.
 */
package com.garrorel.bookreader.catalog.hierarchy;

public class CatalogElement implements Comparable<CatalogElement>{
	public String title;
	public String value;
	public boolean isBook;
	public boolean isFile;
	
	public CatalogElement(String title, String value, boolean isBook, boolean isFile) {
		super();
		this.title = title;
		this.value = value;
		this.isBook = isBook;
		this.isFile = isFile;
	}

	@Override
	public int compareTo(CatalogElement another) {
		return title.compareToIgnoreCase(another.title);
	}
}
