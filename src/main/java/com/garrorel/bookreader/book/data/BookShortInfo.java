package com.garrorel.bookreader.book.data;

import android.graphics.Bitmap;

import com.garrorel.bookreader.book.AbstractBook;
import com.garrorel.bookreader.book.epub.EpubBook;
import com.garrorel.bookreader.book.fb2.FictionBook;
import com.garrorel.bookreader.utils.FileUtils;

import java.util.HashMap;

/**
 * Title, author, description and cover for a book, cached per path.
 */
public class BookShortInfo {

    public String title;
    public String author;
    public String desc;
    public Bitmap cover;
    /**
     * Keyed by the exact path string, so two spellings of the same file give two entries.
     */
    static private HashMap<String, BookShortInfo> hardCache = new HashMap();
    static private int CACHE_SIZE = 40; // maximum number of cached entries

    public BookShortInfo() {
    }

    public BookShortInfo(String title, String author, String desc, Bitmap cover) {
        this.title = title;
        this.author = author;
        this.desc = desc;
        this.cover = cover;
    }

    /**
     * Repeated calls with the same path return the same cached instance, not a fresh read. A file
     * that can't be read as an EPUB or FB2 gives null and is not cached.
     */
    public static final BookShortInfo getBookInfo(String bookPath) {

        BookShortInfo bi = null;

        if (hardCache.containsKey(bookPath)) {
            bi = hardCache.get(bookPath);
        } else {

            System.out.println("getBookInfo "+bookPath);
            
            String ext = FileUtils.getFileExt(bookPath);

            bi = new BookShortInfo();
            AbstractBook b = null;
            
            // The extension match ignores case, so "EPUB" and "Fb2" are accepted too.
            if(ext.equalsIgnoreCase("epub")) {
                try {
                    b = new EpubBook(bookPath, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if(ext.equalsIgnoreCase("fb2")) {
                try {
                    b = new FictionBook(bookPath, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A file that can't be read has no info, and the caller is told so with null.
            if (b == null)
                return null;
            
            // Each non-null part gets a trailing space: "Ann", null, "Lee" gives "Ann Lee ". If
            // all parts are null, the result is "".
            bi.author = (b.titleInfo.author.firstName != null ? (b.titleInfo.author.firstName + " ") : "")
                    + (b.titleInfo.author.middleName != null ? (b.titleInfo.author.middleName + " ") : "")
                    + (b.titleInfo.author.lastName != null ? (b.titleInfo.author.lastName + " ") : "");
            bi.title = b.titleInfo.title;
            bi.desc = b.titleInfo.annotation;
            bi.cover = b.getCover();
            
            // Keeps at most CACHE_SIZE entries. The removed key is whichever the HashMap iterates
            // first, not the oldest.
            if (hardCache.size() > CACHE_SIZE-1) {
                hardCache.remove(hardCache.keySet().toArray()[0]);                
            }
            hardCache.put(bookPath, bi);
        }

        return bi;
    }
    
    public static void clearCache() {
        hardCache.clear();
    }
}
