/*
 * A section whose only layout effect is a page break: as a direct child of the root it starts a
 * new page unless the cursor is already at the top, then lays out its children. Its id is only
 * printed by debugPrint.
 */
package com.garrorel.bookreader.book.sections;

import android.graphics.Paint;

import com.garrorel.bookreader.book.page.Pages;

public class Section extends BookSection
{
	String id;

  public Section(String cssID)
  {
    this.id = cssID;
  }

  public Section()
  {
    this.id = null;
  }

  @Override
  public void debugPrint()
  {
  	System.out.println("section id " + id);
    super.debugPrint();
  }
  
  public void draw(Pages pages, Paint paint)
  {
  	if(parent instanceof RootSection && pages.currentPage.currentLine != 0)
  		pages.addPage();
  	
  	super.draw(pages, paint);
  }
}
