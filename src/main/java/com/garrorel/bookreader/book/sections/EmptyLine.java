/*
 * Makes a blank gap: on a page's last line it opens a new page; otherwise, below the top line, it
 * skips a line only if the previous line has commands, so repeated empty lines add one gap.
 */
package com.garrorel.bookreader.book.sections;

import android.graphics.Paint;

import com.garrorel.bookreader.book.page.Pages;

public class EmptyLine extends BookSection
{
  public void draw(Pages pages, Paint paint)
  {
  	if (pages.currentPage.currentLine == pages.pageSettings.lineCount - 1)
  		pages.addPage();
  	else if(pages.currentPage.currentLine != 0)
  	{
	  	if(!pages.currentPage.lineIsClear(pages.currentPage.currentLine-1))
	  		pages.currentPage.currentLine += 1;
	  }
  	
  	super.draw(pages, paint);
  }
}
