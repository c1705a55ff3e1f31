/*
 * Writes small book files to given paths for the tests. epub builds a zip with a container, a
 * package, an optional NCX, two XHTML sections and one PNG; fb2 writes one XML file with the PNG
 * base64-encoded inside. paragraphs and png supply body text and image bytes to both, and put
 * writes each zip entry. Titles are pasted into the XML as given, so they must not hold markup
 * characters such as < or &.
 */
package com.garrorel.bookreader;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Book files that the tests make: an EPUB and an FB2, each with two titled sections. */
public class Books {

    /**
     * The trailing space keeps the copies apart as separate sentences.
     */
    static final String TEXT = "The evening light fell slowly over the water and the town grew quiet as the boats came home. ";

    /**
     * Each paragraph holds TEXT three times, so paragraphs(8) yields eight p elements with 24
     * sentences in all.
     */
    static String paragraphs(int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++)
            text.append("<p>").append(TEXT).append(TEXT).append(TEXT).append("</p>");
        return text.toString();
    }

    /**
     * A 40 by 30 bitmap filled with one colour and encoded as PNG; both books embed these bytes.
     */
    static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7BD6);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Closing each entry before the next putNextEntry ends its data in the zip.
     */
    private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    static File epub(File file, String title) throws Exception {
        return epub(file, title, true);
    }

    /**
     * Two spine sections by two authors, with an indented TOC that has two entries in the first,
     * one of them at an anchor, unless the TOC file is left out; the first links to a paragraph of
     * the second and shows an image; the second shows one missing from the zip.
     */
    static File epub(File file, String title, boolean toc) throws Exception {
        // Try-with-resources closes the zip, which writes its central directory, before the file
        // is returned, so the archive is complete when callers read it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The container points to OPS/book.opf, so every href in the package and the NCX is
            // relative to OPS/.
            put(zip, "META-INF/container.xml", ("<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                    + "<rootfile full-path=\"OPS/book.opf\"/></rootfiles></container>").getBytes("UTF-8"));
            // The cover meta names manifest id pic, and the manifest lists lost.png and toc.ncx
            // even though the zip may hold neither.
            put(zip, "OPS/book.opf", ("<package xmlns=\"http://www.idpf.org/2007/opf\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                    + "<dc:title>" + title + "</dc:title><dc:creator>Anna Lee</dc:creator><dc:creator>Boris Orlov</dc:creator><dc:description>About the sea.</dc:description>"
                    + "<meta property=\"dcterms:modified\">2020-01-01T00:00:00Z</meta><meta name=\"cover\" content=\"pic\"/></metadata><manifest>"
                    + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "<item id=\"one\" href=\"one.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"two\" href=\"two.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"pic\" href=\"pic.png\" media-type=\"image/png\"/><item id=\"lost\" href=\"lost.png\" media-type=\"image/png\"/></manifest>"
                    + "<spine><itemref idref=\"one\"/><itemref idref=\"two\"/></spine></package>").getBytes("UTF-8"));
            // Leaving the NCX out keeps its manifest item, so the manifest then names a file the
            // zip lacks; each navLabel's text sits between newlines and spaces.
            if (toc)
                put(zip, "OPS/toc.ncx", ("<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><navMap>"
                    + "<navPoint id=\"a\" playOrder=\"1\"><navLabel>\n  <text>Chapter One</text>\n</navLabel><content src=\"one.xhtml\"/></navPoint>"
                    + "<navPoint id=\"d\" playOrder=\"2\"><navLabel>\n  <text>At Dusk</text>\n</navLabel><content src=\"one.xhtml#dusk\"/></navPoint>"
                    + "<navPoint id=\"b\" playOrder=\"3\"><navLabel>\n  <text>Chapter Two</text>\n</navLabel><content src=\"two.xhtml#start\"/></navPoint>"
                    + "</navMap></ncx>").getBytes("UTF-8"));
            // The link targets the far paragraph in two.xhtml, and the h2 id matches the NCX entry
            // one.xhtml#dusk.
            put(zip, "OPS/one.xhtml", ("<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><h1>Chapter One</h1>"
                    + "<p>See <a href=\"two.xhtml#far\">the far shore</a> now.</p><img src=\"pic.png\"/>"
                    + paragraphs(8) + "<h2 id=\"dusk\">At Dusk</h2>" + paragraphs(6) + "</body></html>").getBytes("UTF-8"));
            // The start id matches the NCX's third entry; lost.png has no entry in the zip.
            put(zip, "OPS/two.xhtml", ("<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><h1 id=\"start\">Chapter Two</h1><img src=\"lost.png\"/>"
                    + paragraphs(8) + "<p id=\"far\">The far shore.</p>" + paragraphs(2) + "</body></html>").getBytes("UTF-8"));
            put(zip, "OPS/pic.png", png());
        }
        return file;
    }

    /** A body title and two titled sections, the first with an image kept in a binary, which is the cover too. */
    static File fb2(File file, String title) throws Exception {
        // The coverpage and the first section's image both link to the binary with id pic.png
        // through the fragment #pic.png, and the book title appears again as the body title.
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">"
                + "<description><title-info><genre>prose</genre><author><first-name>Boris</first-name><last-name>Orlov</last-name></author>"
                + "<book-title>" + title + "</book-title><annotation><p>Tales of the north.</p></annotation>"
                + "<coverpage><image xlink:href=\"#pic.png\"/></coverpage></title-info></description><body>"
                + "<title><p>" + title + "</p></title><section><title><p>Part One</p></title><image xlink:href=\"#pic.png\"/>" + paragraphs(8) + "</section>"
                + "<section><title><p>Part Two</p></title>" + paragraphs(8) + "<p id=\"end\">The end.</p></section>"
                + "</body><binary id=\"pic.png\" content-type=\"image/png\">"
                + android.util.Base64.encodeToString(png(), android.util.Base64.DEFAULT) + "</binary></FictionBook>";
        // The XML declaration says utf-8, matching the bytes written here.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(xml.getBytes("UTF-8"));
        }
        return file;
    }
}
