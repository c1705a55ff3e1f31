/*
 * Lays out a book image as a block spanning whole lines: it scales the bitmap into the text
 * borders, reserves enough lines on the current or a fresh page, centers the picture in that band
 * and records one CommandDrawImage. The cursor then moves past the reserved lines before children
 * are laid out.
 */
package com.garrorel.bookreader.book.sections;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

import com.garrorel.bookreader.book.BookImage;
import com.garrorel.bookreader.book.draw.CommandDrawImage;
import com.garrorel.bookreader.book.page.PageLine;
import com.garrorel.bookreader.book.page.Pages;

public class Image extends BookSection
{
	static boolean inDebug = true;
	static String tag = "BookSection:Image";
	
  public String href;
  public String alt;
  public BookImage image;

  public static void log(String message)
  {
    if(!inDebug)
      return;
  }
  
  public Image(String href, String alt)
  {
    this.href = href;
    this.alt = alt;
  }

  public Image(String href)
  {
    this.href = href;
    this.alt = null;
  }
  
  public void draw(Pages allPages, Paint paint)
  {
  	if(image != null)
  	{
  		Bitmap b = image.getBitmap();
			if (b != null)
			{
				
				Rect srcRect = new Rect(0,0,b.getWidth(), b.getHeight());
				float scale = 1;
				
				// Scaling only shrinks, first to the border width, then to its height if still too
				// tall; 1000×500 in an 880-wide area gives 0.88 and 880×440.
				if(b.getWidth() > allPages.pageSettings.borders.width())
					scale =  allPages.pageSettings.borders.width()/(float)b.getWidth();
				 
				if (b.getHeight() * scale > allPages.pageSettings.borders.height())
	        scale = allPages.pageSettings.borders.height() / (float) b.getHeight();
      
        int lineOffset = 0;
	  		int currentLineNumber = allPages.currentPage.currentLine;
	  		// After content a blank line is skipped before the image; after a blank line, that
	  		// line is taken back into the image band, widening it by one line.
	  		if (!allPages.currentPage.lineIsClear(allPages.currentPage.currentLine - 1))
        {
          lineOffset += 1;
	  			allPages.currentPage.currentLine += 1;
	  		}
	  		else if(allPages.currentPage.currentLine != 0)
        {
          lineOffset += 1;
          currentLineNumber -= 1;
        }
        
				int scaledWidth = (int) (b.getWidth() * scale);
				int scaledHeight = (int) (b.getHeight() * scale);
        // Rounded to the nearest line, so 440 px at lineHeight 30 reserves 15 lines.
        int dstRect_heightInLines = Math.round(scaledHeight / (float) allPages.pageSettings.lineHeight);
				
				// When the band does not fit, a new page is opened and the extra spacing line is
				// dropped.
				if (allPages.pageSettings.lineCount - allPages.currentPage.currentLine < dstRect_heightInLines)
				{
					allPages.addPage();
          lineOffset = 0;
					currentLineNumber = 0;
				}
        lineOffset += dstRect_heightInLines;

        int lineOffsetInPixels = lineOffset * allPages.pageSettings.lineHeight;
        // The band starts a quarter line lower except at the top line; the image is centered in a
        // band of lineOffset lines, so 16 lines of 30 px around 440 px leaves 20 px above.
        int dstRectTop = currentLineNumber * allPages.pageSettings.leading + allPages.pageSettings.borders.top;
        if (currentLineNumber != 0)
          dstRectTop += (int) (allPages.pageSettings.lineHeight / 4f);

        int dstRectleft = allPages.pageSettings.borders.left;
				Rect dstRect = new Rect(dstRectleft + (int) (allPages.pageSettings.borders.width() / 2f) - (int) (scaledWidth / 2f),
            dstRectTop + (int) (lineOffsetInPixels / 2f) - (int) (scaledHeight / 2f),
            dstRectleft + (int) (allPages.pageSettings.borders.width() / 2f) + (int) (scaledWidth / 2f),
            dstRectTop + (int) (lineOffsetInPixels / 2f) + (int) (scaledHeight / 2f));
				
				PageLine pl = new PageLine(allPages.currentPage.currentLine);
				CommandDrawImage cdi = new CommandDrawImage(b, srcRect, dstRect);
				pl.commands.add(cdi);
				allPages.currentPage.lines.add(pl);
				allPages.currentPage.currentLine += dstRect_heightInLines;
				
				// Reaching the last line also opens a new page, so the image is never followed by
				// a text line there.
				if(allPages.currentPage.currentLine >= allPages.pageSettings.lineCount - 1)
					allPages.addPage();
			}
			else
				log("Bitmap is null!!!");
			// Cleared after every layout attempt when the book's zip can give it again. The draw
			// command was given b directly.
			if (image.zipFile != null)
				image.setBitmap(null);
  	}
  
  	super.draw(allPages, paint);
  }
  
}
