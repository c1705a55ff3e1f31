/*
 * Turns an FB2 XML string into a FictionBook in two passes over the same text. The first pass
 * registers android.sax listeners on a RootElement tree: description fields go into book.titleInfo
 * and book.documentInfo, and each binary element becomes a BookImage holding its decoded bitmap.
 * The second pass, run only for a full load, walks the string with a pull parser and builds the
 * section trees, section ids and navigation points that FictionBook serves. Image nodes in that
 * pass are linked to the BookImage objects made by the first, so the passes must run in this
 * order.
 */
package com.garrorel.bookreader.book.fb2;

import android.graphics.BitmapFactory;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.sax.TextElementListener;
import android.util.Base64;
import android.util.Xml;

import com.garrorel.bookreader.book.BookImage;
import com.garrorel.bookreader.book.content.NavPoint;
import com.garrorel.bookreader.book.sections.BookSection;
import com.garrorel.bookreader.book.sections.EmptyLine;
import com.garrorel.bookreader.book.sections.Image;
import com.garrorel.bookreader.book.sections.Paragraph;
import com.garrorel.bookreader.book.sections.RootSection;
import com.garrorel.bookreader.book.sections.Section;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FictionParser
{
    private static final String FB2_URI = "http://www.gribuser.ru/xml/fictionbook/2.0";
    /**
     * Target both passes write into; the parser keeps no result of its own.
     */
    FictionBook book;
    ArrayList<Element> sections = new ArrayList<Element>();

    public FictionParser(FictionBook book)
    {
        this.book = book;
    }

    /**
     * android.sax dispatches only to elements obtained with getChild on this root, so every
     * listener must be registered before Xml.parse. Binary images are read for the info too, as
     * the cover is one of them. Any exception from either pass is printed and swallowed, so the
     * caller gets no exception and the book keeps whatever was filled before the failure.
     */
    public void parse(String xmlData, boolean loadOnlyInfo)
    {
        // Listeners fire only for elements in the FB2 namespace, matched by local name under this
        // root.
        RootElement root = new RootElement(FB2_URI, "FictionBook");

        parseDescription(root);
        // binary sits directly under the root element, beside description and body.
        parseBinary(root.getChild(FB2_URI, "binary"));

        try
        {
            long starttime = System.currentTimeMillis();
            Xml.parse(xmlData, root.getContentHandler());
            System.out.println("parse info fb2 in "
                    + (System.currentTimeMillis() - starttime) + "ms");

            // When this pass throws, the first pass has already filled the metadata and images,
            // which are kept.
            if (!loadOnlyInfo)
            {
                starttime = System.currentTimeMillis();
                parsePull(xmlData);
                System.out.println("parse data fb2 in "
                        + (System.currentTimeMillis() - starttime) + "ms");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Second pass over the same string. It builds the book's section tree from body elements,
     * using a pull parser so that nesting depth can be followed with a current node. Each
     * top-level section of a body gets a root of its own, a section id and a navigation point
     * named by its first title; content outside the sections joins the next section's root.
     */
    private void parsePull(String xmlData) throws XmlPullParserException,
            IOException
    {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xmlData));
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false); // no
                                                                            // namespace
                                                                            // processing
        int eventType = parser.getEventType(); // Узнаем тип первого элемента
        // Holds the name of the last start or end tag seen; the text branch reads it only outside
        // a body.
        String currentTag = "";
        // The node new content is added under. addChild's return becomes the new current node, and
        // each matching end tag climbs back with getParent, so starts and ends must pair up.
        BookSection lastSection = null;
        // The level of a body, between its top-level sections.
        RootSection bodyLevel = null;
        // Navigation point of the book section now being filled; it stays set after that section
        // ends.
        NavPoint navPoint = null;
        boolean inTitle = false;
        boolean titled = false;
        // Counts every start tag in the document, inside or outside a body, so generated paragraph
        // ids differ within one file.
        int counter = 0;
        // Only the last path part is kept, so "/sdcard/books/novel.fb2" gives "novel.fb2".
        String fileName = new File(book.filename).getName();
        // A fresh navigation root on each call, so a reload does not add to the old points.
        book.navigation = new NavPoint(null, "root", 0, 0);
        Boolean inBody = false;

        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            if (eventType == XmlPullParser.START_DOCUMENT)
            {
                System.out.println("Start document");
            }
            else if (eventType == XmlPullParser.START_TAG) // если тэг
            {
                counter++;
                currentTag = parser.getName();
                if (currentTag.equalsIgnoreCase("body"))
                {
                    inBody = true;
                    // Each body, such as a separate notes body, gets its own body level; section
                    // ids still continue from the book's list.
                    lastSection = bodyLevel = new RootSection();
                }
                else if (inBody && lastSection == bodyLevel && !currentTag.equalsIgnoreCase("title")
                        && !currentTag.equalsIgnoreCase("epigraph"))
                {
                    // A new section of the book starts.
                    RootSection root = new RootSection();
                    // Ids follow the list size, so with two sections already listed the next is
                    // "section2"; numbering carries on across bodies.
                    String sectionId = "section" + book.sectionList.size();
                    book.sectionList.add(sectionId);
                    book.sectionRoots.put(sectionId, root);
                    // Text starts empty and is filled from the first title or, failing that, from
                    // the section count when the section closes.
                    navPoint = new NavPoint(sectionId, null, "");
                    book.navigation.addChild(navPoint);
                    // Reset so the first title inside this book section can name it.
                    titled = false;
                    lastSection = root;
                }
                if (inBody)
                {
                    if (currentTag.equalsIgnoreCase("section"))
                    {
                        String id = parser.getAttributeValue("", "id");
                        // Nested sections go under the current node; the id attribute may be
                        // absent and is then null.
                        lastSection = lastSection.addChild(new Section(id));
                    }
                    else if (currentTag.equalsIgnoreCase("title"))
                    {
                        // The paragraphs of a title are read as any others; the first title inside
                        // a section names it, a body's own title does not.
                        inTitle = lastSection instanceof Section;
                    }
                    else if (currentTag.equalsIgnoreCase("epigraph"))
                    {
                        // epigraph paragraphs are read as any others
                    }
                    else if (currentTag.equalsIgnoreCase("empty-line"))
                    {
                        lastSection = lastSection.addChild(new EmptyLine());
                    }
                    else if (currentTag.equalsIgnoreCase("p"))
                    {
                        // A paragraph without an id gets one made from the file name and the
                        // running start-tag count, as EpubParser does.
                        String id = parser.getAttributeValue("", "id");
                        // For the 57th start tag of "novel.fb2" an id-less paragraph becomes
                        // "novel.fb2_57".
                        if (id == null)
                            id = fileName + "_" + counter;
                        lastSection = lastSection.addChild(new Paragraph(null, id));
                        // Records the id of the first paragraph of this book section in its
                        // navigation point; later paragraphs leave it alone.
                        if (navPoint != null && navPoint.subSrc == null)
                            navPoint.subSrc = id;
                    }
                    else if (currentTag.equalsIgnoreCase("a"))
                    {
                        // links are ignored
                    }
                    else if (currentTag.equalsIgnoreCase("image"))
                    {
                        // The tag's first attribute is taken as the image reference, whatever its
                        // name.
                        Image newImage = new Image(parser.getAttributeValue(0));
                        // findImage returns null when no binary matched, leaving the node without
                        // a picture.
                        newImage.image = findImage(newImage.href);
                        lastSection = lastSection.addChild(newImage);
                    }
                }
            }
            else if (eventType == XmlPullParser.END_TAG) // если конец тэга
            {
                currentTag = parser.getName();
                if (currentTag.equalsIgnoreCase("body"))
                {
                    // inBody is cleared first, so the checks below do not handle the body's own
                    // end tag.
                    inBody = false;
                    lastSection = lastSection.getParent();
                }
                if (inBody) // If we are inside the body
                {
                    if (currentTag.equalsIgnoreCase("section"))
                    {
                        // With root, Section A, Section B nested: closing B lands on A; closing A
                        // lands on the root, which ends the book section.
                        lastSection = lastSection.getParent();
                        // Back at the body's level, the book's section ends.
                        if (lastSection instanceof RootSection)
                        {
                            // Back at body level, the next content tag opens a new book section
                            // instead of adding to the closed one.
                            lastSection = bodyLevel;
                            if (navPoint.text.length() == 0)
                                navPoint.setText(String.valueOf(book.sectionList.size()));
                        }
                    }
                    else if (currentTag.equalsIgnoreCase("title"))
                    {
                        // Only a title read inside a Section sets titled, so later titles in the
                        // same book section add no more text.
                        titled |= inTitle;
                        inTitle = false;
                    }
                    else if (currentTag.equalsIgnoreCase("empty-line"))
                    {
                        lastSection = lastSection.getParent();
                    }
                    else if (currentTag.equalsIgnoreCase("p"))
                    {
                        lastSection = lastSection.getParent();
                    }
                    else if (currentTag.equalsIgnoreCase("image"))
                    {
                        lastSection = lastSection.getParent();
                    }
                }
            }
            else if (eventType == XmlPullParser.TEXT) // Если текст
            {
                if (inBody)
                {
                    // Tabs and line breaks are removed, not replaced by spaces, so text split
                    // across source lines is joined directly.
                    String text = parser.getText().replaceAll("\t", "")
                            .replaceAll("\n", "");
                    // Text reaches a Paragraph only; whitespace between block tags is dropped.
                    // Since a link adds no node, text inside a link stays in its paragraph.
                    if (lastSection instanceof Paragraph)
                        ((Paragraph) lastSection).addText(text);
                    // Only non-blank pieces count, and a space is put before a piece when the
                    // point already has text.
                    if (inTitle && !titled && text.trim().length() > 0)
                        navPoint.setText((navPoint.text.length() > 0 ? " " : "") + text.trim());
                }
                else if (currentTag.equalsIgnoreCase("section"))
                {

                }
            }
            // Advances past each event, tags and text alike, until the end of the document.
            eventType = parser.next(); // Переходим к следующему элементу
        }
        System.out.println("End document");
    }

    private void parseDescription(RootElement root)
    {
        // getChild both finds and registers the element, so each call below binds listeners into
        // this root's tree before the parse runs.
        Element description = root.getChild(FB2_URI, "description");
        parseTitleInfo(description
                .getChild(FB2_URI, "title-info"));
        parseDocumentInfo(description.getChild(FB2_URI,
                "document-info"));
        parsePublishInfo(description.getChild(FB2_URI,
                "publish-info"));
    }

    //
    // <description>
    // <title-info>
    // <genre></genre>
    // <author><first-name></first-name><middle-name></middle-name><last-name></last-name>
    // <nickname></nickname>
    // <home-page></home-page>
    // <email></email>
    // </author>
    // <book-title></book-title>
    // <annotation></annotation>
    // <keywords></keywords>
    // <date value=''></date>
    // <coverpage><image l:href="#cover.jpg"></image></coverpage>
    // <lang></lang>
    // <src-lang></src-lang>
    // <translator></translator>
    // <sequence></sequence>
    //
    // </title-info>
    // <document-info>
    // <author><nickname></nickname><email></email></author>
    // <program-used></program-used>
    // <date value=''></date>
    // <src-url></src-url><src-ocr></src-ocr><id></id><version></version>
    // <history></history>
    // </document-info>
    // <publish-info>
    // <book-name></book-name>
    // <publisher></publisher>
    // <city></city>
    // <year></year>
    // <isbn></isbn>
    // <sequence></sequence>
    // </publish-info>
    // </description>
    private void parseTitleInfo(Element titleInfo)
    {
        // Each genre element adds one entry, so a book listing several genres keeps all of them.
        titleInfo.getChild(FB2_URI, "genre").setEndTextElementListener(
                new EndTextElementListener()
                {
                    @Override
                    public void end(String body)
                    {
                        book.titleInfo.addGenre(body);
                    }
                });
        // Every author element writes to the same fields, so with several authors each name part
        // keeps the last value read.
        Element author = titleInfo.getChild(FB2_URI, "author");
        author.getChild(FB2_URI, "first-name").setEndTextElementListener(
                new EndTextElementListener()
                {
                    @Override
                    public void end(String body)
                    {
                        book.titleInfo.author.firstName = body;
                    }
                });
        author.getChild(FB2_URI, "middle-name").setEndTextElementListener(
                new EndTextElementListener()
                {
                    @Override
                    public void end(String body)
                    {
                        book.titleInfo.author.middleName = body;
                    }
                });
        author.getChild(FB2_URI, "last-name").setEndTextElementListener(
                new EndTextElementListener()
                {
                    @Override
                    public void end(String body)
                    {
                        book.titleInfo.author.lastName = body;
                    }
                });
        author.getChild(FB2_URI, "nickname").setEndTextElementListener(
                new EndTextElementListener()
                {
                    @Override
                    public void end(String body)
                    {
                        book.titleInfo.author.nickname = body;
                    }
                });
        author.getChild(FB2_URI, "home-page").setEndTextElementListener(
                new EndTextElementListener()
                {
                    @Override
                    public void end(String body)
                    {
                        book.titleInfo.author.homePage = body;
                    }
                });
        author.getChild(FB2_URI, "email").setEndTextElementListener(
                new EndTextElementListener()
                {
                    @Override
                    public void end(String body)
                    {
                        book.titleInfo.author.email = body;
                    }
                });
        titleInfo.getChild(FB2_URI, "book-title").setEndTextElementListener(
                new EndTextElementListener()
                {
                    @Override
                    public void end(String body)
                    {
                        book.titleInfo.title = body;
                    }
                });
        // Only paragraphs directly under annotation are read; two paragraphs "A" and "B" give
        // "A\nB".
        titleInfo.getChild(FB2_URI, "annotation").getChild(FB2_URI, "p").setEndTextElementListener(
                new EndTextElementListener()
                {
                    @Override
                    public void end(String body)
                    {
                        book.titleInfo.annotation = book.titleInfo.annotation == null ? body
                                : book.titleInfo.annotation + "\n" + body;
                    }
                });
        titleInfo.getChild(FB2_URI, "keywords").setEndTextElementListener(
                new EndTextElementListener()
                {
                    @Override
                    public void end(String body)
                    {
                        book.titleInfo.keywords = body;
                    }
                });
        // The start callback stores the value attribute and the end callback the element's text,
        // both into one date object.
        titleInfo.getChild(FB2_URI, "date").setTextElementListener(
                new TextElementListener()
                {
                    @Override
                    public void end(String body)
                    {
                        book.titleInfo.date.date = body;
                    }

                    @Override
                    public void start(Attributes attributes)
                    {
                        book.titleInfo.date.value = attributes.getValue("value");
                    }
                });
        // The stored reference is what FictionBook.getCover matches against image ids.
        titleInfo
                .getChild(FB2_URI, "coverpage")
                .getChild(FB2_URI, "image")
                .setStartElementListener(new StartElementListener()
                {
                    @Override
                    public void start(Attributes attributes)
                    {
                        book.titleInfo.coverPage = attributes
                                .getValue("xlink:href");
                    }
                });
        titleInfo.getChild(FB2_URI, "lang");
        titleInfo.getChild(FB2_URI, "src-lang");
        titleInfo.getChild(FB2_URI, "translator");
        titleInfo.getChild(FB2_URI, "sequence");
    }

    private void parseDocumentInfo(Element documentInfo)
    {
        // Only nickname, home-page and email are kept from the document author.
        Element author = documentInfo.getChild(FB2_URI, "author");
        author.getChild(FB2_URI, "nickname").setEndTextElementListener(
                new EndTextElementListener()
                {
                    @Override
                    public void end(String body)
                    {
                        book.documentInfo.author.nickname = body;
                    }
                });
        author.getChild(FB2_URI, "home-page").setEndTextElementListener(
                new EndTextElementListener()
                {
                    @Override
                    public void end(String body)
                    {
                        book.documentInfo.author.homePage = body;
                    }
                });
        author.getChild(FB2_URI, "email").setEndTextElementListener(
                new EndTextElementListener()
                {
                    @Override
                    public void end(String body)
                    {
                        book.documentInfo.author.email = body;
                    }
                });
        documentInfo.getChild(FB2_URI, "program-used");
        documentInfo.getChild(FB2_URI, "date").setTextElementListener(
                new TextElementListener()
                {
                    @Override
                    public void end(String body)
                    {
                        book.documentInfo.date.date = body;
                    }

                    @Override
                    public void start(Attributes attributes)
                    {
                        book.documentInfo.date.value = attributes
                                .getValue("value");
                    }
                });
        documentInfo.getChild(FB2_URI, "src-url");
        documentInfo.getChild(FB2_URI, "src-ocr");
        // Stores the document id text as it stands in the file.
        documentInfo.getChild(FB2_URI, "id").setEndTextElementListener(
                new EndTextElementListener()
                {
                    @Override
                    public void end(String body)
                    {
                        book.documentInfo.id = body;
                    }
                });
        documentInfo.getChild(FB2_URI, "version");
        documentInfo.getChild(FB2_URI, "history");
    }

    private void parsePublishInfo(Element publishInfo)
    {
        publishInfo.getChild(FB2_URI, "history");
        publishInfo.getChild(FB2_URI, "publisher");
    }

    private void parseBody(Element body)
    {
        parseSection(body);
    }

    private void parseSection(final Element section)
    {
        final Element nextSection = section.getChild(FB2_URI, "section");
        if (!sections.contains(nextSection))
        {
            sections.add(nextSection);
            nextSection.setStartElementListener(new StartElementListener()
            {
                @Override
                public void start(Attributes attributes)
                {
                    parseSection(nextSection);
                }
            });
        }
    }

    private void parseBinary(Element binary)
    {
        // start adds the BookImage and end fills it, so the end callback relies on the last image
        // in the list being the one just opened.
        binary.setTextElementListener(new TextElementListener()
        {
            @Override
            public void end(String body)
            {
                // Base64.DEFAULT accepts the line breaks that base64 blocks usually contain.
                byte[] data = Base64.decode(body, Base64.DEFAULT);
                BookImage lastImage = book.images.get(book.images.size() - 1);
                // BitmapFactory.decodeByteArray returns null for data it cannot decode, so such an
                // image keeps a null bitmap.
                lastImage.setBitmap(BitmapFactory.decodeByteArray(data, 0,
                        data.length));
            }

            @Override
            public void start(Attributes attributes)
            {
                // The id attribute is passed for both constructor arguments; findImage later
                // matches on href.
                book.images.add(new BookImage(attributes.getValue("id"),
                        attributes.getValue("id")));
                System.out.println("load binary " + attributes.getValue("id"));
            }
        });
    }

    private BookImage findImage(String href)
    {
        for (BookImage image : book.images)
        {
            // Matches when the stored href is a substring of the reference, so "#cover.jpg" finds
            // an image with href "cover.jpg"; the first hit in list order wins.
            if (href.contains(image.href))
            {
                return image;
            }
        }
        // On no match the miss is logged and null goes back to the caller, which stores it on the
        // image node.
        System.out.println("not found image " + href);
        return null;
    }

}
