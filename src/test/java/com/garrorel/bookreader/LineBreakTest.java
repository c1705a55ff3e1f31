/*
 * Lays out paragraphs into Pages and reads the text commands of every line, checking that
 * hyphenated parts join back into the text and that a word too long to split gets its own line
 * without hanging the layout.
 */
package com.garrorel.bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;

import com.garrorel.bookreader.book.draw.CommandTextOut;
import com.garrorel.bookreader.book.draw.DrawCommand;
import com.garrorel.bookreader.book.page.Page;
import com.garrorel.bookreader.book.page.PageLine;
import com.garrorel.bookreader.book.page.PageSettings;
import com.garrorel.bookreader.book.page.Pages;
import com.garrorel.bookreader.book.sections.Paragraph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reader's line breaking: a word that doesn't fit is split after a syllable, with a hyphen. */
@RunWith(RobolectricTestRunner.class)
public class LineBreakTest {

    @Test
    public void longWordsBreakAfterASyllableWithAHyphen() {
        String text = "understanding extraordinary international communication международный университет";
        // Both tests use the same page settings; the text mixes Latin and Cyrillic words that the
        // assertions below require to be split.
        Pages pages = new Pages(new PageSettings(180, 600, 20, 0xFF000000), "s");
        new Paragraph(text, "p").draw(pages, new Paint());

        // A part that follows one ending in '-' loses that hyphen and joins without a space,
        // counting a split; any other part starts a new word after one space. The text holds no
        // hyphen of its own, so every hyphen counted came from a split.
        StringBuilder rebuilt = new StringBuilder();
        int hyphens = 0;
        for (Page page : pages.pages)
            for (PageLine line : page.lines)
                for (DrawCommand command : line.commands) {
                    // Every command is cast to CommandTextOut, so a line holding any other command
                    // fails here.
                    String part = ((CommandTextOut) command).element.text;
                    if (rebuilt.length() > 0 && rebuilt.charAt(rebuilt.length() - 1) == '-') {
                        rebuilt.setLength(rebuilt.length() - 1);
                        hyphens++;
                    } else if (rebuilt.length() > 0) {
                        rebuilt.append(' ');
                    }
                    rebuilt.append(part);
                }
        assertEquals(text, rebuilt.toString());
        assertTrue("words split at line ends: " + hyphens, hyphens >= 2);
    }

    /** A word wider than a whole line, with or without hyphenation, stands on a line of its own. */
    @Test
    public void wordWiderThanTheLineStandsWhole() throws Exception {
        for (boolean hyphenate : new boolean[]{true, false}) {
            Pages pages = new Pages(new PageSettings(180, 600, 20, 0xFF000000), "s");
            Paragraph paragraph = new Paragraph("see 1234567890123456789012345678901234567890 now", "p");
            paragraph.setHyphenator(hyphenate);
            // Layout runs on a daemon thread joined for ten seconds, so a layout that never ends
            // fails the test instead of hanging it, and the stuck thread doesn't keep the JVM
            // alive.
            Thread layout = new Thread(() -> paragraph.draw(pages, new Paint()));
            layout.setDaemon(true);
            layout.start();
            layout.join(10000);
            assertFalse("layout ended", layout.isAlive());
            // Three lines: see, then the 40-digit word, then now; digits hold no vowels, so the
            // word has nothing to split either way.
            assertEquals(3, pages.currentPage.lines.size());
            assertEquals("1234567890123456789012345678901234567890", ((CommandTextOut) pages.currentPage.lines.get(1).commands.get(0)).element.text);
        }
    }
}
