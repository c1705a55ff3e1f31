/*
 * Pairs a name with a value in two public, mutable fields.
 */
package com.garrorel.bookreader.catalog;

/**
 * A named value of a book, such as its cover or file URL.
 */
public class Tag {
	public String name;
	public String value;

	public Tag(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
