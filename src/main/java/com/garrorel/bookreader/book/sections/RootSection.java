/*
 * Top of the section tree; Section checks for it to decide on page breaks.
 */
package com.garrorel.bookreader.book.sections;

public class RootSection extends BookSection
{
	
	public RootSection()
  {
  }
	
}
