/*
 * Holds one guide reference as public href, title and type fields, set by the constructor.
 */
package com.garrorel.bookreader.book.epub;

/**
 * A reference of the OPF guide.
 */
public class ReferenceItem {
	public String href;
	public String title;
	public String type;

	public ReferenceItem(String href, String title, String type) {
		this.href = href;
		this.title = title;
		this.type = type;
	}
}
