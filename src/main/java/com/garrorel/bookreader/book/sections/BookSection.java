/*
 * Base of a tree of book sections laid out depth-first: draw passes the shared Pages cursor to
 * each child in insertion order. Subclasses place their own content first and then call super.draw
 * so their children follow. childs is created on the first addChild, so null means no children.
 */
package com.garrorel.bookreader.book.sections;

import android.graphics.Paint;

import com.garrorel.bookreader.book.page.Pages;

import java.util.ArrayList;

//базовый класс для секции книги
//секция может нарисоваться на Page
public abstract class BookSection
{
	protected BookSection parent;
	protected ArrayList<BookSection> childs;
	
	public BookSection(BookSection parent)
	{
		this.parent = parent;
	}
	
	public BookSection()
	{
		parent = null;
	}
	
	public BookSection addChild(BookSection child)
	{
		if(childs == null)
			childs = new ArrayList<BookSection>();
		
		// Adding a child reparents it to this section.
		child.parent = this;
		childs.add(child);
		
		return child;
	}
	
	public BookSection getParent()
	{
		return parent;
	}
	
	public void debugPrint()
	{
		System.out.println(this.getClass());
		if(childs != null)
			for(BookSection s: childs)
				s.debugPrint();
	}
	
	
  public void draw(Pages pages, Paint paint)
  {
  	if(childs != null)
  		for(BookSection bs: childs)
  			bs.draw(pages, paint);
  }

  public void recycle()
  {
  	if(childs != null)
  	{
  		for(BookSection bs: childs)
  			bs.recycle();
  		childs.clear();
  	}  		
  }
}
