/*
 * Reads an EPUB zip archive as an AbstractBook. Both constructors open the zip and give it to an
 * EpubParser. Section order, section loading, the spine list and the cover are then all taken from
 * that parser. Because init runs in the constructor, an unreadable file fails construction with an
 * exception rather than producing a half-built book.
 */
package com.garrorel.bookreader.book.epub;

import android.graphics.Bitmap;

import com.bugsense.trace.BugSenseHandler;
import com.garrorel.bookreader.book.AbstractBook;
import com.garrorel.bookreader.book.BookEventListener;
import com.garrorel.bookreader.book.content.NavPoint;
import com.garrorel.bookreader.book.sections.RootSection;

import java.util.ArrayList;
import java.util.zip.ZipFile;

public class EpubBook extends AbstractBook {

    static String tag = "EpubBook";
    static boolean inDebug = true;
    EpubParser parser;
    
    public static void log(String msg) {
        if (inDebug) {}
    }


    /**
     * ZipFile throws if the file is missing or not a zip archive. The parser is then set up for
     * full reading.
     */
    public EpubBook(String bookPath, BookEventListener eventListener) throws Exception {
        super(bookPath, eventListener);

        ZipFile zf = new ZipFile(bookPath);
        parser = new EpubParser(this, zf);
        parser.init(false);
        
        
    }
    
    /**
     * Passes no event listener to the base class and hands the onlyInfo flag to parser.init.
     */
    public EpubBook(String bookPath, boolean onlyInfo) throws Exception {
        super(bookPath, null);

        ZipFile zf = new ZipFile(bookPath);
        parser = new EpubParser(this, zf);
        parser.init(onlyInfo);

    }

    @Override
    protected RootSection loadNavPoint(NavPoint n) {
        return new RootSection();
    }

    @Override
    public String getPrevSectionId(String curr) {
        return parser.getPrevSectionId(curr);
    }

    @Override
    public String getNextSectionId(String curr) {
        return parser.getNextSectionId(curr);
    }

    /**
     * A null id or a parser failure still returns a section rather than throwing. After a failure,
     * the section holds whatever the parser added before it stopped. The error is printed and
     * logged through BugSenseHandler.
     */
    @Override
    protected RootSection loadSection(String id) {
        RootSection s = new RootSection();
        if (id==null) {
            log("loadSection null");
        } else {
            try {
                parser.loadSection(s, id);
            } catch (Exception e) {
                e.printStackTrace();
                BugSenseHandler.log("loadSection", e);
            }
            
        }
        return s;
    }

    @Override
    public String getFirstSectionId() {
        return parser.getFirstSectionId();
    }

    /**
     * Returns the parser's own spineItems list, so changes made by the caller also reach the
     * parser.
     */
    @Override
    public ArrayList<String> getSectionList() {
        return parser.spineItems;
    }
    
    @Override
    public Bitmap getCover() {
        return parser.getCoverImage();
    }


}
