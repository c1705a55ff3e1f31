/*
 * Collects a book's title metadata; genres, author and date are created up front, so their fields
 * can be filled without null checks.
 */
package com.garrorel.bookreader.book.data;

import java.util.ArrayList;

public class TitleInfo {

    public ArrayList<String> genres = new ArrayList<String>();
    public BookAuthor author = new BookAuthor();
    public String title;
    public String coverPage;
    public BookDate date = new BookDate();
    public String annotation;
    public String keywords;

    public TitleInfo() {
    }

    /**
     * Duplicates are not checked, so a genre can appear twice.
     */
    public void addGenre(String genre) {
        genres.add(genre);
    }
}
