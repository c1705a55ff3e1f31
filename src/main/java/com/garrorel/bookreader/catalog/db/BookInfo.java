/*
 * A mutable bean with a getter and setter per column; a new instance has id zero and null info.
 */
package com.garrorel.bookreader.catalog.db;

/**
 * One row of the info table: a book id and its description.
 */
public class BookInfo {
	private int id;
	private String info;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
