/*
 * Reads an EPUB zip in stages: container.xml names the package document, the package document
 * fills the metadata, manifest, spine and guide lists, the NCX file becomes a NavPoint tree in
 * book.navigation, and image manifest entries become BookImage objects in book.images. Later,
 * loadSection or loadNavPoint pull-parses one XHTML file into a tree of BookSection nodes, keeping
 * a current node that block start tags descend into and their end tags climb out of. init must run
 * first, because rootfile, items and spineItems back every path lookup and section move that
 * follows.
 */
package com.garrorel.bookreader.book.epub;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.garrorel.bookreader.book.BookImage;
import com.garrorel.bookreader.book.content.NavPoint;
import com.garrorel.bookreader.book.data.BookAuthor;
import com.garrorel.bookreader.book.sections.BookSection;
import com.garrorel.bookreader.book.sections.EmptyLine;
import com.garrorel.bookreader.book.sections.Image;
import com.garrorel.bookreader.book.sections.Paragraph;
import com.garrorel.bookreader.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EpubParser {
	
	private EpubBook book;
	private ZipFile zipFile;
	
	private static final String OPF_URI = "http://www.idpf.org/2007/opf";	
	private static final String CONTAINER_URI = "urn:oasis:names:tc:opendocument:xmlns:container";
	
	/**
	 * Zip path of the package document, taken from container.xml; getFileName resolves every
	 * manifest href against its directory, so it stays null until parseContainer has run.
	 */
	private String rootfile;
	/**
	 * Filled from meta elements with name stored as id and content as href; only getCoverImage
	 * reads it.
	 */
	public ArrayList<ManifestItem> metadata = new ArrayList<ManifestItem>();
	public ArrayList<ManifestItem> items = new ArrayList<ManifestItem>();
	/**
	 * Manifest ids in reading order; first, next and previous section lookups all walk this list.
	 */
	public ArrayList<String> spineItems = new ArrayList<String>();
	public ArrayList<ReferenceItem> references = new ArrayList<ReferenceItem>();
	/**
	 * Set by loadSection before the section is parsed, so it holds the id even when parsing then
	 * fails.
	 */
	public String lastSectionId;
	
	static boolean inDebug = true;
	static String tag = "EpubParser";
	
	public EpubParser(EpubBook book, ZipFile zipFile) {
    	super();
    	this.book = book;
    	this.zipFile = zipFile;
    }
	
    public static void log(String message)
    {
      if (inDebug) {
      }
    }   
        

    /**
     * With justInfo true only container and package document are read, leaving navigation, images
     * and fonts unloaded. Read failures of either file propagate; XML errors inside them are only
     * printed, leaving the lists partly filled.
     */
    public boolean init(boolean justInfo) throws Exception {
    	long starttime = System.currentTimeMillis();
    	
    	String containerText = FileUtils.readZipTextFile(zipFile, "META-INF/container.xml");
    	parseContainer(containerText);
    	if(rootfile == null) {
    		log("Rootfile is null");
    		return false;
    	}
    	String contentText = FileUtils.readZipTextFile(zipFile, rootfile);
    	parseContent(contentText);
    	if(items == null ) {
    		log("Items is null");
    		return false;
    	}

    	if(justInfo) {
    		return true;
    	}

    	// parseToc falls back to getFirstSectionId, so the spine must already be filled; images
    	// are loaded before any section parse because findImage scans book.images.
    	parseToc();

    	loadImages();    	 
    	loadFonts();    	
    	
    	log("load epub in " + (System.currentTimeMillis() - starttime));
    	if(inDebug) {
            ArrayList<NavPoint> flatList = book.navigation.getFullList();
            log("Navigation size: " + flatList.size());
    	}
    	return true;
    }
    	
    
    /**
     * The listener fires for each container/rootfiles/rootfile element, so with several rootfiles
     * the last full-path wins.
     */
    private void parseContainer(final String contentText) {
        RootElement root = new RootElement(CONTAINER_URI, "container");
        Element rf = root.getChild(CONTAINER_URI, "rootfiles").getChild(CONTAINER_URI, "rootfile");
        rf.setStartElementListener(new StartElementListener() {
			
			@Override
			public void start(Attributes attributes) {
				rootfile = attributes.getValue("full-path");				
			}
		});
       
    	try {
    		Xml.parse(contentText, root.getContentHandler());   	
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    
    private void parseContent(final String contentText) {

    	RootElement root = new RootElement(OPF_URI, "package");
    
    	Element metadataItem  = root.getChild(OPF_URI, "metadata");
    	Element manifestItem  = root.getChild(OPF_URI, "manifest");
    	Element spineItem = root.getChild(OPF_URI, "spine");
    	Element guideItem  = root.getChild(OPF_URI, "guide");
    	    	    	
    	// Title, creator and description are matched in the Dublin Core namespace, the rest in the
    	// OPF namespace.
    	metadataItem.getChild("http://purl.org/dc/elements/1.1/", "title").setEndTextElementListener(new EndTextElementListener()  {
			@Override
			public void end(String body) {
				book.titleInfo.title = body;			
			}
		});
    	
    	metadataItem.getChild("http://purl.org/dc/elements/1.1/", "creator").setEndTextElementListener(new EndTextElementListener()  {
			@Override
			public void end(String body) {
				// Several creators are joined with spaces into firstName; creators "A" then "B"
				// give "A B".
				if(book.titleInfo.author.firstName != null)
					book.titleInfo.author.firstName += " " + body;
				else 
					book.titleInfo.author.firstName = body;
			}
		});
    	
    	metadataItem.getChild("http://purl.org/dc/elements/1.1/", "description").setEndTextElementListener(new EndTextElementListener()  {
			@Override
			public void end(String body) {
				book.titleInfo.annotation = body;			
			}
		});

    	
    	metadataItem.getChild(OPF_URI, "meta").setStartElementListener(new StartElementListener() {			
			@Override
			public void start(Attributes attr) {
				metadata.add(new ManifestItem(attr.getValue("name"), attr.getValue("content"), null));	
			}
		});
    
    	
    	// Hrefs are kept as written, relative to the package document's directory; findItemByHref
    	// compares against these raw strings.
    	manifestItem.getChild(OPF_URI, "item").setStartElementListener(new StartElementListener() {			
			@Override
			public void start(Attributes attr) {
				items.add(new ManifestItem(attr.getValue("id"), attr.getValue("href"), attr.getValue("media-type")));	
			}
		});
    	
    	spineItem.getChild(OPF_URI, "itemref").setStartElementListener(new StartElementListener() {			
			@Override
			public void start(Attributes attr) {
				spineItems.add(attr.getValue("idref"));	
			}
		});    	
    	
    	guideItem.getChild(OPF_URI, "reference").setStartElementListener(new StartElementListener() {			
			@Override
			public void start(Attributes attr) {
				references.add(new ReferenceItem(attr.getValue("href"), attr.getValue("title"), attr.getValue("type")));	
			}
		});
    	
       
    	try {
    		Xml.parse(contentText, root.getContentHandler());   	
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    		            	
    }
    

	/**
	 * The TOC file is the manifest item with id "ncx", else "toc" (case-insensitive), else
	 * "toc.ncx" beside the package document. Each navPoint start tag raises level and makes the
	 * new point current, and its end tag returns to the parent, so the tree mirrors the nesting
	 * and top-level entries get level 1 under the level-0 root.
	 */
	private void parseToc() throws XmlPullParserException, IOException {			
	    NavPoint current;
	    String cur_tag = "";
        boolean isNav = false;	        
        String path;
        
        ManifestItem toc = findItem("ncx");
        if (toc == null)
        	toc = findItem("toc");
        if (toc == null)
        	path = getFileName("toc.ncx");
        else
        	path = getFileName(toc.href);
        
        current =  new NavPoint(null, "root", 0, 0);
        book.navigation = current;        
        // A book without its TOC file opens with empty contents.
        ZipEntry te = zipFile.getEntry(path);
        if (te == null)
        	return;
        InputStream is = zipFile.getInputStream(te);	                
        XmlPullParser xpp = Xml.newPullParser();
        xpp.setInput(is, "utf-8");
        	        	        	        	        
        NavPoint prev = current;
        int level = 0;
        
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
	          switch (eventType) {
	          case XmlPullParser.START_DOCUMENT:
	            break;
	          case XmlPullParser.START_TAG:
	            cur_tag = xpp.getName();         
	            // isNav limits navPoint handling to the navMap, so navPoint-like tags elsewhere
	            // add nothing to the tree.
	            if(cur_tag.equalsIgnoreCase("navMap")) {
	          	  isNav = true;
	            }       	            	         	                  	             	            	         
	            
	            if (isNav) {  	         	              	         
		            if(cur_tag.equalsIgnoreCase("navPoint")) {	                              
		            	level++;
		                // playOrder must be a decimal integer; a missing or non-numeric value
		                // makes Integer.valueOf throw and the whole TOC parse fails.
		                NavPoint newNav = new NavPoint(current, xpp.getAttributeValue(null, "id"), Integer.valueOf(xpp.getAttributeValue(null, "playOrder")), level);
		                if(current != null)	    	     	              
		                	current.addChild(newNav);
		                current = newNav;	              	              	                  	      
		             }
		             else if(cur_tag.equalsIgnoreCase("content")) {
		            	 // The lookup uses current.src as setSrc stored it and matches manifest
		            	 // hrefs case-insensitively; with no match the entry opens the first spine
		            	 // item, which throws if the spine is empty.
		            	 current.setSrc(xpp.getAttributeValue(null, "src"));
		          	  	 ManifestItem item = findItemByHref(current.src);
			          	 if(item != null)
			          		 current.sectionId = item.id;	          	  
			          	 else
			          		 current.sectionId = getFirstSectionId();
		             }        	        
	             
	            }          
	            break;
	          case XmlPullParser.END_TAG:
	            cur_tag = xpp.getName();
	            if (cur_tag.equalsIgnoreCase("navMap"))  {
	       	      isNav = false;
	            }       	            	            
	            
	            if (isNav) {
		            if(cur_tag.equalsIgnoreCase("navPoint")) {
		            	// level and current move back together so the next sibling gets the same
		            	// level and parent.
		            	level--;
			            if(current != null)
			            	current = current.getParent();
		            }
	            }
	            // Text after an end tag, such as the indentation after </text>, is no label.
	            cur_tag = "";
	            break;
	          case XmlPullParser.TEXT:
	         	 // cur_tag holds the name of the last start tag until an end tag clears it, so
	         	 // only text inside a text tag is used as the label.
	         	 if(cur_tag.equalsIgnoreCase("text")) {
	         		 // Tabs are dropped, newlines become spaces and soft hyphens (U+00AD) are
	         		 // removed, so labels read as one line.
	         		 String text = xpp.getText().replaceAll("\t", "").replaceAll("\n", " ").replaceAll(String.valueOf('\u00ad'), "");	         		 
	         		 if(current != null) {
	         		 	current.setText(text);	         		 	  
	         		 }
	         	 }        	       	        	        	        	
	        }
	        eventType = xpp.next();
        }
        is.close();
	}  
	

	/**
	 * Case-insensitive, first match wins, null when no manifest id matches.
	 */
	private ManifestItem findItem(String id) {
		for(ManifestItem item : items) {
			 if(item.id.equalsIgnoreCase(id))
				 return item;
		}
		return null;
	}
	
	
	/**
	 * An id absent from the manifest leaves item null and the href access throws.
	 */
	public void loadSection(BookSection section, String sectionId) throws Exception {
		if(sectionId == null) 
			throw new Exception("Section id is null");
		
		lastSectionId = sectionId; 			
		ManifestItem item = findItem(sectionId);
		parseSection(section, item.href);
	}
	

	/**
	 * Throws IndexOutOfBoundsException when the spine is empty.
	 */
	public String getFirstSectionId() {
		return spineItems.get(0);
	}
	
	
	/**
	 * Spine [a, b, c]: "b" gives "c"; "c", an unknown id or null give null.
	 */
	public String getNextSectionId(String sectId) {
		if(sectId != null)
		for(int i = 0; i < spineItems.size(); i++) {
			String item = spineItems.get(i);
			if(item.equalsIgnoreCase(sectId)) {
				if(i < spineItems.size() - 1)
					return spineItems.get(i+1);
				else return null;
			}
		}	 
		return null;
	}


	/**
	 * Spine [a, b, c]: "b" gives "a"; "a", an unknown id or null give null.
	 */
	public String getPrevSectionId(String sectId) {
		if(sectId != null)
		for(int i = 0; i < spineItems.size(); i++) {
			String item = spineItems.get(i);
			if(item.equalsIgnoreCase(sectId) && i > 0) {
				return spineItems.get(i-1);
			}
		}
		return null;
	}
	
	
	/**
	 * path is a manifest href, resolved through getFileName. Nodes are added beneath root;
	 * currentSection is the node that receives text and style toggles.
	 */
	public void parseSection(BookSection root, String path) throws Exception {		
		BookSection currentSection;
		log("parse section: " + path);
		
    	ZipEntry te   = zipFile.getEntry(getFileName(path));
	    InputStream is = zipFile.getInputStream(te);	                
	    XmlPullParser xpp = Xml.newPullParser();
	    xpp.setInput(is, "utf-8");  
	    
	    try {
	    	// XHTML content uses &nbsp;, which is not one of XML's predefined entities, so the
	    	// parser needs this replacement text for it. The DOCTYPE is not processed, so entities
	    	// it declares are not read. Failures here are only logged, and the file is parsed
	    	// anyway.
	    	xpp.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
	        xpp.defineEntityReplacementText("nbsp", "\u00A0");
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	    currentSection = root;
	    String cur_tag;
	    // Counts every start tag in the file, head included, so fallback ids such as
	    // "Text/ch1.xhtml_42" are unique within one file.
	    int counter = 0;
	    Boolean inBody = false;
	    
	    int eventType = xpp.getEventType();
	    int liLevel = 0;
	    
	    while (eventType != XmlPullParser.END_DOCUMENT) {
	          switch (eventType) {
	          case XmlPullParser.START_DOCUMENT:
	            break;
	          case XmlPullParser.START_TAG:
	        	  counter++;
		          cur_tag = xpp.getName();         
		          // Nothing before body, such as the head's title text, reaches the tree, since
		          // every branch below needs inBody.
		          if(cur_tag.equalsIgnoreCase("body")) {
		        	  inBody = true;
		          }       	            	         	                  	             	            	         
		            
		         if (inBody) {  	         	              	         
		        	 
			            // addChild(...).getParent() adds an empty line beside the heading and
			            // stays on the current node; the heading paragraph itself becomes current
			            // until its end tag, which climbs out and adds another empty line after
			            // it.
			            if(cur_tag.equalsIgnoreCase("h4") || cur_tag.equalsIgnoreCase("h3") || cur_tag.equalsIgnoreCase("h2") || cur_tag.equalsIgnoreCase("h1")) {	                              
			              	 currentSection = currentSection.addChild(new EmptyLine()).getParent();
		            		 	
			            	 String id = xpp.getAttributeValue(null, "id");
			            	 if(id == null)
			            		 id = path + "_" + counter;
			            	 
			            	 Paragraph p = new Paragraph(null, id);
			            	 currentSection = currentSection.addChild(p);
			            	 p.setBold(true);
			            	 p.setSize(2);
			            	 p.setAlign(Paint.Align.CENTER);
			            	 p.setFillWidth(false);
			            	 p.setHyphenator(false);
		            	 
			             }
			            else if(cur_tag.equalsIgnoreCase("br") || cur_tag.equalsIgnoreCase("hr")) {	                              
			            	// line breaks are handled on the closing tag
			             }
			            else if(cur_tag.equalsIgnoreCase("h5") || cur_tag.equalsIgnoreCase("h6")) {	                              
			              	 currentSection = currentSection.addChild(new EmptyLine()).getParent();
		            		 	
			            	 String id = xpp.getAttributeValue(null, "id");
			            	 if(id == null)
			            		 id = path + "_" + counter;
			            	 
			            	 Paragraph p = new Paragraph(null, id);
			            	 currentSection = currentSection.addChild(p);
			            	 p.setAlign(Paint.Align.CENTER);
			            	 p.setFillWidth(false);
			            	 p.setHyphenator(false);
		            	 
			             }
			            else if(cur_tag.equalsIgnoreCase("p") || cur_tag.equalsIgnoreCase("div")) {	                              
			            	String id = xpp.getAttributeValue(null, "id");
			            	 if(id == null)
			            		 id = path + "_" + counter;
			            	 
			            	Paragraph p = new Paragraph(null, id);
			            	currentSection = currentSection.addChild(p);			            	 
			            }			            
			            else if(cur_tag.equalsIgnoreCase("li")) {	                              
			            	String id = xpp.getAttributeValue(null, "id");
			            	 if(id == null)
			            		 id = path + "_" + counter;
			            	 
			            	Paragraph p = new Paragraph(null, id);
			            	currentSection = currentSection.addChild(p);	
			            	liLevel++;
			            	p.setIndent(liLevel);
			            	p.addText("\u2022");				            	 
			            }  				                   
			            else if(cur_tag.equalsIgnoreCase("img")) {
			            	Image img = new Image(xpp.getAttributeValue(null, "src"), xpp.getAttributeValue(null, "alt"));			            	
			            	img.image = findImage(img.href);
			            	currentSection = currentSection.addChild(img);
			            }
			            else if(cur_tag.equalsIgnoreCase("b") || cur_tag.equalsIgnoreCase("strong")) {
			            	if(currentSection instanceof Paragraph) {
			            		((Paragraph)currentSection).setBold(true);
			            	}	
			            } 
			            else if(cur_tag.equalsIgnoreCase("i") || cur_tag.equalsIgnoreCase("em")) {			            				 
			            	if(currentSection instanceof Paragraph) {
			            		((Paragraph)currentSection).setItalic(true);
			            	}		            	 
			            }
			            else if(cur_tag.equalsIgnoreCase("sup")) {		            				
			            	if(currentSection instanceof Paragraph) {
			            		((Paragraph)currentSection).setSup(true);
			            	}		            	 
			            }
			            else if(cur_tag.equalsIgnoreCase("sub")) {
			            	if(currentSection instanceof Paragraph) {
			            		((Paragraph)currentSection).setSub(true);
			            	}		            	 
			            }
			            else if(cur_tag.equalsIgnoreCase("pre") || cur_tag.equalsIgnoreCase("tt")) {
			            	if(currentSection instanceof Paragraph) {
			            		((Paragraph)currentSection).setMono(true);
			            	}
			            }
			            else if(cur_tag.equalsIgnoreCase("strike") || cur_tag.equalsIgnoreCase("s")) {
			            	if(currentSection instanceof Paragraph) {
			            		((Paragraph)currentSection).setStrike(true);
			            	}		            	 
			            }
			            else if(cur_tag.equalsIgnoreCase("u")) {
			            	if(currentSection instanceof Paragraph) {
			            		((Paragraph)currentSection).setUnderline(true);
			            	}		            	 
			            }
			            else if(cur_tag.equalsIgnoreCase("small")) {
			            	if(currentSection instanceof Paragraph) {
			            		((Paragraph)currentSection).setSize(-2);
			            	}		            	 
			            }
			            else if(cur_tag.equalsIgnoreCase("big")) {
			            	if(currentSection instanceof Paragraph) {
			            		((Paragraph)currentSection).setSize(2);
			            	}		            	 
			            }		       
			            else if(cur_tag.equalsIgnoreCase("a")) {
			            	// Every "../" is removed so "../Text/ch2.xhtml" becomes
			            	// "Text/ch2.xhtml", the form manifest hrefs take relative to the
			            	// package document; with no matching manifest item the link carries no
			            	// NavPoint.
			            	String href = xpp.getAttributeValue(null, "href");
			            	if(href != null) {
			            		href = href.replace("../", "");
			            		String title = xpp.getAttributeValue(null, "title");
				            	NavPoint np = new NavPoint(null, null, 0, 0);
				            	np.setSrc(href);
				            	ManifestItem item = findItemByHref(np.src);
				            	if(item == null)
				            		np = null;
				            	else 
				            		np.sectionId = item.id;
					           		            
				            	if(currentSection instanceof Paragraph) {
				            		((Paragraph)currentSection).setLink(href, title, np);
				            	}		            	 
			            	}
			            }
		        }  	        	        
	            break;
	          case XmlPullParser.END_TAG:
	            cur_tag = xpp.getName();
	            if (cur_tag.equalsIgnoreCase("body"))  {
	       	      inBody = false;
	       	      currentSection = currentSection.getParent();
	            }       	            	            
	            
	            if (inBody) {
		            if(cur_tag.equalsIgnoreCase("h4") || cur_tag.equalsIgnoreCase("h3") || cur_tag.equalsIgnoreCase("h2") || cur_tag.equalsIgnoreCase("h1")|| cur_tag.equalsIgnoreCase("h5") || cur_tag.equalsIgnoreCase("h6")) {
		            	// Climbs out of the heading paragraph, then adds the trailing empty line
		            	// at that level.
		            	currentSection = currentSection.getParent();
		            	currentSection = currentSection.addChild(new EmptyLine()).getParent();
	
		            }
		            else if(cur_tag.equalsIgnoreCase("br") || cur_tag.equalsIgnoreCase("hr")) {
		            	// The current paragraph ends at the break: a new paragraph is built from
		            	// it, added beside it under the same parent and made current, so following
		            	// text starts a new line. Outside a paragraph an empty line is added
		            	// instead.
		            	if(currentSection instanceof Paragraph) {
			            	Paragraph prevParagraph = new Paragraph((Paragraph)currentSection);
		            		currentSection = currentSection.getParent();
			            	currentSection = currentSection.addChild(prevParagraph);
		            	}
		            	else
		            		currentSection = currentSection.addChild(new EmptyLine()).getParent();
		                
		            }
		            else if(cur_tag.equalsIgnoreCase("p") || cur_tag.equalsIgnoreCase("div")) {
		            	// Closes the paragraph pushed by the matching start tag; the start and end
		            	// branches must stay paired or later text lands on the wrong node.
		            	currentSection = currentSection.getParent();
		            }
			        else if(cur_tag.equalsIgnoreCase("li")) {
			        	currentSection = currentSection.getParent();
			        	liLevel--;
				    }			                
					else if(cur_tag.equalsIgnoreCase("img")) {
						// Climbs out of the Image pushed at the start tag.
						currentSection = currentSection.getParent();
				    }
					else if(cur_tag.equalsIgnoreCase("b") || cur_tag.equalsIgnoreCase("strong")) {
					     if(currentSection instanceof Paragraph) {
									((Paragraph)currentSection).setBold(false);
					    }		            	 
					}
				    else if(cur_tag.equalsIgnoreCase("i") || cur_tag.equalsIgnoreCase("em")) {
				    	if(currentSection instanceof Paragraph) {
				    			((Paragraph)currentSection).setItalic(false);
	 		            }
				    }
					else if(cur_tag.equalsIgnoreCase("sup")) {
						if(currentSection instanceof Paragraph) {
							((Paragraph)currentSection).setSup(false);
		            	}		            	 
					}
					else if(cur_tag.equalsIgnoreCase("sub")) {
						if(currentSection instanceof Paragraph) {
							((Paragraph)currentSection).setSub(false);
		            	}
					}
					else if(cur_tag.equalsIgnoreCase("pre") || cur_tag.equalsIgnoreCase("tt")) {
						if(currentSection instanceof Paragraph) {
							((Paragraph)currentSection).setMono(false);
		            	}
					}
					else if(cur_tag.equalsIgnoreCase("strike") || cur_tag.equalsIgnoreCase("s")) {
						if(currentSection instanceof Paragraph) {
							((Paragraph)currentSection).setStrike(false);
			            }	
					}
					else if(cur_tag.equalsIgnoreCase("u")) {
					    if(currentSection instanceof Paragraph) {
					    	((Paragraph)currentSection).setUnderline(false);
	 		            }	
					}
					else if(cur_tag.equalsIgnoreCase("small")) {
						if(currentSection instanceof Paragraph) {
			            	((Paragraph)currentSection).setSize(2);
			            }		            	 
					}
					else if(cur_tag.equalsIgnoreCase("big")) {
						if(currentSection instanceof Paragraph) {
							((Paragraph)currentSection).setSize(-2);
		            	}		            	 
					}		    
					else if(cur_tag.equalsIgnoreCase("a")) {
							 
						if(currentSection instanceof Paragraph) {
							((Paragraph)currentSection).removeLink();
						}		            	 
					}
	       	        	        	        	
		            
	            }
	         break;
	          case XmlPullParser.TEXT:
		        if (inBody) {
		         	  
		         	 // Text is normalized as in parseToc and appended only to a Paragraph, so
		         	 // whitespace between blocks directly under body is dropped.
		         	 String text = xpp.getText().replaceAll("\t", "").replaceAll("\n", " ").replaceAll(String.valueOf('\u00ad'), "");
		         		 
		         	 if(currentSection instanceof Paragraph) {
		         			((Paragraph)currentSection).addText(text);
		         	 }		         		 
		        }        	       	        	        	        	
		        break;
	        }
	        eventType = xpp.next();
        }		
        is.close();
	}


	private void loadFonts() {
	}

	/**
	 * Takes manifest items whose media-type contains "image/"; a failure on one item is printed
	 * and that image is skipped.
	 */
	private void loadImages() {
		for(ManifestItem item : items) {
			if(item.type.contains("image/")) {
				try {
					 BookImage bookImage = new BookImage(item.id, item.href);
					 bookImage.zipFile = zipFile;
					 bookImage.filename = getFileName(item.href);
					 book.images.add(bookImage);
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}		
	}

	
    /**
     * Needs rootfile set. With rootfile "OEBPS/content.opf", "Text/ch1.xhtml" becomes
     * "OEBPS/Text/ch1.xhtml". URI.getPath then decodes escapes and drops any fragment, so
     * "a%20b.xhtml#p3" becomes "a b.xhtml"; a string URI rejects, such as one with a raw space, is
     * returned joined but undecoded.
     */
    private String getFileName(String filename) {
    	File file = new File(rootfile); 
    	String parent = file.getParent();
    	String result;
    	if(parent == null) 
    		result = filename;
    	else 
    			result = parent + File.separator + filename;
    	
    	try{
        	URI fileURI  = new URI(result);
        	result = fileURI.getPath();
    	} catch (URISyntaxException e) {
    		e.printStackTrace();
    	}

    	return result;
    }

    
    private BookImage findImage(String href) {
    	for(BookImage img : book.images)
    		if(href.contains(img.href)) {
    			return img;
    		}
    	log("not found image " + href);
    	return null;
    }
    

	/**
	 * Looks the point up by src rather than by its sectionId; a src with no manifest match leaves
	 * item null and throws.
	 */
	public void loadNavPoint(BookSection section, NavPoint point) throws Exception {
		ManifestItem item = findItemByHref(point.src);
		loadSection(section, item.id);		
	}
	
	
	/**
	 * Exact case-insensitive comparison with no path normalization; first match or null.
	 */
	private ManifestItem findItemByHref(String href) {
		for(ManifestItem item : items) {
			 if(item.href.equalsIgnoreCase(href))
				 return item;
		}
		return null;
	} 
	
	
	/**
	 * Cover lookup order: a meta named cover pointing at a manifest id; only when no such meta
	 * exists, a guide reference of type cover; then cover.jpg beside the package document. Returns
	 * null when all three fail.
	 */
	public Bitmap getCoverImage() {
		String coverId = null;
		String href = null;
		for(ManifestItem item : metadata) {
			// meta entries are stored with name as id and content as href. For example,
			// name="cover" content="img1" gives coverId "img1". A meta with no name has no id.
			if("cover".equalsIgnoreCase(item.id)) {
				coverId = item.href;
				break;
			}
		}

		if(coverId == null) {
			for(ReferenceItem item : references) {
				if(item.type.equalsIgnoreCase("cover")) {
					href = item.href;
					break;
				}
			}
		}
		else {
			for(ManifestItem item : items) {
				if(item.id.equalsIgnoreCase(coverId)) {
					href = item.href;
					break;
				}
			}		
		}
		
		if(href == null) {
			if(zipFile.getEntry(getFileName("cover.jpg")) != null)
				href = "cover.jpg";
		}
	
		if(href == null)
			return null;
				
		// Only the zip and the resolved path are needed to read the bitmap, so no manifest id is
		// given.
		BookImage bookImage = new BookImage(null, href);
		bookImage.zipFile = zipFile;
		bookImage.filename = getFileName(href);
		return bookImage.getBitmap();
	}

 
}
