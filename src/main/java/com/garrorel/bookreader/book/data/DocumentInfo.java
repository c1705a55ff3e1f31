/*
 * Groups a document's author, date and id; author and date start non-null.
 */
package com.garrorel.bookreader.book.data;

public class DocumentInfo {
    public DocumentAuthor author = new DocumentAuthor();
    public BookDate date = new BookDate();
    public String id;
}
