/*
 * Holds a link's target href, its title and the NavPoint it points to, as passed to the
 * constructor.
 */
package com.garrorel.bookreader.book.text;

import com.garrorel.bookreader.book.content.NavPoint;

public class TextLink
{
	public String href;
	public String title;
	public NavPoint navPoint;		// линк указывает на этот nav point
	
	public TextLink(String href, String title, NavPoint navPoint)
	{
		this.href = href;
		this.title = title;
		this.navPoint = navPoint;
	}
}
