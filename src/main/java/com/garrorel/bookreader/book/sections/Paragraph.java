/*
 * Collects a run of styled words and lays them out as aligned, justified lines on the shared Pages
 * cursor. addText splits text into words, each cloning currentTextStyle, so the style setters
 * affect only words added afterwards. draw breaks the words into lines with splitByWidth, then for
 * each line works out gap width, punctuation shifts and baseline and emits one CommandTextOut per
 * word. Each emitted line also records the paragraph id on the page and moves the cursor with
 * nextLine.
 */
package com.garrorel.bookreader.book.sections;

import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;

import com.garrorel.bookreader.book.content.NavPoint;
import com.garrorel.bookreader.book.draw.CommandTextOut;
import com.garrorel.bookreader.book.page.PageLine;
import com.garrorel.bookreader.book.page.Pages;
import com.garrorel.bookreader.book.text.TextElement;
import com.garrorel.bookreader.book.text.TextLink;
import com.garrorel.bookreader.book.text.TextStyle;
import com.garrorel.bookreader.utils.Hyphenator;

import java.util.ArrayList;

public class Paragraph extends BookSection
{
  static boolean inDebug = true;
  static String tag = "BookSection:Paragraph";
  protected ArrayList<TextElement> words;
  public Paint.Align textAlign = Align.LEFT;
  public boolean useHyphenator = true;
  public boolean fillWidth = true;
  public int indentMultiplier = 1;
  public TextStyle currentTextStyle;
  /**
   * Carries over between addText calls: if one chunk ended with a space, the first word of the
   * next chunk gets a space before it.
   */
  private boolean needSpaceBefore = false;
  private String id;

  public static void log(String message)
  {
    if (!inDebug)
      return;
  }

  public Paragraph()
  {
    words = new ArrayList<TextElement>();
    currentTextStyle = new TextStyle();
  }

  /**
   * Words are not copied, and currentTextStyle is the same object as the source's, so style
   * setters on either paragraph affect both.
   */
  public Paragraph(Paragraph copyFrom)
  {
    words = new ArrayList<TextElement>();
    textAlign = copyFrom.textAlign;
    useHyphenator = copyFrom.useHyphenator;
    fillWidth = copyFrom.fillWidth;
    indentMultiplier = copyFrom.indentMultiplier;
    currentTextStyle = copyFrom.currentTextStyle;
    id = copyFrom.id;
  }

  public Paragraph(String text, String id)
  {
    this.id = id;
    words = new ArrayList<TextElement>();
    currentTextStyle = new TextStyle();
    if (text != null)
    {
      addText(text);
    }
  }

  public void addText(String text)
  {
    // Leading whitespace yields an empty first token, which is skipped; empty text adds no words.
    String[] splitted = text.split("\\s+");

    for (int i = 0; i < splitted.length; i++)
    {
      String s = splitted[i];

      if (s.length() > 0)
      {
        // Every word after the first token wants a space; the first token only if needSpaceBefore
        // is set. So "a b" after a chunk ending in a space flags both words.
        words.add(new TextElement(s, currentTextStyle.clone(), !(i == 0 && !needSpaceBefore)));
        needSpaceBefore = false;
      }
    }

    // Only a trailing plain space counts, not a tab or newline.
    if (text.length() > 0 && text.charAt(text.length() - 1) == ' ')
      needSpaceBefore = true;
  }

  public void draw(Pages pages, Paint paint)
  {
    int textAreaWidth = pages.pageSettings.borders.width();
    // An empty paragraph adds no lines or ids and only lays out its children.
    if (words.size() == 0)
    {
      super.draw(pages, paint);
      return;
    }
    int textLeftOffset = 0;
    // Centered text gets no indent offset, though splitByWidth below still narrows the first line
    // by the indent.
    if (textAlign != Align.CENTER)
    {
      textLeftOffset = pages.pageSettings.indent * indentMultiplier;
    }
    ArrayList<ArrayList<TextElement>> lines = splitByWidth(
        textAreaWidth - pages.pageSettings.indent * indentMultiplier,
        textAreaWidth, paint, pages.pageSettings.textSize);

    for (ArrayList<TextElement> line : lines)
    {
      // splitByWidth can leave a line empty when a word does not fit the narrower indented first
      // line.
      if (line.size() == 0)
      {
        continue;
      }
      else
      {
        PageLine pl = new PageLine(pages.currentPage.currentLine, id);

        int baseLine = pages.pageSettings.leading * (pages.currentPage.currentLine + 1) + pages.pageSettings.borders.top;
        // Quotes, brackets and dashes at the start pull the line half a glyph left, and trailing
        // punctuation may hang half a glyph past the right edge.
        float additWidth = getLeftPunctuationShift(line.get(0), paint, pages.pageSettings.textSize);
        float wordRightShift = getRightPunctuationShift(line.get(line.size() - 1), paint,
            pages.pageSettings.textSize);
        float lineWidth = 0;
        for (TextElement m : line)
        {
          lineWidth += getTextWidth(m, paint, pages.pageSettings.textSize);
        }

        int spaceNeedCount = 0;
        // Counts the gaps: words after the first that want a space.
        for (int i = 1; i < line.size(); i++)
          if (isNeedSpaceBefore(line.get(i)))
            spaceNeedCount += 1;

        float spaceNeededWidth;
        // All but the paragraph's last line are justified by spreading the leftover width over the
        // gaps: 880 px of area, 800 px of words and 4 gaps give 20 px each. With no gaps the
        // quotient is never used, as no word is followed by a spaced word.
        if (fillWidth && line != lines.get(lines.size() - 1))
        {
          spaceNeededWidth = ((pages.pageSettings.borders.width() - textLeftOffset - (lineWidth - wordRightShift + additWidth))) / (float) spaceNeedCount;
        }
        else
        {
          // Unjustified gaps take the width of "_" in the default style.
          spaceNeededWidth = getTextWidth(new TextElement("_", new TextStyle()), paint, pages.pageSettings.textSize);
        }

        // lineWidth now includes the gaps, which centering needs.
        lineWidth += spaceNeedCount * spaceNeededWidth;

        float xOffset = 0;
        for (int i = 0; i < line.size(); i++)
        {
          TextElement m = line.get(i);
          int lineOffset = baseLine;
          // Superscript is raised and subscript lowered by half the text size.
          if (m.style.sup)
            lineOffset -= pages.pageSettings.textSize / 2;
          if (m.style.sub)
            lineOffset += pages.pageSettings.textSize / 2;

          // The page text color replaces whatever color the word's style had.
          m.style.color = pages.pageSettings.textColor;

          // Any alignment other than CENTER places words from the left edge, the same as LEFT.
          if (textAlign == Align.LEFT)
          {
            pl.commands.add(new CommandTextOut(m, pages.pageSettings.borders.left + textLeftOffset + xOffset + additWidth,
                lineOffset, pages.pageSettings.textSize, getTextBounds(m, paint, pages.pageSettings.textSize)));
          }
          else if (textAlign == Align.CENTER)
          {
            pl.commands.add(new CommandTextOut(m, pages.pageSettings.borders.left + pages.pageSettings.borders.width() / 2 -
                (lineWidth - wordRightShift + additWidth) / 2f + xOffset,
                lineOffset, pages.pageSettings.textSize, getTextBounds(m, paint, pages.pageSettings.textSize)));

          }
          else
          {
            pl.commands.add(new CommandTextOut(m, pages.pageSettings.borders.left + textLeftOffset + xOffset + additWidth,
                lineOffset, pages.pageSettings.textSize, getTextBounds(m, paint, pages.pageSettings.textSize)));
          }
          // Each advance is the word's ink width plus a gap when the next word wants a space.
          if (i < line.size() - 1)
            xOffset += getTextWidth(m, paint, pages.pageSettings.textSize) + (isNeedSpaceBefore(line.get(i + 1)) ? spaceNeededWidth : 0);
        }

        // Only the paragraph's first emitted line is indented.
        textLeftOffset = 0;
        pages.currentPage.lines.add(pl);
        // The id is added once per line, so Page.ids can hold it several times.
        if (id != null)
          pages.currentPage.addParagraphId(id);

        nextLine(pages);
      }
    }

    super.draw(pages, paint);
  }

  private boolean isNeedSpaceBefore(TextElement textElement)
  {
    return textElement.needSpaceBefore;
  }

  /**
   * Both groups give the same result: minus half the width of the first character in the word's
   * style.
   */
  private float getLeftPunctuationShift(TextElement textElement, Paint p, int textSize)
  {
    char firstChar = textElement.text.charAt(0);
    switch (firstChar)
    {
      case '"':
      case '(':
      case '«':
        return -getTextWidth(new TextElement(firstChar + "", textElement.style), p, textSize) * 0.5f;

      case ')':
      case '-':
      case '–':
      case '—':
      case '…':
        return -getTextWidth(new TextElement(firstChar + "", textElement.style), p, textSize) * 0.5f;

      default:
        return 0;
    }
  }

  /**
   * Half the width of the last character, subtracted from the justified width so the punctuation
   * hangs past the right border; a 6 px period shifts 3 px.
   */
  private float getRightPunctuationShift(TextElement textElement, Paint p, int textSize)
  {
    char lastChar = textElement.text.charAt(textElement.text.length() - 1);
    switch (lastChar)
    {
      case '(':
      case ',':
      case '.':
      case '»':
      case '–':
      case '—':
      case '…':
        return getTextWidth(new TextElement(lastChar + "", textElement.style), p, textSize) * 0.5f;

      case ')':
      case '-':
        return getTextWidth(new TextElement(lastChar + "", textElement.style), p, textSize) * 0.5f;

      default:
        return 0;

    }
  }

  /**
   * Fills lines greedily: the first line gets lineWidth and later lines nextLinesWidth. Widths are
   * ink bounds plus, when the line already has a word, the width of "_" for a word that wants a
   * space. The result always has at least one list, possibly empty.
   */
  private ArrayList<ArrayList<TextElement>> splitByWidth(int lineWidth, int nextLinesWidth, Paint paint,
      int textSize)
  {
    ArrayList<ArrayList<TextElement>> result = new ArrayList<ArrayList<TextElement>>();
    int currentLineRemainingWidth = lineWidth;
    int spaceWidth = getTextWidth(new TextElement("_", new TextStyle()), paint, textSize);
    int currentLineWidth = 0;
    int currentLineId = 0;
    result.add(new ArrayList<TextElement>());

    for (int i = 0; i < words.size(); i++)
    {
      TextElement w = words.get(i);
      int wordWidth = getTextWidth(w, paint, textSize);
      wordWidth += (result.get(currentLineId).size() > 0 && isNeedSpaceBefore(w)) ? spaceWidth : 0;

      if (currentLineWidth + wordWidth <= currentLineRemainingWidth)
      {
        result.get(currentLineId).add(w);
        currentLineWidth += wordWidth;
        continue;
      }

      // The hyphenator grows a prefix of syllables, measured with a trailing "-", until the next
      // syllable no longer fits.
      if (useHyphenator)
      {
        String[] split = Hyphenator.hyphenateWord(w.text);
        String word = "";
        for (int j = 0; j < split.length; j++)
        {
          wordWidth = getTextWidth(new TextElement(word + split[j] + "-", w.style), paint, textSize);
          wordWidth += (result.get(currentLineId).size() > 0 && isNeedSpaceBefore(w)) ? spaceWidth : 0;

          if (currentLineWidth + wordWidth <= currentLineRemainingWidth)
          {
            word += split[j];
            continue;
          }

          // If at least one syllable fit, the prefix plus "-" ends this line and the rest of the
          // word starts the next full-width line, measured without a space; for "reading" split as
          // rea and ding this gives "rea-" then "ding".
          if (j != 0)
          {
            result.get(currentLineId).add(new TextElement(word + "-", w.style));

            String nextPart = "";
            for (int k = j; k < split.length; k++)
            {
              nextPart += split[k];
            }
            currentLineId += 1;
            result.add(new ArrayList<TextElement>());
            result.get(currentLineId).add(new TextElement(nextPart, w.style));
            currentLineWidth = getTextWidth(result.get(currentLineId).get(result.get(currentLineId).size() - 1),
                paint, textSize);

            currentLineRemainingWidth = nextLinesWidth;

          }
          else if (result.get(currentLineId).size() == 0 && currentLineRemainingWidth >= nextLinesWidth)
          {
            // Not even one syllable fits an empty line of the full width, so the word stands there
            // whole.
            result.get(currentLineId).add(w);
            currentLineWidth = getTextWidth(w, paint, textSize);
          }
          else
          {
            // Otherwise the word goes to a fresh full-width line, and i-- retries it there.
            currentLineId += 1;
            result.add(new ArrayList<TextElement>());
            currentLineRemainingWidth = nextLinesWidth;
            currentLineWidth = 0;
            i--;
          }
          break;
        }
      }
      else if (result.get(currentLineId).size() == 0 && currentLineRemainingWidth >= nextLinesWidth)
      {
        // A word wider than an empty line of the full width stands there whole.
        result.get(currentLineId).add(w);
        currentLineWidth = wordWidth;
      }
      else
      {
        currentLineId += 1;
        result.add(new ArrayList<TextElement>());
        currentLineRemainingWidth = nextLinesWidth;
        currentLineWidth = 0;
        i--;
      }
    }
    return result;
  }

  public static int getTextWidth(TextElement t, Paint p, int textSize)
  {
    // Uses the ink bounds rather than the advance width, and an empty text measures 0.
    return getTextBounds(t, p, textSize).width();
  }

  private static Rect getTextBounds(TextElement t, Paint p, int textSize)
  {
    Rect r;
    if (t.text.length() == 0)
    {
      r = new Rect(0, 0, 0, 0);
    }
    else
    {
      r = new Rect();
      // applyToPaint changes the shared Paint, which keeps the style last measured.
      t.style.applyToPaint(p, textSize);
      p.getTextBounds(t.text, 0, t.text.length(), r);
    }
    return r;
  }

  /**
   * On the last line a new page is opened, and its cursor starts at 0.
   */
  private void nextLine(Pages pages)
  {
    if (pages.currentPage.currentLine == pages.pageSettings.lineCount - 1)
      pages.addPage();
    else
      pages.currentPage.currentLine += 1;
  }

  public void setAlign(Paint.Align align)
  {
    this.textAlign = align;
  }

  public void setFillWidth(boolean fillWidth)
  {
    this.fillWidth = fillWidth;
  }

  public void setHyphenator(boolean useHyphenator)
  {
    this.useHyphenator = useHyphenator;
  }

  public void setIndent(int indentMultiplier)
  {
    this.indentMultiplier = indentMultiplier;
  }

  public void setBold(boolean b)
  {
    currentTextStyle.bold = b;
  }

  public void setSize(int size)
  {
    // Adds to the size rather than setting it, so setSize(2) twice raises it by 4.
    currentTextStyle.size += size;
  }

  public void setItalic(boolean b)
  {
    currentTextStyle.italic = b;
  }

  public void setSup(boolean b)
  {
    currentTextStyle.sup = b;
  }

  public void setLink(String href, String anchor, NavPoint navPoint)
  {
    // The link stays on the style for later words until removeLink.
    currentTextStyle.link = new TextLink(href, anchor, navPoint);
  }

  public void removeLink()
  {
    currentTextStyle.link = null;
  }

  public void setSub(boolean b)
  {
    currentTextStyle.sub = b;
  }

  public void setMono(boolean b)
  {
    currentTextStyle.mono = b;
  }

  public void setStrike(boolean b)
  {
    currentTextStyle.strike = b;
  }

  public void setUnderline(boolean b)
  {
    currentTextStyle.underline = b;
  }
}
