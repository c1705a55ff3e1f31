/*
 * Drives the main screen through Host against a catalogue holding books 101 to 104, which the
 * titles and ids asserted here come from. setUp resets static state and files, marks the catalogue
 * as freshly updated and starts the app from its splash screen; the helpers find views by id, tap
 * list rows by title and press Back. Tests act by clicks, long presses, key events and the
 * activity's purchase callbacks, then check shelf contents, started intents, toasts and item
 * status.
 */
package com.garrorel.bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrorel.bookreader.activity.BaseActivity;
import com.garrorel.bookreader.activity.BookInfoActivity;
import com.garrorel.bookreader.activity.ReaderActivity;
import com.garrorel.bookreader.activity.SplashActivity;
import com.garrorel.bookreader.app.Dependence;
import com.garrorel.bookreader.catalog.BookItem;
import com.garrorel.bookreader.catalog.Catalog;
import com.garrorel.bookreader.catalog.ItemStatus;
import com.garrorel.bookreader.utils.FileUtils;
import com.garrorel.bookreader.utils.Md5;

import java.io.File;
import java.util.Arrays;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.model.Transaction;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lorlelor.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import bookserver.BookServer;

/** The main screen: shelf, book menu, recommended list, catalogue, search, info, buying, added files, push. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * A fresh folder per test holds files outside the app's own directories, and JUnit deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Tests that start the app with a VIEW intent replace it through Host.main.
     */
    private BaseActivity base;
    /**
     * The singleton read after startup; its items are the very BookItem objects the shelf adapter
     * returns, which shelfIndex relies on.
     */
    private Catalog catalog;

    @Before
    public void setUp() throws Exception {
        // reset must run before the start, so the app loads nothing left by an earlier test.
        Host.reset();
        // The catalogue counts as just updated, so opening its tab asks no server.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("lastUpdate", System.currentTimeMillis()).commit();
        base = Host.startMain();
        catalog = Catalog.getInstance();
    }

    /**
     * Looked up on each call through the current base.
     */
    private GridView shelf() {
        return (GridView) base.findViewById(R.id.gvItems);
    }

    /**
     * Compares by identity, so it finds the exact BookItem the catalogue holds; -1 means the item
     * isn't on the shelf.
     */
    private int shelfIndex(BookItem item) {
        for (int i = 0; i < shelf().getAdapter().getCount(); i++)
            if (shelf().getAdapter().getItem(i) == item)
                return i;
        return -1;
    }

    private View shelfView(BookItem item) throws Exception {
        // Waits until the grid has laid out a child at the item's position; child index equals
        // position only while the grid shows its first row at the top.
        Host.waitFor(() -> shelf().getChildCount() > shelfIndex(item));
        return shelf().getChildAt(shelfIndex(item));
    }

    private void longPress(BookItem item) throws Exception {
        // The position is passed as both position and id, and the row view must exist first, which
        // shelfView waits for.
        int i = shelfIndex(item);
        shelf().getOnItemLongClickListener().onItemLongClick(shelf(), shelfView(item), i, i);
    }


    private ListView catalogList() {
        return (ListView) base.findViewById(R.id.lvList);
    }

    private TextView path() {
        return (TextView) base.findViewById(R.id.tvPath);
    }

    /**
     * Finds the row by its drawn title and fails with that title as the message if it is absent;
     * the click passes no view and the position as id.
     */
    private void pick(String title) {
        int i = Host.titles(catalogList()).indexOf(title);
        assertTrue(title, i >= 0);
        catalogList().performItemClick(null, i, i);
    }

    private boolean back() {
        // Sends only a key-down; true means the screen handled Back itself, such as by stepping up
        // a list level.
        return base.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Owned books and local files, last read first, with the read marker; a tap opens or downloads. */
    @Test
    public void shelfListsOwnedBooksLastReadFirst() throws Exception {
        // The file exists before purchase, so book 103 can be opened at once while 101 has no
        // file.
        Books.epub(new File(Dependence.BOOKS_BASE_DIR + "103.epub"), "Stars");
        BookItem stars = catalog.getItemById(103);
        BookItem harbour = catalog.getItemById(101);
        base.startPurchase(harbour);
        base.startPurchase(stars);
        assertEquals(Arrays.asList("The Quiet Harbour", "Stars and Tides"), Host.titles(shelf()));

        shelf().performItemClick(null, shelfIndex(stars), 0);
        Intent read = shadowOf(base).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(Dependence.BOOKS_BASE_DIR + "103.epub", read.getStringExtra("file"));
        // Opening stars moves it first as the last read book and gives only it the read marker
        // ivTab; harbour, having no file, shows the download bar.
        assertEquals(Arrays.asList("Stars and Tides", "The Quiet Harbour"), Host.titles(shelf()));
        assertEquals(View.VISIBLE, shelfView(stars).findViewById(R.id.ivTab).getVisibility());
        assertEquals(View.GONE, shelfView(harbour).findViewById(R.id.ivTab).getVisibility());
        assertEquals(View.VISIBLE, shelfView(harbour).findViewById(R.id.pbDownload).getVisibility());

        // No server answers here, so the download that the tap starts ends in a network error.
        shelf().performItemClick(null, shelfIndex(harbour), 0);
        Host.waitFor(() -> "Network error".equals(ShadowToast.getTextOfLatestToast()));
        // The failed download leaves the book owned, and since the reader's intent was already
        // taken above, nothing new has started.
        assertEquals(ItemStatus.USER_OWN, harbour.status);
        assertNull(shadowOf(base).getNextStartedActivity());
    }

    /** The book menu's info, share and delete. */
    @Test
    public void bookMenuInfoShareDelete() throws Exception {
        File local = Books.epub(folder.newFile("sea.epub"), "The Sea");
        // Opening a local file with a VIEW intent adds it to the shelf; its item is later taken as
        // the last of catalog.items.
        base = Host.main(new Intent(Intent.ACTION_VIEW, Uri.fromFile(local)));
        BookItem stars = catalog.getItemById(103);
        base.startPurchase(stars);
        // The file is written after the purchase, and the delete below still removes it.
        Books.epub(new File(Dependence.BOOKS_BASE_DIR + "103.epub"), "Stars");

        longPress(stars);
        Host.popup().findViewById(R.id.llInfo).performClick();
        assertEquals(103, shadowOf(base).getNextStartedActivity().getIntExtra("bookId", 0));
        longPress(stars);
        Host.popup().findViewById(R.id.llShare).performClick();
        // The share start is a chooser; the text to share travels in the intent held by its
        // EXTRA_INTENT.
        Intent share = shadowOf(base).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I'm reading \"Stars and Tides\" in the book reader (org.lorlelor)", share.getStringExtra(Intent.EXTRA_TEXT));

        longPress(stars);
        Host.popup().findViewById(R.id.llDelete).performClick();
        // Deleting a catalogue book returns it to SERVER and removes its file.
        assertEquals(ItemStatus.SERVER, stars.status);
        assertFalse(new File(Dependence.BOOKS_BASE_DIR + "103.epub").exists());
        BookItem sea = catalog.items.get(catalog.items.size() - 1);
        longPress(sea);
        Host.popup().findViewById(R.id.llDelete).performClick();
        // Deleting a local book drops its item from the catalogue but leaves the file on disk,
        // which empties the shelf.
        assertFalse(catalog.items.contains(sea));
        assertTrue(local.exists());
        assertEquals(0, shelf().getAdapter().getCount());
    }

    /** Opens the info screen that the main screen asked for, presses its button and hands the result back. */
    private void pressInfoButton() throws Exception {
        // Waits for the started intent, then builds the info screen from it so that its extras
        // match.
        Intent started = Host.nextStarted(base);
        BookInfoActivity info = Robolectric.buildActivity(BookInfoActivity.class, started).setup().get();
        // btnBuy is the screen's main button, labelled per book as the tests assert, such as Buy
        // for $1.99 or Add book.
        info.findViewById(R.id.btnBuy).performClick();
        // Hands the info screen's result to base's onActivityResult, after which the adding or
        // buying shows in the asserts.
        Host.returnResult(base, started, info);
    }

    /** Walks the File system list down to the folder of the file. */
    private void browseTo(File dir) {
        base.findViewById(R.id.btnCatalog).performClick();
        pick("File system");
        assertEquals("/", path().getText().toString());
        // substring(1) drops the leading slash so split yields no empty name; /a/b/library gives
        // the rows /a, /b and /library.
        for (String name : dir.getPath().substring(1).split("/"))
            pick("/" + name);
    }

    private GridView recommended() {
        base.findViewById(R.id.btnRecommend).performClick();
        // The recommended page is the second child of flViews and holds its own gvItems, apart
        // from the shelf's.
        return (GridView) ((ViewGroup) base.findViewById(R.id.flViews)).getChildAt(1).findViewById(R.id.gvItems);
    }

    /** Recommended catalogue books, and a tap opens the info. */
    @Test
    public void recommendedListsServerBooksMarkedRecommend() throws Exception {
        // Owning 101 keeps it off the list: with nothing owned, the first recommended book is 101,
        // as gettingBooksFreePaidAndFromTheStore shows.
        base.startPurchase(catalog.getItemById(101));
        GridView grid = recommended();
        assertEquals(Arrays.asList("Stars and Tides", "Counting Things"), Host.titles(grid));
        // Position 1 is book 104, and the tap opens its info screen.
        grid.performItemClick(null, 1, 1);
        assertEquals(104, shadowOf(base).getNextStartedActivity().getIntExtra("bookId", 0));
    }

    /** Genres, authors, books; Up, Back and a long press on Up; buying from the list; the file system. */
    @Test
    public void browsesCatalogueAndFileSystem() throws Exception {
        base.findViewById(R.id.btnCatalog).performClick();
        assertEquals(Arrays.asList("Online catalogue", "File system"), Host.titles(catalogList()));
        pick("Online catalogue");
        assertEquals(Arrays.asList("Fiction", "Science"), Host.titles(catalogList()));
        pick("Fiction");
        // The path shows the genre and a separator, with no author yet.
        assertEquals("Fiction > ", path().getText().toString());
        pick("Anna Lee");
        assertEquals("Fiction > Anna Lee", path().getText().toString());
        assertEquals(Arrays.asList("Northern Tales", "The Quiet Harbour"), Host.titles(catalogList()));
        pick("Northern Tales");
        assertEquals(102, shadowOf(base).getNextStartedActivity().getIntExtra("bookId", 0));
        // Row 1 is built fresh from the adapter; the free book's buy button adds it to the shelf
        // straight from the list.
        View row = catalogList().getAdapter().getView(1, null, catalogList());
        assertEquals("Free", ((TextView) row.findViewById(R.id.tvPrice)).getText().toString());
        row.findViewById(R.id.btnBuy).performClick();
        assertEquals(ItemStatus.USER_OWN, catalog.getItemById(101).status);
        assertEquals("\"The Quiet Harbour\" is now on your shelf", ShadowToast.getTextOfLatestToast());

        // Up steps back one level, to the genre's authors.
        base.findViewById(R.id.btnUp).performClick();
        assertEquals(Arrays.asList("Anna Lee"), Host.titles(catalogList()));
        // Back then steps to the genre list, whose path is empty, and a long press on Up jumps to
        // the top list.
        assertTrue(back());
        assertEquals("", path().getText().toString());
        base.findViewById(R.id.btnUp).performLongClick();
        assertEquals(Arrays.asList("Online catalogue", "File system"), Host.titles(catalogList()));
        // Back at the top list leaves the catalogue for the Books tab and is still reported as
        // handled.
        assertTrue(back());
        assertTrue(base.findViewById(R.id.btnBooks).isSelected());

        File dir = folder.newFolder("library");
        Books.epub(new File(dir, "sea.epub"), "The Sea");
        new File(dir, "notes.txt").createNewFile();
        new File(dir, "more").mkdir();
        browseTo(dir);
        // The folder is listed with a leading slash and the book by its title; notes.txt, not a
        // book, isn't listed.
        assertEquals(Arrays.asList("/more", "The Sea"), Host.titles(catalogList()));
        // File rows hide the buy button.
        assertEquals(View.GONE, catalogList().getAdapter().getView(1, null, catalogList()).findViewById(R.id.btnBuy).getVisibility());
        pick("The Sea");
        // Picking a file starts the info screen with the file's path, which addsBookFilesOnce
        // relies on.
        assertEquals(new File(dir, "sea.epub").getPath(), shadowOf(base).getNextStartedActivity().getStringExtra("file"));
    }

    /** The search panel finds catalogue books by author or title, and Back leaves the results. */
    @Test
    public void searchFindsBooksByAuthorOrTitle() throws Exception {
        base.findViewById(R.id.btnSearch).performClick();
        assertEquals(View.VISIBLE, base.findViewById(R.id.rlSearch).getVisibility());
        EditText query = (EditText) base.findViewById(R.id.etSearch);
        query.setText("Anna");
        // Find hides the search panel and shows results in the catalogue list; the path reports
        // the query lowercased, with the number found.
        base.findViewById(R.id.btnFind).performClick();
        assertEquals(View.GONE, base.findViewById(R.id.rlSearch).getVisibility());
        assertEquals(Arrays.asList("The Quiet Harbour", "Northern Tales"), Host.titles(catalogList()));
        assertEquals("Search \"anna\", found: 2", path().getText().toString());
        pick("Northern Tales");
        assertEquals(102, shadowOf(base).getNextStartedActivity().getIntExtra("bookId", 0));

        query.setText("tides");
        // The keyboard's Next action also runs the search, here matching a title rather than an
        // author.
        query.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals(Arrays.asList("Stars and Tides"), Host.titles(catalogList()));
        // Back leaves the results for the online catalogue's genre list.
        assertTrue(back());
        assertEquals(Arrays.asList("Fiction", "Science"), Host.titles(catalogList()));
    }

    /** The info screen of a catalogue book and of book files; the back link; no book at all. */
    @Test
    public void infoScreenForCatalogueBookAndFile() throws Exception {
        // With the cover copied into the covers folder as 102.jpg, the info screen shows an image
        // for book 102.
        FileUtils.copyFile(new File(BookServer.FILES, "covers/102.jpg").getPath(), Dependence.COVERS_BASE_DIR + "102.jpg");
        BookInfoActivity info = Robolectric.buildActivity(BookInfoActivity.class, new Intent().putExtra("bookId", 102)).setup().get();
        assertEquals("Anna Lee", ((TextView) info.findViewById(R.id.tvAuthor)).getText().toString());
        assertEquals("Northern Tales", ((TextView) info.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Short stories of the far north, told by the fire.", ((TextView) info.findViewById(R.id.tvInfo)).getText().toString());
        assertEquals("Buy for $1.99", ((TextView) info.findViewById(R.id.btnBuy)).getText().toString());
        assertTrue(((ImageView) info.findViewById(R.id.ivCover)).getDrawable() != null);
        info.findViewById(R.id.llBack).performClick();
        assertTrue(info.isFinishing());

        File fb2 = Books.fb2(folder.newFile("north.fb2"), "The North");
        BookInfoActivity file = Robolectric.buildActivity(BookInfoActivity.class, new Intent().putExtra("file", fb2.getPath())).setup().get();
        assertEquals("The North", ((TextView) file.findViewById(R.id.tvTitle)).getText().toString());
        // File authors end with a space, one after each name; the EPUB's two creators give two
        // names, each followed by a space.
        assertEquals("Boris Orlov ", ((TextView) file.findViewById(R.id.tvAuthor)).getText().toString());
        assertEquals("Tales of the north.", ((TextView) file.findViewById(R.id.tvInfo)).getText().toString());
        assertEquals("Add book", ((TextView) file.findViewById(R.id.btnBuy)).getText().toString());
        // The FB2's cover comes from its binary, since no cover file is copied for it.
        assertTrue(((ImageView) file.findViewById(R.id.ivCover)).getDrawable() != null);
        File epub = Books.epub(folder.newFile("sea.epub"), "The Sea");
        BookInfoActivity epubInfo = Robolectric.buildActivity(BookInfoActivity.class, new Intent().putExtra("file", epub.getPath())).setup().get();
        assertEquals("Anna Lee Boris Orlov ", ((TextView) epubInfo.findViewById(R.id.tvAuthor)).getText().toString());

        // An id the catalogue lacks finishes the screen at once.
        BookInfoActivity none = Robolectric.buildActivity(BookInfoActivity.class, new Intent().putExtra("bookId", 999)).setup().get();
        assertTrue(none.isFinishing());
        // newFile leaves the file empty, so it is no readable book: an error toast and a finished
        // screen.
        File broken = folder.newFile("broken.epub");
        BookInfoActivity unread = Robolectric.buildActivity(BookInfoActivity.class, new Intent().putExtra("file", broken.getPath())).setup().get();
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertTrue(unread.isFinishing());
        // A hand-made catalogue item with no stored description shows an empty info text instead
        // of failing.
        catalog.items.add(new BookItem(998, "998", "Untold", "0", ItemStatus.SERVER, "", "Fiction", 1, "Nobody", false));
        BookInfoActivity untold = Robolectric.buildActivity(BookInfoActivity.class, new Intent().putExtra("bookId", 998)).setup().get();
        assertEquals("", ((TextView) untold.findViewById(R.id.tvInfo)).getText().toString());
    }

    /** A free book is added; a paid one goes to billing, which answers unpaid; the store's callbacks mark bought books. */
    @Test
    public void gettingBooksFreePaidAndFromTheStore() throws Exception {
        // Recommended position 0 is book 101, which is free, so the info button adds it.
        recommended().performItemClick(null, 0, 0);
        pressInfoButton();
        assertEquals(ItemStatus.USER_OWN, catalog.getItemById(101).status);
        assertEquals("\"The Quiet Harbour\" is now on your shelf", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("The Quiet Harbour"), Host.titles(shelf()));

        recommended().performItemClick(null, 1, 1);
        // Book 104 is paid: the button goes to billing, which reports no purchase here, so the
        // book stays SERVER and fails validation.
        pressInfoButton();
        BookItem counting = catalog.getItemById(104);
        assertEquals(ItemStatus.SERVER, counting.status);
        assertFalse(base.validatePurchase(counting));

        // A PURCHASED state change marks the book owned and stores the MD5 of the order id
        // followed by the device's ANDROID_ID, e.g. Md5.get("order-1" + deviceId).
        base.onPurchaseStateChanged(new Transaction("order-1", "104", Transaction.PurchaseState.PURCHASED));
        assertEquals(ItemStatus.USER_OWN, counting.status);
        String deviceId = android.provider.Settings.Secure.getString(base.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        assertEquals(Md5.get("order-1" + deviceId), counting.transactionHash);

        // Host.reset clears this static list before each test, so the added order can't carry into
        // other tests.
        BillingController.addTransaction(new Transaction("order-2", "102", Transaction.PurchaseState.PURCHASED));
        base.onTransactionsRestored();
        BookItem tales = catalog.getItemById(102);
        assertEquals(Md5.get("order-2" + deviceId), tales.transactionHash);
        // Restoring gives book 102 its hash, which validatePurchase accepts, and startPurchase
        // then puts the book on the shelf.
        assertTrue(base.validatePurchase(tales));
        base.startPurchase(tales);
        assertEquals(ItemStatus.USER_OWN, tales.status);
    }

    /** A book file joins the shelf from its info screen or another app's VIEW intent, once. */
    @Test
    public void addsBookFilesOnce() throws Exception {
        File dir = folder.newFolder("library");
        Books.epub(new File(dir, "sea.epub"), "The Sea");
        // The file is reached through the File system list, and picking it opens the info screen
        // that pressInfoButton drives.
        browseTo(dir);
        pick("The Sea");
        pressInfoButton();
        assertEquals("\"The Sea\" is now on your shelf", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("The Sea"), Host.titles(shelf()));
        // Adding the same file again is refused with a toast and leaves one shelf entry.
        pick("The Sea");
        pressInfoButton();
        assertEquals("This book is already on your shelf", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shelf().getAdapter().getCount());

        File north = Books.fb2(folder.newFile("north.fb2"), "The North");
        // Each Host.main builds a new main screen over the same catalogue, so the shelf keeps The
        // Sea and adds The North after it.
        BaseActivity viewer = Host.main(new Intent(Intent.ACTION_VIEW, Uri.fromFile(north)));
        assertEquals("\"The North\" is now on your shelf", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("The Sea", "The North"), Host.titles((GridView) viewer.findViewById(R.id.gvItems)));
        // An empty .epub from a VIEW intent gives the error toast and adds nothing.
        BaseActivity broken = Host.main(new Intent(Intent.ACTION_VIEW, Uri.fromFile(folder.newFile("notes.epub"))));
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((GridView) broken.findViewById(R.id.gvItems)).getAdapter().getCount());
    }

    /** The start registers with the push service when updates are wanted, and unregisters when not. */
    @Test
    public void pushRegistrationFollowsTheSetting() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The start in setUp registered and stored the app id, since updates are wanted unless the
        // setting says otherwise.
        assertTrue(app.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE).getBoolean("registered", false));
        assertEquals("BOOKREADER-APP", app.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE).getString("appId", null));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("reciveUpdates", false).commit();
        // A new splash start reads the setting that was turned off and unregisters.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertFalse(app.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE).getBoolean("registered", true));
    }
}
