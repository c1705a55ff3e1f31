/*
 * Keeps a package-private list of NavPoint entries, created empty with each instance.
 */
package com.garrorel.bookreader.book.content;

import java.util.ArrayList;

public class BookContent {

    ArrayList<NavPoint> content = new ArrayList<NavPoint>();

    public BookContent() {
    }

    public void load(String xmlData) {
    }
}
