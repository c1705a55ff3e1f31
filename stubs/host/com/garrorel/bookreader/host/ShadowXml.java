// Stand-in for the phone's native Expat SAX parser behind android.util.Xml.parse, which
// Robolectric's host lacks: the same namespace-aware SAX parse, done by the JDK's parser.
package com.garrorel.bookreader.host;

import android.util.Xml;

import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws Exception {
        parse(new StringReader(xml), contentHandler);
    }

    @Implementation
    protected static void parse(Reader in, ContentHandler contentHandler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(contentHandler);
        reader.parse(new InputSource(in));
    }
}
