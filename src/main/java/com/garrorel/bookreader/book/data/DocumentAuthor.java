/*
 * Holds the nickname, home page and email of a document's author.
 */
package com.garrorel.bookreader.book.data;

public class DocumentAuthor {
    public String nickname;
    public String homePage;
    public String email;
}
