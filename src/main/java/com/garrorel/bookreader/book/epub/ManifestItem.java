/*
 * Holds one manifest entry as three public fields that the constructor sets and callers may change
 * later.
 */
package com.garrorel.bookreader.book.epub;

/**
 * An OPF manifest item; meta entries use it too, with name as id and content as href.
 */
public class ManifestItem {
	public String id;
	public String href;
	public String type;

	public ManifestItem(String id, String href, String type) {
		this.id = id;
		this.href = href;
		this.type = type;
	}
}
