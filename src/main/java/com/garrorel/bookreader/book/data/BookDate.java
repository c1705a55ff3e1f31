/*
 * Holds a date as two public strings, value and date.
 */
package com.garrorel.bookreader.book.data;

public class BookDate {
    public String value;
    public String date;
}
