/*
 * Drives ReaderActivity through Robolectric on generated books and checks what the reader shows,
 * lays out and saves. The open helper starts a fresh activity on a file path, book pulls the
 * private book field out of it by reflection, and built waits until layout has finished and no
 * background layout thread is left to move the page. tap sends a down and up pair at one point and
 * then gives Host.waitFor a pass. Settings and the reading place go through the shared preferences
 * named "BookSettings", the place being keyed by the book's path plus a ReaderActivity constant,
 * so a second activity on the same file finds it.
 */
package com.garrorel.bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garrorel.bookreader.activity.ReaderActivity;
import com.garrorel.bookreader.book.AbstractBook;
import com.garrorel.bookreader.book.draw.CommandDrawImage;
import com.garrorel.bookreader.book.draw.DrawCommand;
import com.garrorel.bookreader.book.page.Page;
import com.garrorel.bookreader.book.page.PageLine;
import com.garrorel.bookreader.render.CurlView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lorlelor.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Reading a book: turning pages, contents, bookmarks and settings. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * A fresh folder per test, so books and bookmark files written beside them never carry over
     * into the next test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File file;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Every test that uses this file relies on the sections "one" and "two" and the anchors it
        // asserts on ("far", "start", "dusk").
        file = Books.epub(folder.newFile("sea.epub"), "The Sea");
        // The same preferences the activity reads and writes, so tests can set fonts and themes
        // before opening and read the saved place afterwards.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("BookSettings", Context.MODE_PRIVATE);
    }

    /**
     * setup() runs the whole lifecycle up to a resumed activity; each call builds a new one, which
     * is how the tests reopen a book.
     */
    static ActivityController<ReaderActivity> open(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class).putExtra("file", file.getPath());
        return Robolectric.buildActivity(ReaderActivity.class, intent).setup();
    }

    static AbstractBook book(ReaderActivity reader) throws Exception {
        // The field is read reflectively because it is not reachable from here; if it is renamed,
        // getDeclaredField throws and every test using it fails.
        Field field = ReaderActivity.class.getDeclaredField("book");
        field.setAccessible(true);
        return (AbstractBook) field.get(reader);
    }

    static AbstractBook built(ReaderActivity reader) throws Exception {
        AbstractBook book = book(reader);
        // All three conditions are needed: the built flag alone can be true while a layout thread
        // is still about to move the page, so asserting on currentPageIndex earlier could race it.
        Host.waitFor(() -> book.isBuilded() && book.pageSettings != null && !building());
        return book;
    }

    /** Whether a thread of the reader is laying the book out; it moves the page when it ends. */
    static boolean building() {
        // Scans a snapshot of every live thread's stack for a run frame inside a nested or
        // anonymous class of ReaderActivity, the "$" in the name marking such classes.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().startsWith(ReaderActivity.class.getName() + "$") && frame.getMethodName().equals("run"))
                    return true;
        return false;
    }

    static void tap(View view, float x, float y) throws Exception {
        // Down and up share the position and are 50 ms apart, so the reader sees a tap rather than
        // a drag.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The condition is already true, so this only lets Host.waitFor do its one pass before the
        // caller asserts.
        Host.waitFor(() -> true);
    }

    /** Laid out with the saved settings, turned across sections, and the place is kept. */
    @Test
    public void readsAndTurnsPagesAcrossSections() throws Exception {
        // commit() writes synchronously, so the size and theme are stored before the activity
        // reads them on create.
        prefs.edit().putInt("fontSize", 16).putString("theme", "sepia").commit();
        ReaderActivity reader = open(file).get();
        AbstractBook book = built(reader);
        assertEquals("The Sea", ((TextView) reader.findViewById(R.id.tvHeader)).getText().toString());
        assertEquals(16, book.pageSettings.textSize);
        // The text colour the sepia theme is expected to produce.
        assertEquals(0xFF5A422B, book.pageSettings.textColor);

        CurlView curl = (CurlView) reader.findViewById(R.id.curl);
        // A tap 5 px from the right edge turns forward, and one 5 px from the left turns back; the
        // loop stops on the first page of section "two".
        while (book.getSectionId(book.currentPageIndex).equals("one"))
            tap(curl, curl.getWidth() - 5, 100);
        assertEquals("two", prefs.getString(file.getPath() + ReaderActivity.PREF_SECTION, null));
        // Read while the page is still in "two", so it names the paragraph the reopened book must
        // show.
        String paragraph = prefs.getString(file.getPath() + ReaderActivity.PREF_PARAGRAPH, null);
        // Back into "one" and forward again, so the place saved last is again in "two" and the
        // reopen check covers a place rewritten after a backward turn.
        tap(curl, 5, 100);
        assertEquals("one", book.getSectionId(book.currentPageIndex));
        tap(curl, curl.getWidth() - 5, 100);

        ReaderActivity again = open(file).get();
        AbstractBook reopened = built(again);
        assertEquals("two", reopened.getSectionId(reopened.currentPageIndex));
        assertTrue(reopened.isPageContainsId(reopened.currentPageIndex, paragraph));
    }

    /** A book without its TOC file opens with empty contents and turns into its second section. */
    @Test
    public void bookWithoutTocOpens() throws Exception {
        // The false argument builds the book without its TOC file.
        ReaderActivity reader = open(Books.epub(folder.newFile("plain.epub"), "Plain", false)).get();
        AbstractBook book = built(reader);
        assertFalse(reader.isFinishing());
        // The single entry matches the untitled first entry that the contents list of the full
        // book also starts with.
        assertEquals(1, book.navigation.getFullList().size());
        CurlView curl = (CurlView) reader.findViewById(R.id.curl);
        while (book.getSectionId(book.currentPageIndex).equals("one"))
            tap(curl, curl.getWidth() - 5, 100);
        assertEquals("two", book.getSectionId(book.currentPageIndex));
    }

    /** A file that is not a book is reported and the reader closes. */
    @Test
    public void fileThatIsNoBookIsReported() throws Exception {
        // newFile creates an empty file, so it has the book extension but none of a book's
        // contents.
        File text = folder.newFile("notes.epub");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class).putExtra("file", text.getPath());
        // Only create() runs, because the activity is expected to finish during it; the toast and
        // the finishing state are both set by then.
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).create().get();
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertTrue(reader.isFinishing());
    }


    /**
     * Probes the page on a 4-pixel grid, row by row from the top, and returns the first point
     * where getLink finds a link. A link smaller than the step can fall between probes, and no hit
     * at all fails the test with the page number.
     */
    static float[] findLink(AbstractBook book, int page) {
        for (int y = 0; y < book.pageHeight; y += 4)
            for (int x = 0; x < book.pageWidth; x += 4)
                if (book.getLink(page, x, y) != null)
                    return new float[]{x, y};
        throw new AssertionError("no link on page " + page);
    }

    /** Landscape shows two pages side by side and turns a spread at a time. */
    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTwoPages() throws Exception {
        ReaderActivity reader = open(file).get();
        AbstractBook book = built(reader);
        CurlView curl = (CurlView) reader.findViewById(R.id.curl);
        assertEquals(2, curl.getViewMode());
        assertTrue(book.twoPages);
        // Each page gets half the view, by integer division: an 801-pixel view gives pages 400
        // pixels wide.
        assertEquals(curl.getWidth() / 2, book.pageWidth);
        tap(curl, curl.getWidth() - 5, 100);
        // One forward tap moves from page 0 to page 2, past the whole spread of pages 0 and 1.
        assertEquals(2, book.currentPageIndex);
    }

    /** A middle tap shows and hides the menu; a link jumps, and Back offers the way back. */
    @Test
    public void menuTapAndLinkWithWayBack() throws Exception {
        ReaderActivity reader = open(file).get();
        AbstractBook book = built(reader);
        CurlView curl = (CurlView) reader.findViewById(R.id.curl);
        // A tap at mid-width toggles the menu rather than turning; the first shows the top bar and
        // the second hides the bottom one.
        tap(curl, curl.getWidth() / 2f, 100);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.rlTop).getVisibility());
        tap(curl, curl.getWidth() / 2f, 100);
        assertEquals(View.GONE, reader.findViewById(R.id.rlBottom).getVisibility());

        // The link's page coordinates are tapped directly on the view, which holds while the
        // single page fills the view in portrait.
        float[] link = findLink(book, 0);
        tap(curl, link[0], link[1]);
        assertEquals("Press Back to return", ShadowToast.getTextOfLatestToast());
        // The jump lands on the page holding the anchor "far" in section "two", and may still be
        // laid out in the background.
        Host.waitFor(() -> "two".equals(book.getSectionId(book.currentPageIndex)) && book.isPageContainsId(book.currentPageIndex, "far") && !building());

        // Back is sent straight to onKeyDown; after a followed link it asks before leaving instead
        // of finishing the activity.
        reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Return to where you followed the link?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> "one".equals(book.getSectionId(book.currentPageIndex)) && !building());
        assertFalse(reader.isFinishing());
    }

    /** The contents popup lists the TOC and jumps there; the seek bar jumps to a section. */
    @Test
    public void contentsAndSeekBarJump() throws Exception {
        ReaderActivity reader = open(file).get();
        AbstractBook book = built(reader);
        reader.findViewById(R.id.btnContent).performClick();
        ListView contents = (ListView) Host.popup().findViewById(R.id.lvNavigation);
        assertEquals(Arrays.asList("", "Chapter One", "At Dusk", "Chapter Two"), Host.titles(contents));
        // Position 3 is "Chapter Two", whose target page holds the anchor "start".
        contents.performItemClick(null, 3, 3);
        Host.waitFor(() -> "two".equals(book.getSectionId(book.currentPageIndex)) && !building());
        assertTrue(book.isPageContainsId(book.currentPageIndex, "start"));

        SeekBar seek = (SeekBar) reader.findViewById(R.id.sbNavigation);
        // The bar runs over section indexes, so with two sections its range is 0 to 1 and progress
        // 0 means the first.
        assertEquals(1, seek.getMax());
        seek.setProgress(0);
        // setProgress does not jump by itself; the listener's stop-tracking call, made here by
        // hand as a finger lift would, starts the move.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        Host.waitFor(() -> "one".equals(book.getSectionId(book.currentPageIndex)) && !building());
    }

    /** The button sets and removes a bookmark, saved beside the book and back on reopening. */
    @Test
    public void bookmarksAreSetSavedAndRemoved() throws Exception {
        ReaderActivity reader = open(file).get();
        AbstractBook book = built(reader);
        // A page without an anchor of its file's two entries is labelled by the nearest earlier
        // page that has one, or else by the file's first entry, as this bookmark on page 0 is.
        int dusk = 0;
        // The first page holding "dusk"; the checks on each side compare the label before it with
        // the one from it onward.
        while (!book.isPageContainsId(dusk, "dusk"))
            dusk++;
        assertEquals("Chapter One", book.getSectionInfo(dusk - 1));
        assertEquals("At Dusk", book.getSectionInfo(dusk + 1));
        ImageButton button = (ImageButton) reader.findViewById(R.id.btnBookmark);
        // The current page is still page 0 after opening, so the bookmark is set there.
        button.performClick();
        assertEquals(R.drawable.btn_bookmark_set, shadowOf(button.getDrawable()).getCreatedFromResId());
        // Bookmarks go to a file named from the book's path plus a ReaderActivity suffix, not into
        // the preferences.
        assertTrue(new File(file.getPath() + ReaderActivity.PREF_BOOKMARKS).exists());

        ReaderActivity again = open(file).get();
        built(again);
        again.findViewById(R.id.btnContent).performClick();
        // The bookmarks button in the contents popup switches the same list over to bookmarks.
        Host.popup().findViewById(R.id.btnBookmarks).performClick();
        ListView list = (ListView) Host.popup().findViewById(R.id.lvNavigation);
        assertEquals(Arrays.asList("Chapter One"), Host.titles(list));

        ImageButton againButton = (ImageButton) again.findViewById(R.id.btnBookmark);
        // The same button on a bookmarked page removes the bookmark, and the third open confirms
        // the removal was saved.
        againButton.performClick();
        assertEquals(R.drawable.btn_bookmark, shadowOf(againButton.getDrawable()).getCreatedFromResId());
        ReaderActivity third = open(file).get();
        built(third);
        third.findViewById(R.id.btnContent).performClick();
        Host.popup().findViewById(R.id.btnBookmarks).performClick();
        assertEquals(0, ((ListView) Host.popup().findViewById(R.id.lvNavigation)).getAdapter().getCount());
    }

    /** Brightness applies at once; Apply saves the settings and lays the book out again. */
    @Test
    public void settingsApplyAndCancel() throws Exception {
        ReaderActivity reader = open(file).get();
        AbstractBook book = built(reader);
        reader.findViewById(R.id.btnSettings).performClick();
        View settings = Host.popup();
        ((SeekBar) settings.findViewById(R.id.sbBacklight)).setProgress(40);
        assertEquals(0.5f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
        ((SeekBar) settings.findViewById(R.id.sbFont)).setProgress(14);
        settings.findViewById(R.id.btnBlack).performClick();
        settings.findViewById(R.id.btnFontSans).performClick();
        assertTrue(settings.findViewById(R.id.btnBlack).isSelected());
        settings.findViewById(R.id.btnApply).performClick();
        // Apply lays the book out again, so the size is checked only once layout and its
        // background thread are done.
        Host.waitFor(() -> book.pageSettings.textSize == 24 && book.isBuilded() && !building());
        assertEquals(0xFFFFFFFF, book.pageSettings.textColor);
        assertEquals("sans", prefs.getString("font", null));

        reader.findViewById(R.id.btnSettings).performClick();
        Host.popup().findViewById(R.id.btnSepia).performClick();
        // Cancel drops the sepia choice, so the saved theme stays the black chosen before.
        Host.popup().findViewById(R.id.btnCancel).performClick();
        assertEquals("black", prefs.getString("theme", null));
    }

    /**
     * True as soon as any line of any laid-out page carries an image draw command.
     */
    static boolean hasImage(AbstractBook book) {
        for (Page page : book.pages)
            for (PageLine line : page.lines)
                for (DrawCommand command : line.commands)
                    if (command instanceof CommandDrawImage)
                        return true;
        return false;
    }

    /** An FB2 reads as an EPUB does, through its sections and images, and lays out again. */
    @Test
    public void readsFictionBook() throws Exception {
        File fb2 = Books.fb2(folder.newFile("north.fb2"), "Northern Tales");
        ReaderActivity reader = open(fb2).get();
        AbstractBook book = built(reader);
        assertEquals("Northern Tales", ((TextView) reader.findViewById(R.id.tvHeader)).getText().toString());
        assertTrue(hasImage(book));
        reader.findViewById(R.id.btnContent).performClick();
        assertEquals(Arrays.asList("", "Part One", "Part Two"), Host.titles((ListView) Host.popup().findViewById(R.id.lvNavigation)));

        CurlView curl = (CurlView) reader.findViewById(R.id.curl);
        // Turns forward until no next page is left, so the last page holds the anchor "end" and
        // its place is saved under section "section1".
        while (book.haveNextPage(book.currentPageIndex))
            tap(curl, curl.getWidth() - 5, 100);
        assertTrue(book.isPageContainsId(book.currentPageIndex, "end"));
        assertEquals("section1", prefs.getString(fb2.getPath() + ReaderActivity.PREF_SECTION, null));
        tap(curl, 5, 100);
        while (book.havePrevPage(book.currentPageIndex))
            tap(curl, 5, 100);
        assertEquals("section0", book.getSectionId(book.currentPageIndex));

        reader.findViewById(R.id.btnSettings).performClick();
        // Kept by reference: Apply with unchanged values still makes a new settings object, so the
        // wait below detects the new layout by identity.
        Object laidOut = book.pageSettings;
        Host.popup().findViewById(R.id.btnApply).performClick();
        // Requiring more than one page keeps the wait from ending on a layout that has only just
        // begun.
        Host.waitFor(() -> book.pageSettings != laidOut && book.isBuilded() && book.pages.size() > 1 && !building());
        assertTrue(hasImage(book));
    }
}
