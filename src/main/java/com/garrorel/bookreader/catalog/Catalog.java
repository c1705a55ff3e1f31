/*
 * Keeps one shared, lazily created list of books (items) that mixes catalog books with local book
 * files, and loads it at construction. The catalog comes from the saved catalog file or, failing
 * that, the bundled asset, then user state is applied and downloaded files are checked. A refresh
 * fetches the list of catalogs and walks them in order, parsing each catalog's main and
 * recommended zips into serverItems while descriptions go to the database. After the last catalog,
 * checkNews merges serverItems into items, the catalog file is rewritten and the listener gets the
 * count of new books. The updating flag keeps refreshes from overlapping.
 */
package com.garrorel.bookreader.catalog;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.sax.TextElementListener;
import android.util.Xml;

import com.bugsense.trace.BugSenseHandler;
import com.garrorel.bookreader.app.Dependence;
import com.garrorel.bookreader.app.MyApp;
import com.garrorel.bookreader.book.data.BookShortInfo;
import com.garrorel.bookreader.catalog.db.BookInfo;
import com.garrorel.bookreader.catalog.db.BookInfoDataSource;
import com.garrorel.bookreader.listeners.RequestCompleteListener;
import com.garrorel.bookreader.listeners.RequestZipCompleteListener;
import com.garrorel.bookreader.net.DownloadResult;
import com.garrorel.bookreader.net.ServerApi;
import com.garrorel.bookreader.utils.FileUtils;
import com.garrorel.bookreader.utils.ListUtils;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

public class Catalog {
	/**
	 * Created by the first getInstance call and kept from then on.
	 */
	private static Catalog instance;

	/**
	 * Written by saveCatalog with full catalog data for every non-local book.
	 */
	private static final String CATALOG_FILE = Dependence.DATA_BASE_DIR + "catalog.xml";
	/**
	 * Written by save and saveAsync with per-user state: local books, and catalog books whose
	 * status is not SERVER.
	 */
	private static final String USER_ITEMS_FILE = Dependence.DATA_BASE_DIR + "user_items.xml";
	
	/**
	 * The merged list of catalog books and local books that every lookup, save and merge works on.
	 */
	public ArrayList<BookItem> items = new ArrayList<BookItem>();
	/**
	 * Books parsed from the zips of the refresh in progress. It is cleared when a list arrives,
	 * after the merge and when a download fails, so it never carries books from an earlier
	 * refresh.
	 */
	private ArrayList<BookItem> serverItems = new ArrayList<BookItem>();
	/**
	 * Catalogs from the last list response, in document order; updateCatalogs walks them by index.
	 */
	private ArrayList<CatalogItem> catalogList = new ArrayList<CatalogItem>();
	/**
	 * True from the start of a refresh until it ends by merge, failed download or empty list;
	 * while true, loadList returns at once.
	 */
	private boolean updating = false;
	/**
	 * Opened in the constructor; holds book descriptions keyed by book id.
	 */
	private BookInfoDataSource datasource;
	/**
	 * The listener of the refresh in progress, replaced only when a new refresh starts.
	 */
	LoadCompleteListener loadCompleteListener;
	static boolean inDebug = true;
	static String tag = "Catalog";

	/**
	 * The datasource is opened before load because parsing the bundled asset writes descriptions
	 * into it.
	 */
	private Catalog() {		
	    datasource = new BookInfoDataSource(MyApp.getContext());
	    datasource.open();
		load();
	}
	
	/**
	 * Synchronized so concurrent first calls build only one instance; that first call does all
	 * file loading on the caller's thread.
	 */
	public static synchronized Catalog getInstance() {
		if (instance == null) {
			instance = new Catalog();
		}
		return instance;
	}
	
	public static void log(String msg) {
		if (inDebug) {
		}
	}
	
	/**
	 * A call made while a refresh runs returns without keeping its listener, so that caller gets
	 * no onLoadComplete.
	 */
	public void loadList(LoadCompleteListener loadCompleteListener) {
		log("load lists");
		if (updating) {
			log("updating in process!");
			return;						
		} else {
			updating = true;
			this.loadCompleteListener = loadCompleteListener;
		}
		ServerApi.getInstance().requestCatalogList(new RequestCompleteListener() {
			@Override
			public void onRequestComplete(String response, DownloadResult downloadResult) {
				if (downloadResult == DownloadResult.OK) {
					// The catalog list must be parsed before updateCatalogs(0) indexes into it.
					// serverItems is emptied so the merge sees only books fetched in this run.
					parseCatalogList(response);
                    serverItems.clear();
				}
				// Without a list of catalogs the refresh ends here, so a later one can run.
				if (downloadResult == DownloadResult.OK && catalogList.size() > 0)
					updateCatalogs(0);														
				else
					updating = false;
			}			
		});	
	}
	
	/** 
	 * Load from CATALOG_FILE or, if it is missing, from the bundled catalog.xml asset,
	 * then apply USER_ITEMS_FILE
	 */
	private synchronized void load() {
		log("load");
		if (FileUtils.checkFile(CATALOG_FILE)) {
			try {
				parseCatalog(FileUtils.readerFile(CATALOG_FILE));
			} catch (Exception e) {
				e.printStackTrace();
				BugSenseHandler.log("load", e);
			}
		} else {
			// If the asset can't be read, items stays empty until user items or a refresh add
			// books.
			String internalCatalog = ServerApi.getInstance().readAsset("catalog.xml"); 
            if (internalCatalog != null) {
            	parseInternalCatalog(internalCatalog);
            }			
		}
		
		// User items come after the catalog because their id entries update books the catalog
		// already added.
		if (FileUtils.checkFile(USER_ITEMS_FILE)) {
			try {
				parseUserItems(FileUtils.readerFile(USER_ITEMS_FILE));				
			} catch (Exception e) {
				e.printStackTrace();
				BugSenseHandler.log("load", e);
			}
		} 
		
		// Runs last so statuses read from the user file are then corrected by what is on disk.
		checkDownloadedFiles();		
	}
	
	/**
	 * Fills items from the bundled asset like parseCatalog, but also stores each book's
	 * description in the database inside one transaction.
	 */
	private void parseInternalCatalog(String file) {
		RootElement root = new RootElement("catalog"); 
	    Element item = root.getChild("item");
	    item.setStartElementListener(new StartElementListener(){
	        public void start(Attributes attr) {
	        	items.add(new BookItem(
	        			Integer.valueOf(attr.getValue("id")),
	        			attr.getValue("purchaseId"),	        			
	        			attr.getValue("title"),
	        			attr.getValue("price"),
	        			ItemStatus.valueOf(attr.getValue("status")),
	        			attr.getValue("transactionHash"),
	        			attr.getValue("genre"),
	        			Integer.valueOf(attr.getValue("genreId")),
	        			attr.getValue("author"),
	        			Boolean.valueOf(attr.getValue("recommend"))
	        	));
	        }
	    });
	    // start appends a tag with an empty value to the newest item; end puts the trimmed text
	    // into that same tag, so each tag belongs to the item started just before it.
	    item.getChild("tag").setTextElementListener(new TextElementListener() {
			@Override
			public void end(String body) {
				ListUtils.getLast(ListUtils.getLast(items).tags).value = body.trim();
			}

			@Override
			public void start(Attributes attributes) {
				ListUtils.getLast(items).tags.add(new Tag(attributes.getValue("name"),""));
			}
	    });
	    item.getChild("description").setEndTextElementListener(new EndTextElementListener() {			
			@Override
			public void end(String body) {
				// The description is keyed by the id of the newest item, whose start handler has
				// already run.
				datasource.createInfo(ListUtils.getLast(items).id, body);
			}
		});
	    try {
	    	// Cleared first so the parsed file replaces the list instead of adding to it.
	    	items.clear();	    	
	    	datasource.database.beginTransaction();
			Xml.parse(file, root.getContentHandler());			
		    try {
		    	datasource.database.setTransactionSuccessful();
		    } finally {
		    	datasource.database.endTransaction();
		    }
		    
	    } catch (Exception e) {
			e.printStackTrace();			
		}				
	}	
	
	/**
	 * Overwrites USER_ITEMS_FILE; holding the instance lock keeps merges and deletes from changing
	 * items during the write.
	 */
	public synchronized void save() {
		log("save");
		FileOutputStream fOut = null;
        try {
        	fOut = new FileOutputStream(USER_ITEMS_FILE);
        	writeCatalogXml(fOut, true);        	            
        } catch (Exception e) {
            e.printStackTrace();  
            BugSenseHandler.log("save", e);
        } finally {
        	try {
        		if (fOut != null) {
        			fOut.close();
        		}
			} catch (Exception e) {
				e.printStackTrace();
				BugSenseHandler.log("save", e);
			}			
        }   
        log("save complete");
	}
	
	/**
	 * Overwrites CATALOG_FILE with full data for non-local books, so the next start can load the
	 * merged catalog without the network.
	 */
	private void saveCatalog() {
		log("saveCatalog");
		FileOutputStream fOut = null;
        try {
        	fOut = new FileOutputStream(CATALOG_FILE);
        	writeCatalogXml(fOut, false);            
        } catch (Exception e) {
            e.printStackTrace();
            BugSenseHandler.log("saveCatalog", e);
        } finally {
        	try {
        		if (fOut != null) {
        			fOut.close();
        		}
			} catch (Exception e) {				
				e.printStackTrace();
				BugSenseHandler.log("saveCatalog", e);
			}			
        }   
        log("saveCatalog complete");
	}
	
	/**
	 * Same output as save() but on a new thread. It takes the instance lock, so no merge or delete
	 * changes items while they are written.
	 */
	public void saveAsync() {
		log("saveAsync");
		new Thread(new Runnable() {			
			@Override
			public void run() {
				synchronized (Catalog.this) {
					FileOutputStream fOut = null;
			        try {
			        	fOut = new FileOutputStream(USER_ITEMS_FILE);
			        	writeCatalogXml(fOut, true);            
			        } catch (Exception e) {
			            e.printStackTrace();  
			            BugSenseHandler.log("saveAsync", e);
			        } finally {
			        	try {
			        		if (fOut != null) {
			        			fOut.close();
			        		}
						} catch (Exception e) {
							e.printStackTrace();
							BugSenseHandler.log("saveAsync", e);
						}			
			        }   
			        log("saveAsync complete");
				}
			}
		} ).start();		
	}
	
	/**
	 * Linear search that returns the first book with the id, or null when none matches.
	 */
	public synchronized BookItem getItemById(int itemId) {
		for (BookItem item : items) {
			if (item.id == itemId) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Integer.valueOf throws NumberFormatException for a non-numeric string before any search.
	 */
	public synchronized BookItem getItemById(String itemId) {
		int intId = Integer.valueOf(itemId); 
		for (BookItem item : items) {
			if (item.id == intId) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Searches the given list instead of items; checkNews uses it against serverItems.
	 */
	public BookItem getItemById(int itemId, ArrayList<BookItem> list) {
		for (BookItem item : list) {
			if (item.id == itemId) {
				return item;
			}			
		}
		return null;
	}
	
	public String getBookInfo(BookItem item) {
		// A book whose list gave no description has none.
		BookInfo info = datasource.getInfo(item.id);
		return info == null ? null : info.getInfo();
	}
	
	/**
	 * Case-insensitive match; the first match wins.
	 */
	public synchronized BookItem getItemByPurchaseId(String purchaseId) {
		for (BookItem item : items) {
			if (item.purchaseId.equalsIgnoreCase(purchaseId)) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * A local book leaves the list entirely. A catalog book stays listed but goes back to SERVER
	 * with zero progress and loses its downloaded file. Nothing is persisted until a save.
	 */
	public synchronized void deleteBook(BookItem bookItem) {		
		if (bookItem.isLocal()) {
			items.remove(bookItem);
		} else {
			bookItem.status = ItemStatus.SERVER;
			bookItem.downloadProgress = 0;
			FileUtils.deleteFile(Dependence.BOOKS_BASE_DIR + bookItem.getFilename());
		}
	}
	
	/**
	 * Loads catalog loadingList; its completion starts the next index, and the last one triggers
	 * the merge. With three catalogs the chain runs 0, 1, 2, and at 2, which equals size - 1, it
	 * merges.
	 */
	protected synchronized void updateCatalogs(int loadingList) {
		CatalogItem list = catalogList.get(loadingList);
		loadList(list, false, new ListCompleteListener() {			
			@Override
			public void onComplete(CatalogItem completedList) {
				// indexOf finds the very object passed to loadList, since CatalogItem keeps
				// Object's identity equals.
				int loadedIndex = Catalog.this.catalogList.indexOf(completedList);
				if (loadedIndex == Catalog.this.catalogList.size() - 1) {
					// The merge must read serverItems before it is cleared.
					int news = checkNews();
					serverItems.clear();					
					// Saved after the merge so the file holds the merged list.
					saveCatalog();
					// Cleared before the callback so the listener can start another refresh at
					// once.
					updating = false;
					if (loadCompleteListener != null) {
						loadCompleteListener.onLoadComplete(news);
					}					
				} else {
					updateCatalogs(loadedIndex + 1);
				}
			}
		});
	}
	
	/**
	 * Each catalog fetches two zips in order: the main list, then the recommended list.
	 * completeListener fires once per catalog: after the recommended step, or when a URL is null
	 * or no longer than 1 character. A failed download ends the whole refresh instead.
	 */
	private void loadList(final CatalogItem list, final boolean parseRecommend, final ListCompleteListener completeListener) {
		String listUrl;
		if (parseRecommend) {
			listUrl = list.recommendZipUrl;
		} else {
			listUrl = list.zipUrl;
		}
		// A URL that is null or has at most one character, such as "" or "-", counts as no list
		// and completes this step at once.
		if (listUrl != null && listUrl.length() > 1) {
			ServerApi.getInstance().requestCatalogZip(listUrl, new RequestZipCompleteListener() {
				@Override
				public void onRequestComplete(BufferedReader reader, DownloadResult downloadResult) {
					if (downloadResult == DownloadResult.OK) {
						if (parseRecommend) {
							parseList(reader, list.title, true);
							log("update complete recommend" + list.title);
							completeListener.onComplete(list);
						} else {
							parseList(reader, list.title, false);
							// The main list is done; the same catalog goes on to its recommended
							// list, which then calls completeListener.
							loadList(list, true, completeListener);
							log("update complete " + list.title);
						}
					} else {
						// A list that can't be fetched ends the refresh without a merge, so its
						// books are not taken for books gone from the server.
						serverItems.clear();
						updating = false;
						if (loadCompleteListener != null) {
							loadCompleteListener.onLoadComplete(0);
						}
						log("update complete failed" + list.title);
					}					
				}			
			});			
		} else {
			completeListener.onComplete(list);
			log("update complete " + list.title);
		}
	}
		
	/**
	 * Rebuilds items from the saved catalog file. It has no description handler, because
	 * getBookInfo reads descriptions from the database.
	 */
	private synchronized void parseCatalog(BufferedReader file) {
		RootElement root = new RootElement("catalog"); 
	    Element item = root.getChild("item");
	    item.setStartElementListener(new StartElementListener(){
	        public void start(Attributes attr) {
	        	items.add(new BookItem(
	        			Integer.valueOf(attr.getValue("id")),
	        			attr.getValue("purchaseId"),	        			
	        			attr.getValue("title"),
	        			attr.getValue("price"),
	        			ItemStatus.valueOf(attr.getValue("status")),
	        			attr.getValue("transactionHash"),
	        			attr.getValue("genre"),
	        			Integer.valueOf(attr.getValue("genreId")),
	        			attr.getValue("author"),
	        			Boolean.valueOf(attr.getValue("recommend"))
	        	));
	        }
	    });
	    // Same tag pairing as in parseInternalCatalog: start adds an empty tag to the newest item,
	    // end fills it.
	    item.getChild("tag").setTextElementListener(new TextElementListener() {
			@Override
			public void end(String body) {
				ListUtils.getLast(ListUtils.getLast(items).tags).value = body.trim();
			}

			@Override
			public void start(Attributes attributes) {
				ListUtils.getLast(items).tags.add(new Tag(attributes.getValue("name"),""));
			}
	    });	
	    try {
	    	// Cleared first so the file replaces the list.
	    	items.clear();	    	
			Xml.parse(file, root.getContentHandler());			
		} catch (Exception e) {
			e.printStackTrace();			
		}	
	}
		
	/**
	 * Applies USER_ITEMS_FILE on top of items. Entries with a filename are local books and are
	 * added only if the file still exists and can be read as a book. Entries with an id update the
	 * catalog book with that id.
	 */
	private synchronized void parseUserItems(BufferedReader file) {
		RootElement root = new RootElement("catalog"); 
	    Element item = root.getChild("item");
	    item.setStartElementListener(new StartElementListener(){
	        public void start(Attributes attr) {
	        	if (attr.getValue("filename") != null) {
	        		// A local book is kept only if its file exists and BookShortInfo can read it;
	        		// otherwise it is dropped, and the next save leaves it out of the file.
	        		if (FileUtils.checkFile(attr.getValue("filename"))
	        				&& BookShortInfo.getBookInfo(attr.getValue("filename")) != null) {
	        			items.add(new BookItem(attr.getValue("filename"), 
	        					               Long.valueOf(attr.getValue("lastRead"))));
	        		}	        						
				} else {
					// Looked up in items, which parseCatalog or parseInternalCatalog filled first.
					int id = Integer.valueOf(attr.getValue("id"));					
					BookItem item = getItemById(id);
					item.updateUserInfo(ItemStatus.valueOf(attr.getValue("status")),
        			   attr.getValue("transactionHash"),
        			   Integer.valueOf(attr.getValue("downloadProgress")),
        			   Long.valueOf(attr.getValue("lastRead")));					
				}	        	
	        }
	    });	    
	    try {		    			
			Xml.parse(file, root.getContentHandler());			
		} catch (Exception e) {
			e.printStackTrace();			
		}				
	}

	/**
	 * With onlyUserItems true, SERVER books are skipped and local books write only filename and
	 * lastRead. With it false, local books are skipped and catalog books also get price, title,
	 * genre, author, recommend and tags. So a USER_READY catalog book is written to both files, a
	 * local book only to the user file, and a SERVER book only to the catalog file.
	 */
	private void writeCatalogXml(OutputStream outStream, boolean onlyUserItems) {
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(outStream, "UTF-8");
	        serializer.startDocument("UTF-8", true);
	        serializer.startTag("", "catalog");

        	for (BookItem item : items) {
        		// && binds tighter than ||, so this reads as two separate conditions, one for each
        		// file type.
        		if (onlyUserItems && item.status == ItemStatus.SERVER ||
        		    !onlyUserItems && item.isLocal()) {
        			continue;
        		}
    			serializer.startTag("", "item");
    			if (item.isLocal()) {
    				serializer.attribute("", "filename", item.filename);
    				serializer.attribute("", "lastRead", String.valueOf(item.lastRead));
    			} else {
	    			serializer.attribute("", "id", String.valueOf(item.id));
	    			serializer.attribute("", "status", item.status.toString());
	    			serializer.attribute("", "transactionHash", item.transactionHash);
	    			serializer.attribute("", "downloadProgress", String.valueOf(item.downloadProgress));
	    			serializer.attribute("", "lastRead", String.valueOf(item.lastRead));
	    			if (!onlyUserItems) {
		    			serializer.attribute("", "price", item.price);
		    			serializer.attribute("", "purchaseId", String.valueOf(item.id));
		    			serializer.attribute("", "title", item.title);
		    			serializer.attribute("", "genre", item.genre);
		    			serializer.attribute("", "genreId", String.valueOf(item.genreId));
		    			serializer.attribute("", "author", item.author);
		    			serializer.attribute("", "recommend", String.valueOf(item.recommend));
	    			}
    			}
    			if (!onlyUserItems) {
	    			for (Tag tag : item.tags) {
	    				serializer.startTag("", "tag");
	    				serializer.attribute("", "name", String.valueOf(tag.name));
	    				serializer.text(tag.value);
	    				serializer.endTag("", "tag");
	    			}    			    			
    			}
    			serializer.endTag("", "item");
        	}

	        serializer.endTag("", "catalog");
	        serializer.endDocument();
	        // The stream is flushed here; the caller closes it.
	        outStream.flush();	        
		} catch (Exception e) {
			e.printStackTrace();
			BugSenseHandler.log("buildXml", e);
		}		
	}
	
	/**
	 * Merges serverItems into items and returns the count of new books. First it removes books the
	 * server no longer lists, but only SERVER books with an empty transaction hash. Then it adds
	 * unknown server books and updates known ones. For example, with items empty and server ids
	 * [5, 7, 5], 5 and 7 are added (news = 2), and the second 5 updates the first.
	 */
	private synchronized int checkNews() {
		log("start update");
		int news = 0;
		List<BookItem> forRemove = new ArrayList<BookItem>();
		for (BookItem item : items) {
			if (getItemById(item.id, serverItems) == null) {
				if (item.status == ItemStatus.SERVER && item.transactionHash.length() == 0) {
					forRemove.add(item);
				}
			}
		}
		
		log("remove old");
		// Removed after the scan, because removing from items while iterating it would throw
		// ConcurrentModificationException.
		for (BookItem item : forRemove) {
			items.remove(item);
		}
		
		log("update new");
		HashMap<Integer, BookItem> oldBooks = new HashMap<Integer, BookItem>();
		for (BookItem item : items) {
			oldBooks.put(item.id, item);
		}
		
		for (BookItem serverItem : serverItems) {
			BookItem oldItem = oldBooks.get(serverItem.id); 
			if (oldItem == null) {
				items.add(serverItem);
				// Registering the new book lets a later duplicate id in serverItems, such as a
				// book in both main and recommended lists, update it instead of adding it twice.
				oldBooks.put(serverItem.id, serverItem);
				news++;
			} else { 
				oldItem.updateFullInfo(serverItem);			
			}
		}
		oldBooks.clear();
		log("end update");
		return news;
	}
	
	/**
	 * Skips SERVER books. It removes local books whose file is gone and marks a catalog book
	 * USER_READY when its file exists under BOOKS_BASE_DIR. Other books keep their status.
	 */
	public void checkDownloadedFiles() {
		ArrayList<BookItem> forDelete = new ArrayList<BookItem>();
		for (BookItem item : items) {
			if (item.status != ItemStatus.SERVER) {
				if (item.isLocal()) {
					if (!FileUtils.checkFile(item.filename)) {
						forDelete.add(item);
					}
				} else {
					if (FileUtils.checkFile(Dependence.BOOKS_BASE_DIR + item.getFilename())) {
						item.status = ItemStatus.USER_READY;
					}
				}	
			}
		}
		// Removal is deferred until after the loop, because changing items while iterating it
		// would throw.
		items.removeAll(forDelete);
	}
	
	/**
	 * Replaces catalogList with one entry per catalog element, in document order; the order
	 * attribute is stored but not used for sorting. If a handler throws, for example on a missing
	 * order, parsing stops, and the catalogs added before that stay in the list.
	 */
	protected void parseCatalogList(String xml) {
		RootElement root = new RootElement("list");
		Element catalog = root.getChild("catalog");
		catalog.setStartElementListener(new StartElementListener(){
	        public void start(Attributes attr) {     
	        	log("add catalog " + attr.getValue("title") + " zip:" + attr.getValue("zip_url"));
	        	catalogList.add(new CatalogItem(
	        			attr.getValue("title"),
	        			attr.getValue("zip_url"),
	        			attr.getValue("recommend_zip_url"),
	        			Integer.valueOf(attr.getValue("order"))
	        			));
	        }
	    });
		try {
			catalogList.clear();
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception e) {
			e.printStackTrace();
			BugSenseHandler.log("parseCatalogList", e);
		}
	}

	/**
	 * Called once per catalog, after both of its list steps or after a skipped step.
	 */
	private interface ListCompleteListener {
		void onComplete(CatalogItem completedList);
	}
	
	/**
	 * Each book element appends an empty BookItem to serverItems, and every child handler fills
	 * the newest one. isRecommend marks all books of a recommended list.
	 */
	public void parseList(BufferedReader reader, final String title, boolean isRecommend) {
		RootElement root = new RootElement("books");
		Element book = root.getChild("book");
		final boolean recommend = isRecommend;
		book.setStartElementListener(new StartElementListener(){
            public void start(Attributes attributes) {
            	serverItems.add(new BookItem());
            	if (recommend) {
            		ListUtils.getLast(serverItems).recommend = recommend;
            	}
            }
        });
		book.getChild("id").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// A book with an empty id gets id 0 and purchaseId "-1".
				if (body.trim().equalsIgnoreCase("")) {
					ListUtils.getLast(serverItems).id = 0;
					ListUtils.getLast(serverItems).purchaseId = "-1";
					log("No id at book !!!");
				} else {
					ListUtils.getLast(serverItems).id = Integer.valueOf(body.trim());
					ListUtils.getLast(serverItems).purchaseId = body;
				}
			}		
		});
		book.getChild("author-id").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// The author id, download URL and cover URL are kept as tags named author-id, file
				// and cover; they are saved to the catalog file with the other tags.
				ListUtils.getLast(serverItems).tags.add(new Tag("author-id", body)); 
			}
		});
		book.getChild("author-fullname").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				ListUtils.getLast(serverItems).author = body; 
			}
		});
		book.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				ListUtils.getLast(serverItems).title = body; 
			}
		});
		book.getChild("download-url").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				ListUtils.getLast(serverItems).tags.add(new Tag("file", body)); 
			}
		});
		book.getChild("picture-url").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				ListUtils.getLast(serverItems).tags.add(new Tag("cover", body)); 
			}
		});
		book.getChild("genres-id").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// An empty genre id becomes 0 rather than failing to parse.
				if (body.trim().equalsIgnoreCase("")) { 
					ListUtils.getLast(serverItems).genreId = 0;
				} else {
					ListUtils.getLast(serverItems).genreId = Integer.valueOf(body.trim()); 
				}
			}
		});
		book.getChild("genres-names").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				ListUtils.getLast(serverItems).genre = body; 
			}
		});
		book.getChild("price").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				ListUtils.getLast(serverItems).price = body; 
			}
		});
		// rating and add-date are matched but their text is discarded.
		book.getChild("rating").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
			}
		});
		book.getChild("description").setEndTextElementListener(new EndTextElementListener() {			
			@Override
			public void end(String body) {
				datasource.createInfo(ListUtils.getLast(serverItems).id, body);
			}
		});
		book.getChild("add-date").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
			}
		});
	    
	    try {
	    	log("start parsing " + title);
	    	// One transaction covers all descriptions of this list, so they are committed
	    	// together.
	    	datasource.database.beginTransaction();
		    try {
				// A list that fails to parse rolls its inserts back, and the transaction ends
				// either way.
				Xml.parse(reader, root.getContentHandler());
				log("end parsing " + title);
		    	datasource.database.setTransactionSuccessful();
		    } finally {
		    	datasource.database.endTransaction();
		    }
		    
	    } catch (Exception e) {
			e.printStackTrace();		
			BugSenseHandler.log("parseServerXml", e);
		}	
	}
}
