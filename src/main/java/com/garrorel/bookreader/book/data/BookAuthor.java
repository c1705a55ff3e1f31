/*
 * Plain holder for a book author's name parts and contact fields.
 */
package com.garrorel.bookreader.book.data;

public class BookAuthor {
    public String firstName;
    public String middleName;
    public String lastName;
    public String nickname;
    public String homePage;
    public String email;
}
