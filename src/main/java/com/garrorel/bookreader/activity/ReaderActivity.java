/*
 * Opens the EPUB or FB2 file named by the "file" intent extra and shows it as a page-curl book.
 * The book is paginated on a background thread to the page size the curl view reports, and
 * PageProvider turns book pages into bitmaps for that view. The reading position (a section id
 * plus a paragraph/page id) is stored in SharedPreferences under keys built from the file path. It
 * is rewritten on every page move and used to rebuild after a size, settings or seek change.
 * Bookmarks are kept in memory and mirrored to an XML file beside the book. onCreate must apply
 * settings before any build, because buildBook reads currentTheme; the first build is triggered by
 * the curl view's size callback, not by loadBook.
 */
package com.garrorel.bookreader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.garrorel.bookreader.R;
import com.garrorel.bookreader.app.MyApp;
import com.garrorel.bookreader.book.AbstractBook;
import com.garrorel.bookreader.book.BookBuildListener;
import com.garrorel.bookreader.book.BookEventListener;
import com.garrorel.bookreader.book.Bookmark;
import com.garrorel.bookreader.book.ColorTheme;
import com.garrorel.bookreader.book.content.NavPoint;
import com.garrorel.bookreader.book.epub.EpubBook;
import com.garrorel.bookreader.book.fb2.FictionBook;
import com.garrorel.bookreader.book.text.TextLink;
import com.garrorel.bookreader.managers.TypefaceManager;
import com.garrorel.bookreader.render.CurlPage;
import com.garrorel.bookreader.render.CurlView;
import com.garrorel.bookreader.utils.FileUtils;
import com.garrorel.bookreader.view.popup.NavigationPopup;
import com.garrorel.bookreader.view.popup.PopupListener;
import com.garrorel.bookreader.view.popup.SettingsPopup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

public class ReaderActivity extends Activity {
    private CurlView mCurlView;
    /**
     * Gates the body of log; the other code calls log freely for tracing.
     */
    static boolean inDebug = true;
    static String tag = "ReaderActivity";
    /**
     * Size of one page in pixels, set by SizeChangedObserver before every build: half the view
     * width when two pages are shown side by side.
     */
    private int pageWidth;
    private int pageHeight;
    private boolean twoPageMode = false;
    private View rlLoading;
    private SeekBar sbNavigation;
    /**
     * Stays null until loadBook recognises the extension; most handlers dereference it without a
     * check.
     */
    private AbstractBook book;
    private boolean menuVisible = false;
    /**
     * Chosen by setTheme from the "theme" preference; an unrecognised value leaves the previous
     * theme in place.
     */
    private ColorTheme currentTheme;
    /**
     * In-memory bookmarks; saveBookmarks rewrites the XML file from this list after each add or
     * remove.
     */
    private ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
    /**
     * Position saved just before a jump through a nav point or link; while non-null, Back asks
     * whether to return to it instead of exiting.
     */
    private NavPoint returnLink = null;
    private SharedPreferences prefs;
    private ColorTheme themeWhite = new ColorTheme(Color.WHITE, Color.BLACK);
    private ColorTheme themeSepia = new ColorTheme(0xFFE9D8BA, 0xFF5A422B);
    private ColorTheme themeBlack = new ColorTheme(Color.BLACK, Color.WHITE);
    private String currentFile;
    private ArrayList<NavPoint> navigationList;
    /**
     * Section ids in book order; an index into this list is the navigation seek bar's progress
     * value.
     */
    private ArrayList<String> sectionList;
    
    /**
     * Suffixes appended to the book path, so "book.epub" gets "book.epub_bookmarks.xml" as its
     * bookmark file and preference keys "book.epub_section" and "book.epub_paragraph".
     */
    public static final String PREF_BOOKMARKS = "_bookmarks.xml";
    public static final String PREF_PARAGRAPH = "_paragraph";
    public static final String PREF_SECTION = "_section";

    public static void log(String message) {
        if (inDebug) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Order matters: the page provider is attached before the book exists, settings fix
        // currentTheme before any build reads it, and views are bound before loadBook sets the
        // header and seek bar. Pagination waits for onSizeChanged.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader);

        prefs = getSharedPreferences("BookSettings", Context.MODE_PRIVATE);

        mCurlView = (CurlView) findViewById(R.id.curl);
        mCurlView.setSizeChangedObserver(new SizeChangedObserver());

        mCurlView.setBackgroundColor(Color.TRANSPARENT);
        pageProvider = new PageProvider();
        mCurlView.setPageProvider(pageProvider);

        setSettings();

        bindUI();

        loadBook();

    }

    /**
     * Matches case-insensitively against three fixed themes; the default "white" applies when
     * nothing was saved.
     */
    private void setTheme() {
        String theme = prefs.getString("theme", "white");
        if (theme.equalsIgnoreCase("white")) {
            currentTheme = themeWhite;
        } else if (theme.equalsIgnoreCase("sepia")) {
            currentTheme = themeSepia;
        } else if (theme.equalsIgnoreCase("black")) {
            currentTheme = themeBlack;
        }
    }

    /**
     * Loads the chosen typeface into the shared TypefaceManager; a value other than serif or sans
     * loads nothing.
     */
    private void setFont() {
        String font = prefs.getString("font", "serif");
        if (font.equalsIgnoreCase("serif")) {
            TypefaceManager.getInstance().loadSerif();
        } else if (font.equalsIgnoreCase("sans")) {
            TypefaceManager.getInstance().loadSans();
        }
    }

    private void setSettings() {
        // Default brightness 0.8 when the user never changed it.
        setBacklight(prefs.getFloat("brightness", 0.8f));
        setTheme();
        setFont();

    }

    /**
     * screenBrightness is a 0..1 fraction that applies only while this window is in front; the
     * system setting is untouched.
     */
    protected void setBacklight(float brightness) {
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.screenBrightness = brightness;
        getWindow().setAttributes(layout);
    }

    private void bindUI() {
        rlLoading = findViewById(R.id.rlLoading);
        sbNavigation = (SeekBar) findViewById(R.id.sbNavigation);
        sbNavigation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    // Progress runs 0..size-1 (see setSectionSeek), so it indexes sectionList
                    // directly. The rebuild gets no paragraph id. Exceptions are only printed, so
                    // a failed load just leaves the current page.
                    String sectionId = sectionList.get(seekBar.getProgress());
                    log("load section " + sectionId);
                    buildBook(pageWidth, pageHeight, sectionId, null, twoPageMode);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        ((TextView)findViewById(R.id.tvHeader)).setTypeface(MyApp.tfMedium);
        ((TextView)findViewById(R.id.tvLoading)).setTypeface(MyApp.tfMedium);

        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettings();
            }
        });

        findViewById(R.id.btnContent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Bookmarks are converted to NavPoints so the popup can offer them beside the
                // table of contents through the same commit callback.
                ArrayList<NavPoint> bookmarkList = new ArrayList<NavPoint>();
                for (Bookmark bookmark : bookmarks) {
                    bookmarkList.add(new NavPoint(bookmark.sectionId, bookmark.pageId, bookmark.firstLine));
                }

                new NavigationPopup(v, navigationList, bookmarkList, new NavigationPopup.NavigationPopupListener() {
                    @Override
                    public void onCommit(NavPoint toPoint) {
                        loadNavPoint(toPoint);
                        hideMenu();
                    }
                }).show();
            }
        });

        findViewById(R.id.btnBookmark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove bookmark if exists
                for (Bookmark bookmark : bookmarks) {
                    // A bookmark matches when its section id equals the current page's section
                    // (ignoring case) and its stored page id lies on the current page. The return
                    // right after remove stops the for-each loop, which would otherwise throw
                    // ConcurrentModificationException on its next step.
                    if (book.getSectionId(book.currentPageIndex).equalsIgnoreCase(bookmark.sectionId)
                            && book.isPageContainsId(book.currentPageIndex, bookmark.pageId)) {
                        bookmarks.remove(bookmark);
                        log("remove bookmark " + bookmark.pageId + " " + bookmark.sectionId);
                        updateBookmarkButton(false);
                        saveBookmarks();
                        return;
                    }
                }

                // add bookmark
                String pageId = book.getPageId(book.currentPageIndex);
                // A new bookmark records the section, the current page's id and the section info
                // text, which is stored as its firstLine.
                bookmarks.add(new Bookmark(book.getSectionId(book.currentPageIndex), pageId, book.getSectionInfo(book.currentPageIndex)));
                log("set bookmark " + pageId);
                updateBookmarkButton(true);
                saveBookmarks();
            }
        });

        findViewById(R.id.btnSelText).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startTextSelection();
			}
		});
    }
    
    protected void startTextSelection() {
	}

	/**
	 * The popup is anchored on the curl view. Committing it reapplies theme and font and
	 * repaginates from the saved position.
	 */
	protected void showSettings() {
        new SettingsPopup(mCurlView, new PopupListener() {
            @Override
            public void onCommit() {
                applySettings();
            }
        }).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options-menu key opens the settings popup. Returning false means no system options
        // menu is shown.
        showSettings();
        return false;
    }

    /**
     * Uses the same matching rule as the bookmark button, tested against book.currentPageIndex,
     * and sets the button icon to match.
     */
    private void checkBookmarkPage(int page) {
        for (Bookmark bookmark : bookmarks) {
            if (book.getSectionId(book.currentPageIndex).equalsIgnoreCase(bookmark.sectionId)
                    && book.isPageContainsId(book.currentPageIndex, bookmark.pageId)) {
                updateBookmarkButton(true);
                return;
            }
        }

        updateBookmarkButton(false);
    }

    protected void updateBookmarkButton(boolean isBookmarked) {
        if (isBookmarked) {
            ((ImageButton) findViewById(R.id.btnBookmark)).setImageResource(R.drawable.btn_bookmark_set);
        } else {
            ((ImageButton) findViewById(R.id.btnBookmark)).setImageResource(R.drawable.btn_bookmark);
        }
    }

    private void loadNavPoint(NavPoint toPoint) {
        // The current position must be saved before the jump, since buildBook and the following
        // moveToPage calls overwrite the preferences it is read from.
        saveReturnPoint();

        log("load navPoint " + toPoint.text + " section: " + toPoint.sectionId + " paragraph: " + toPoint.subSrc);
        buildBook(pageWidth, pageHeight, toPoint.sectionId, toPoint.subSrc, twoPageMode);
    }

    /**
     * fontSize is not read here; buildBook reads it from preferences on its own thread.
     */
    private void applySettings() {
        setTheme();
        setFont();

        buildBook(pageWidth, pageHeight, prefs.getString(currentFile + PREF_SECTION, null),
                prefs.getString(currentFile + PREF_PARAGRAPH, null), twoPageMode);

    }

    private PageProvider pageProvider;

     @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Only the first Back event counts, so a held key doesn't trigger it repeatedly. Back
        // closes the menu first, then offers the return link, and only otherwise falls to the
        // default (finishing the activity).
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (menuVisible) {
                hideMenu();
            } else {
                if (returnLink != null) {

                    AlertDialog.Builder adb = new AlertDialog.Builder(this);

                    adb.setTitle(R.string.attention);

                    adb.setMessage(R.string.link_back_question);

                    adb.setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Jumping back saves a fresh return point inside loadNavPoint, so
                            // returnLink is cleared afterwards to end the chain.
                            loadNavPoint(returnLink);
                            returnLink = null;
                        }

                    });

                    adb.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            finish();

                        }

                    });

                    adb.create().show();

                } else {
                    result = super.onKeyDown(keyCode, event);
                }
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    protected void loadBook() {
        // The extension picks the parser. For any other extension book stays null, the next line
        // throws a NullPointerException inside the try, and the user sees the load error and the
        // activity finishes.
        if (getIntent().getExtras().containsKey("file")) {
            currentFile = getIntent().getExtras().getString("file");
            log("load file " + currentFile);

            String fileExt = getFileExtention(currentFile);

            try {
                if (fileExt.equalsIgnoreCase("epub")) {
                    book = new EpubBook(currentFile, bookEventListener);
                } else if (fileExt.equalsIgnoreCase("fb2")) {
                    book = new FictionBook(currentFile, bookEventListener);
                }

                // The navigation list, section list and header come from the parsed book; pages
                // aren't built until the size callback.
                navigationList = book.navigation.getFullList();
                sectionList = book.getSectionList();
                setHeaderTitle(book.titleInfo.title);
                setSectionSeek();
                loadBookmarks();
            } catch (Exception e) {
                e.printStackTrace();
                BugSenseHandler.log("loadBook", e);
                showLoadError();
            }
        }
    }

    /**
     * Each <bookmark> start tag adds one Bookmark from its sectionId, pageId and firstLine
     * attributes; an absent attribute yields null. On a parse error, bookmarks read before it stay
     * in the list and the error is only logged.
     */
    private void loadBookmarks() {
        String filename = currentFile + PREF_BOOKMARKS;
        if (FileUtils.checkFile(filename)) {
            try {
                String data = FileUtils.readFile(filename);
                RootElement root = new RootElement("bookmarks");
                Element bookmark = root.getChild("bookmark");
                bookmark.setStartElementListener(new StartElementListener() {
                    @Override
                    public void start(Attributes attr) {
                        bookmarks.add(new Bookmark(attr.getValue("sectionId"), attr.getValue("pageId"), attr.getValue("firstLine")));
                    }
                });
                Xml.parse(data, root.getContentHandler());
            } catch (Exception e) {
                e.printStackTrace();
                BugSenseHandler.log("loadBookmarks", e);
            }
        }
    }

    /**
     * Rewrites the whole file from the list as <bookmarks><bookmark sectionId pageId
     * firstLine/>…</bookmarks>. If serialization throws, writeFile is never reached.
     */
    private void saveBookmarks() {
        String filename = currentFile + PREF_BOOKMARKS;
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "bookmarks");
            for (Bookmark bookmark : bookmarks) {
                serializer.startTag("", "bookmark");
                serializer.attribute("", "sectionId", bookmark.sectionId);
                serializer.attribute("", "pageId", bookmark.pageId);
                serializer.attribute("", "firstLine", bookmark.firstLine);
                serializer.endTag("", "bookmark");
            }
            serializer.endTag("", "bookmarks");
            serializer.endDocument();

            FileUtils.writeFile(writer.toString(), filename);

        } catch (Exception e) {
            e.printStackTrace();
            BugSenseHandler.log("buildXml", e);
        }
    }

    private void setSectionSeek() {
        // Max is size-1 so progress values are list indexes: 12 sections give 0..11.
        sbNavigation.setMax(sectionList.size() - 1);
    }

    private void setHeaderTitle(String title) {
        ((TextView) findViewById(R.id.tvHeader)).setText(title);
    }

    private void showLoadError() {
        Toast.makeText(this, R.string.error_unknow, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Returns the text after the last dot: "my.book.fb2" gives "fb2". With no dot, lastIndexOf
     * returns -1 and the whole name comes back.
     */
    private String getFileExtention(String filename) {
        int dot = filename.lastIndexOf(".");
        return filename.substring(dot + 1);
    }

    /**
     * Reads an asset as UTF-8 line by line, appending "\n" after every line. Line endings are
     * therefore normalised and a trailing newline is always present. Returns null on any failure.
     */
    public String readAsset(String filename) {
        try {
            InputStreamReader stream = new InputStreamReader(getAssets().open(filename), "UTF-8");

            BufferedReader reader = new BufferedReader(stream);
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
            reader.close();
            return builder.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;

    }

    /**
     * Copies an asset byte for byte to a file of the same name in the external storage root, in
     * 1024-byte chunks until read returns 0 or -1.
     */
    public void saveAssets(String filename) throws Exception {
        InputStream is = getAssets().open(filename);
        BufferedOutputStream bos = null;
        // Both streams are closed when the output can't be opened or a read or write fails too.
        try {
            OutputStream os = new FileOutputStream(Environment.getExternalStorageDirectory() + File.separator + filename);

            BufferedInputStream bis = new BufferedInputStream(is);
            bos = new BufferedOutputStream(os);
            int length;
            byte[] bytes = new byte[1024];
            int offset = 0;
            while ((length = bis.read(bytes, offset, bytes.length)) > 0) {
                bos.write(bytes, 0, length);
            }
        } finally {
            is.close();
            if (bos != null)
                bos.close();
        }
    }

    @Override
    public void onPause() {
        // The curl view has its own pause/resume handling and must be told about the activity's
        // lifecycle.
        super.onPause();
        mCurlView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mCurlView.onResume();
    }

    private class SizeChangedObserver implements CurlView.SizeChangedObserver {
        @Override
        public void onSizeChanged(int w, int h) {
            // Landscape shows two pages, each half the width. A 1280x800 view gives 640x800 pages
            // in two-page mode, while 800x1280 or a square view gives one full-size page. Either
            // way the book is repaginated around the stored position.
            if (w > h) {
                // two pages side by side
                mCurlView.setViewMode(CurlView.SHOW_TWO_PAGES);
                pageWidth = w / 2;
                pageHeight = h;
                twoPageMode = true;

            } else {
                // single page
                mCurlView.setViewMode(CurlView.SHOW_ONE_PAGE);
                pageWidth = w;
                pageHeight = h;
                twoPageMode = false;
            }
            buildBook(pageWidth, pageHeight, prefs.getString(currentFile + PREF_SECTION, null),
                    prefs.getString(currentFile + PREF_PARAGRAPH, null), twoPageMode);
        }
    }

    /**
     * Book callbacks. startLoading and finishLoading post their work with runOnUiThread because
     * they may arrive from the build thread, and views may only be touched on the UI thread.
     */
    private BookEventListener bookEventListener = new BookEventListener() {

        @Override
        public void startLoading() {
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    rlLoading.setVisibility(View.VISIBLE);
                    
                }
            });
        }

        @Override
        public void finishLoading(String sectionId) {
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    rlLoading.setVisibility(View.GONE);
                    
                }
            });
            
        }

        @Override
        public void moveToPage(int page) {
            log("moveToPage: " + page + ", id: " + book.getPageId(page) + ", in section: " + book.getSectionId(page));
            // Both keys are committed on every move, so the stored position always reflects the
            // last page shown. saveReturnPoint, rotation and settings changes all rely on this.
            prefs.edit().putString(currentFile + PREF_PARAGRAPH, book.getPageId(page)).commit();
            prefs.edit().putString(currentFile + PREF_SECTION, book.getSectionId(page)).commit();

            // Syncs the seek bar to the page's section index; an id not in sectionList gives
            // indexOf -1.
            sbNavigation.setProgress(sectionList.indexOf(book.getSectionId(page)));
        }

        @Override
        public void changePageIndex(int newPageIndex) {
            log("changePageIndex " + newPageIndex + " from " + book.pages.size());
            moveToPage(newPageIndex);
            if (twoPageMode) {
                // In two-page mode the curl view counts spreads, so book page 7 becomes curl index
                // 3.
                mCurlView.setCurrentIndex(newPageIndex / 2);
            } else {
                mCurlView.setCurrentIndex(newPageIndex);
            }

        }

    };

    /**
     * Each call starts a new thread that sets page geometry, font size (default 20) and text
     * colour, then loads around the given section and paragraph. Null ids are passed through to
     * loadFirst unchanged.
     */
    private void buildBook(final int width, final int height, final String sectionId, final String paragraphId, final boolean twoPages) {
        // Thread to build book
        new Thread(new Runnable() {

            @Override
            public void run() {
                book.setPageSettings(width, height, twoPages, prefs.getInt("fontSize", 20), currentTheme.text);
                book.loadFirst(sectionId, paragraphId, buildListener);
            }
        }).start();
    }

    BookBuildListener buildListener = new BookBuildListener() {

        // Drops the provider's cached page and asks the curl view to request fresh bitmaps for the
        // new pagination.
        @Override
        public void onBuildComplete(int totalPages) {
            log("onBuildComplete " + totalPages);
            pageProvider.reset();
            mCurlView.refresh();
        }


		@Override
		public void onAddPage(int pageNo) {
		}
    };

    /**
     * Adapts the book to the curl view. In single-page mode a curl index is a book page; in
     * two-page mode curl index n stands for book pages 2n and 2n+1.
     */
    private class PageProvider implements CurlView.PageProvider {
        Bitmap currentPage;
        int pageShift = 0;
        Bitmap pageBg = BitmapFactory.decodeResource(getResources(), R.drawable.page_bg);

        @Override
        public boolean haveNextPage(int pageNo) {
            if (mCurlView.getViewMode() == CurlView.SHOW_ONE_PAGE) {
                // In two-page mode curl index 3 asks the book about page 6, the first page of that
                // spread.
                return book.haveNextPage(pageNo);
            } else {
                return book.haveNextPage(pageNo * 2);
            }
        }

        @Override
        public boolean havePrevPage(int pageNo) {
            if (mCurlView.getViewMode() == CurlView.SHOW_ONE_PAGE) {
                return book.havePrevPage(pageNo);
            } else {
                return book.havePrevPage(pageNo * 2);
            }
        }

        /**
         * Mirrors the bitmap horizontally so the back of a curling sheet reads correctly when seen
         * from behind.
         */
        Bitmap flip(Bitmap bitmap) {
            Matrix m = new Matrix();
            m.preScale(-1, 1);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
        }

        public Bitmap drawPage(int pageNo) {
            // Builds a page bitmap in three layers: the theme background colour, the page_bg image
            // stretched to the page size, then the book text when a book exists.
            Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(currentTheme.background);

            Canvas canvas = new Canvas(bitmap);
            Matrix matrix = new Matrix();
            // Odd page numbers in two-page mode are left-hand pages.
            if (pageNo % 2 == 1 && mCurlView.getViewMode() != CurlView.SHOW_ONE_PAGE) {
                // mirror the background for the left-hand page
                matrix.setScale(-(float) pageWidth / (float) pageBg.getWidth(), (float) pageHeight / (float) pageBg.getHeight());
                // The negative x scale maps the image onto -pageWidth..0; shifting right by
                // pageWidth brings it back onto the page, mirrored.
                matrix.postTranslate(pageWidth, 0);
                
                
            } else {
                
                matrix.setScale((float) pageWidth / (float) pageBg.getWidth(), (float) pageHeight / (float) pageBg.getHeight());
            }

            canvas.drawBitmap(pageBg, matrix, new Paint());
            if (book != null) {
                book.draw(canvas, pageNo);
            }
            return bitmap;
        }

        @Override
        public void drawPage(CurlPage curlPage, int pageNo) {
            log("drawPage " + pageNo);
            long time = System.currentTimeMillis();
            if (mCurlView.getViewMode() == CurlView.SHOW_ONE_PAGE) {
                // Keeps the theme background's RGB and forces alpha to 0x33, so white 0xFFFFFFFF
                // becomes a translucent 0x33FFFFFF tint.
                curlPage.setColor(0x33000000 | (currentTheme.background & 0x00ffffff), CurlPage.SIDE_BACK);
                currentPage = drawPage(pageNo);
                curlPage.setTexture(currentPage, CurlPage.SIDE_FRONT | CurlPage.SIDE_BACK);

            } else {
                // The front of the curling sheet is the right page of the spread, book page pageNo
                // * 2.
                currentPage = drawPage(pageNo * 2);

                curlPage.setTexture(currentPage, CurlPage.SIDE_FRONT);
                // The back of the sheet is the page after the last one drawn, mirrored with flip;
                // past the end of the book it is a translucent tint instead.
                if (book.haveNextPage(book.lastDrawedPage)) {
                    currentPage = flip(drawPage(book.lastDrawedPage + 1));

                    curlPage.setTexture(currentPage, CurlPage.SIDE_BACK);
                } else {
                    curlPage.setColor(0x33000000 | (currentTheme.background & 0x00ffffff), CurlPage.SIDE_BACK);
                }
            }
            log("drawed page " + pageNo + " in " + (System.currentTimeMillis() - time));
        }

        @Override
        public void startCurl(int curlDirection) {
            log("startCurl " + curlDirection);
            hideMenu();
        }

        public void centerClick() {
            if (menuVisible) {
                hideMenu();
            } else {
                showMenu();
            }
        }

        /**
         * Called after every rebuild so no bitmap from the old pagination is reused.
         */
        public void reset() {
            currentPage = null;
            pageShift = 0;
        }

        @Override
        public void endCurl(int curlDirection) {

            // One curl step moves one page, or two in two-page mode: direction 1 at page 4 in
            // landscape gives page 6. moveToPage then persists the new position and updates the
            // seek bar.
            book.setCurrentPageIndex(book.getCurrentPageIndex() + curlDirection * (twoPageMode ? 2 : 1));
            log("endCurl " + curlDirection + ", page " + book.currentPageIndex + ", section " + book.getSectionId(book.currentPageIndex));
            bookEventListener.moveToPage(book.currentPageIndex);
        }

        @Override
        public boolean onTouch(View view, MotionEvent me) {
        	
            // Until pagination finishes every touch is consumed, so no curl can start on missing
            // pages.
            if (book.isBuilded()) {
                switch (me.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        log("ACTION_DOWN");
                        // On ACTION_DOWN a link takes priority. Then a tap in the middle 60% of
                        // the width toggles the menu: with a 1000px view, x between 200 and 800.
                        // Any other down event falls through and returns false, so the curl view
                        // starts a drag.
                        if (checkLink(me.getX(), me.getY())) {
                            return true;
                        }

                        if (me.getX() > view.getWidth() * 0.2f && me.getX() < view.getWidth() * 0.8f) {
                            centerClick();
                            return true;
                        }
                        // fall through
                    case MotionEvent.ACTION_MOVE:
                        log("ACTION_MOVE");

                        break;

                    case MotionEvent.ACTION_UP:
                        log("ACTION_UP");
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        log("ACTION_UP");
                        break;
                }
                return false;
            } else {
                return true;
            }

        }

        /**
         * Converts a view tap into a page and page-local x. In two-page mode a tap left of
         * pageWidth hits the page before currentPageIndex, or nothing at index 0. A tap right of
         * it is shifted left: with pageWidth 640, x=900 becomes 260 on the current page.
         */
        private boolean checkLink(float x, float y) {
            int pageIndex = book.getCurrentPageIndex();
            
            if(mCurlView.getViewMode() == CurlView.SHOW_TWO_PAGES) {
	            if (x < pageWidth) {
	                if (pageIndex == 0) {
	                    return false;
	                } else {
	                    pageIndex--;
	                }
	            }
	            if (x > pageWidth) {
	                x -= pageWidth;
	            }
            }

            TextLink link = book.getLink(pageIndex, x, y);
            if (link != null) {
                log("click to link " + link.href + " " + link.title);
                // A link without a nav point is still consumed (returns true), so the tap neither
                // curls nor opens the menu.
                if (link.navPoint != null) {
                    loadNavPoint(link.navPoint);
                    Toast.makeText(ReaderActivity.this, R.string.link_tip, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            return false;
        }
        
        
        
        @Override
        public void longClick() {
        	 // Only switches the flag through setTextSelectedMode.
        	 log("longClick");
        	 setTextSelectedMode(true);
        }
        
        private void setTextSelectedMode(boolean mode) {
			textSelectionMode = mode;
			
		}

    };
    
    boolean textSelectionMode = false;

    // save return point if use clicked link
    public void saveReturnPoint() {
        // The return point comes from the stored preferences rather than the book; these hold the
        // last page moved to.
        returnLink = new NavPoint(null, null, 0, 0);
        returnLink.sectionId = prefs.getString(currentFile + PREF_SECTION, null);
        returnLink.subSrc = prefs.getString(currentFile + PREF_PARAGRAPH, null);
    }

    public void hideMenu() {
        // The flag makes repeated calls harmless; the views are set to GONE right after the hide
        // animations start.
        if (menuVisible) {
            Animation animUp = AnimationUtils.loadAnimation(this, R.anim.up_disappear);
            Animation animDown = AnimationUtils.loadAnimation(this, R.anim.down_disappear);
            findViewById(R.id.rlTop).startAnimation(animUp);
            findViewById(R.id.rlBottom).startAnimation(animDown);

            findViewById(R.id.rlTop).setVisibility(View.GONE);
            findViewById(R.id.rlBottom).setVisibility(View.GONE);
            menuVisible = false;
        }
    }

    public void showMenu() {
        // Each time the bars appear the bookmark icon is refreshed, because the current page may
        // have changed since it was last set.
        if (!menuVisible) {
            Animation animUp = AnimationUtils.loadAnimation(this, R.anim.up_appear);
            Animation animDown = AnimationUtils.loadAnimation(this, R.anim.down_appear);

            findViewById(R.id.rlTop).startAnimation(animDown);
            findViewById(R.id.rlBottom).startAnimation(animUp);
            findViewById(R.id.rlTop).setVisibility(View.VISIBLE);
            findViewById(R.id.rlBottom).setVisibility(View.VISIBLE);

           checkBookmarkPage(book.currentPageIndex);

            menuVisible = true;
        }
    }

}
