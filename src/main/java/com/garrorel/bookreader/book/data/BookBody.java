/*
 * Declares a type with no fields or methods.
 */
package com.garrorel.bookreader.book.data;

public class BookBody {
}
