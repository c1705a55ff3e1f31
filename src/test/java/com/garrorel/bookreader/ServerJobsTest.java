/*
 * Exercises the jobs that reach the book server: the catalogue update, book downloads with resume,
 * and cover fetching. One BookServer on BookServer.PORT serves BookServer.FILES for the whole
 * class, and a test that stops it starts a new one in a finally block so later tests and the
 * closing stop still have it. Each test starts from Host.reset and then usually opens the main
 * screen with Host.startMain. Catalog.getInstance is one shared catalogue that purchases, updates
 * and downloads all change. Download tests write partial files named with a ".downloading" suffix
 * and wait for the book's status to change.
 */
package com.garrorel.bookreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.GridView;
import android.widget.ImageView;

import com.garrorel.bookreader.activity.BaseActivity;
import com.garrorel.bookreader.app.Dependence;
import com.garrorel.bookreader.catalog.BookItem;
import com.garrorel.bookreader.catalog.Catalog;
import com.garrorel.bookreader.catalog.ItemStatus;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorlelor.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import bookserver.BookServer;

/** What goes through the book server stand-in: the catalogue update, downloads and covers. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * Static so every test shares it; reassigned when a test has to stop it.
     */
    private static BookServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BookServer(BookServer.PORT, BookServer.FILES);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    /** Opening the Catalog tab with no update yet runs one against the server. */
    @Test
    public void catalogTabUpdatesTheCatalogue() throws Exception {
        BaseActivity base = Host.startMain();
        // The progress set before purchase must survive both the update and a reload of the
        // catalogue from disk.
        Catalog.getInstance().getItemById(101).downloadProgress = 40; // as a download stopped part way leaves it
        base.startPurchase(Catalog.getInstance().getItemById(101));
        base.findViewById(R.id.btnCatalog).performClick();
        // The updating panel is visible right after the click, so the update runs in the
        // background and the wait ends when the panel goes away.
        assertEquals(View.VISIBLE, base.findViewById(R.id.llUpdating).getVisibility());
        Host.waitFor(() -> base.findViewById(R.id.llUpdating).getVisibility() == View.GONE);

        Catalog catalog = Catalog.getInstance();
        assertEquals("Catalogue updated, new books: 2", ShadowToast.getTextOfLatestToast());
        assertNull("vanished SERVER book dropped", catalog.getItemById(104));
        assertEquals(ItemStatus.USER_OWN, catalog.getItemById(101).status);
        BookItem added = catalog.getItemById(105);
        assertEquals("Garden of Clocks", added.title);
        assertTrue(added.recommend);
        assertEquals("http://127.0.0.1:8765/books/106.fb2", catalog.getItemById(106).getDownloadUrl());
        assertEquals("The roads that crossed the old kingdom, and who walked them.", catalog.getBookInfo(catalog.getItemById(106)));
        // The updated catalogue is written to catalog.xml, holding the added book and not the
        // dropped one.
        String saved = new String(Files.readAllBytes(new File(Dependence.DATA_BASE_DIR + "catalog.xml").toPath()), "UTF-8");
        assertTrue(saved.contains("Garden of Clocks"));
        assertFalse(saved.contains("Counting Things"));
        // The catalogue is forgotten and loaded again, so the checks after this read what was
        // saved rather than what is in memory.
        Host.forgetCatalogue();
        assertEquals(ItemStatus.USER_OWN, Catalog.getInstance().getItemById(101).status);
        assertEquals(40, Catalog.getInstance().getItemById(101).downloadProgress);
        // Four items before the update, minus the dropped 104, plus the two new books 105 and 106,
        // gives five.
        assertEquals(5, Catalog.getInstance().items.size());

        base.findViewById(R.id.btnRecommend).performClick();
        ViewGroup pages = (ViewGroup) base.findViewById(R.id.flViews);
        // Child 1 of the view container is the recommended page, whose grid must list the book
        // marked as recommended.
        assertTrue(Host.titles((AdapterView<?>) pages.getChildAt(1).findViewById(R.id.gvItems)).contains("Garden of Clocks"));
        base.findViewById(R.id.btnCatalog).performClick();
        ListView list = (ListView) base.findViewById(R.id.lvList);
        // Tapping the first row replaces the list with the three genres that follow.
        list.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("Fiction", "History", "Science"), Host.titles(list));
    }

    /** With the server out of reach the update ends, reads no old last.zip, and keeps the catalogue. */
    @Test
    public void unreachableServerKeepsTheCatalogue() throws Exception {
        BaseActivity base = Host.startMain();
        // An old last.zip is left in place while the server is down; the unchanged four items show
        // the update did not read it.
        Files.copy(new File(BookServer.FILES, "catalog/classics.zip").toPath(), new File(Dependence.DATA_BASE_DIR + "last.zip").toPath());
        server.stop();
        try {
            base.findViewById(R.id.btnCatalog).performClick();
            Host.waitFor(() -> base.findViewById(R.id.llUpdating).getVisibility() == View.GONE);
        } finally {
            // Restarted even when the wait fails, so later tests and the closing stop find a
            // running server.
            server = new BookServer(BookServer.PORT, BookServer.FILES);
        }
        assertEquals(4, Catalog.getInstance().items.size());
        assertEquals("Counting Things", Catalog.getInstance().getItemById(104).title);
    }

    /** A list's numbers may stand between spaces, and a list that fails to parse leaves the database free. */
    @Test
    public void listParsingTrimsNumbersAndEndsItsTransaction() throws Exception {
        Catalog catalog = Catalog.getInstance();
        // The id is wrapped in a newline and spaces and the genre id in spaces, and both must
        // still parse as numbers.
        catalog.parseList(new BufferedReader(new StringReader("<books><book><id>\n 107 \n</id><genres-id> 3 </genres-id>"
                + "<description>Far hills.</description></book></books>")), "Main", false);
        assertEquals("Far hills.", catalog.getBookInfo(new BookItem(107)));
        // The XML ends mid-description, so this parse fails part way through.
        catalog.parseList(new BufferedReader(new StringReader("<books><book><id>108</id><description>Lost")), "Main", false);
        // The read runs on another thread with a 5-second limit; if the failed parse had kept its
        // transaction open, get would time out and the test would fail.
        FutureTask<String> read = new FutureTask<>(() -> catalog.getBookInfo(new BookItem(107)));
        new Thread(read).start();
        assertEquals("Far hills.", read.get(5, TimeUnit.SECONDS));
    }

    private BookItem ownedBook(BaseActivity base, int id) {
        BookItem item = Catalog.getInstance().getItemById(id);
        // Purchase makes the book owned, the state a shelf tap downloads from.
        base.startPurchase(item);
        return item;
    }

    private void tapOnShelf(BaseActivity base, BookItem item) {
        GridView shelf = (GridView) base.findViewById(R.id.gvItems);
        // Items are matched by identity and clicked at their index, so the click reaches the same
        // BookItem the test holds.
        for (int i = 0; i < shelf.getAdapter().getCount(); i++)
            if (shelf.getAdapter().getItem(i) == item)
                shelf.performItemClick(null, i, i);
    }

    /** Leaves the start of book 101 as a stopped download, taps the book and waits for the whole file. */
    private void tapResumesBook101(BaseActivity base, BookItem book) throws Exception {
        byte[] whole = Files.readAllBytes(new File(BookServer.FILES, "books/101.epub").toPath());
        String path = Dependence.BOOKS_BASE_DIR + "101.epub";
        // The first 1000 bytes of the real book are left as the partial file, so the download has
        // to go on from there.
        try (FileOutputStream part = new FileOutputStream(path + ".downloading")) {
            part.write(whole, 0, 1000);
        }
        tapOnShelf(base, book);
        Host.waitFor(() -> book.status == ItemStatus.USER_READY);

        // A byte-for-byte match shows the resumed part was joined without a gap or a repeated
        // stretch.
        assertArrayEquals(whole, Files.readAllBytes(new File(path).toPath()));
    }

    /** A tap on an owned book fetches it, with progress, and a partial file resumes. */
    @Test
    public void tapOnOwnedBookDownloadsAndResumes() throws Exception {
        BaseActivity base = Host.startMain();
        BookItem book = ownedBook(base, 101);
        tapResumesBook101(base, book);
        assertEquals(100, book.downloadProgress);
        NotificationManager nm = (NotificationManager) base.getSystemService(Context.NOTIFICATION_SERVICE);
        // The title of the first posted notification marks the finished download.
        assertEquals("Download complete", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
    }

    /** A server that ignores the range and sends the whole book in chunks gives the whole file. */
    @Test
    public void resumeFromServerThatIgnoresTheRange() throws Exception {
        // Port 0 takes any free port; a response length of 0 makes the body chunked, and the
        // handler ignores any Range header and always sends the whole book.
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(Files.readAllBytes(new File(BookServer.FILES, "books/101.epub").toPath()));
            }
        });
        plain.start();
        try {
            BaseActivity base = Host.startMain();
            BookItem book = ownedBook(base, 101);
            // Points the book's file tag at this server instead of the shared one.
            book.findFirstTag("file").value = "http://127.0.0.1:" + plain.getAddress().getPort() + "/101.epub";
            tapResumesBook101(base, book);
        } finally {
            plain.stop(0);
        }
    }

    /** A book missing on the server gives the error toast and stays owned. */
    @Test
    public void missingBookGivesErrorAndStaysOwned() throws Exception {
        BaseActivity base = Host.startMain();
        BookItem book = ownedBook(base, 103);
        // A path the server has no file for, so the download fails.
        book.findFirstTag("file").value = "http://127.0.0.1:8765/books/missing.epub";
        tapOnShelf(base, book);
        Host.waitFor(() -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ItemStatus.USER_OWN, book.status);
        // No final book file may remain after the failure.
        assertFalse(new File(Dependence.BOOKS_BASE_DIR + "103.epub").exists());
    }

    /** The shelf shows a book's cover once it has come from the server. */
    @Test
    public void shelfShowsCoverFromServer() throws Exception {
        BaseActivity base = Host.startMain();
        ownedBook(base, 103);
        // Buying the book starts a cover fetch saved under the covers folder as the book id with
        // ".jpg".
        File cover = new File(Dependence.COVERS_BASE_DIR + "103.jpg");
        Host.waitFor(() -> cover.exists());
        GridView shelf = (GridView) base.findViewById(R.id.gvItems);
        // The file's existence alone is not enough; the wait goes on until the shelf's first cell
        // has drawn it.
        Host.waitFor(() -> shelf.getChildCount() > 0
                && ((ImageView) shelf.getChildAt(0).findViewById(R.id.ivCover)).getDrawable() != null);
    }
}
