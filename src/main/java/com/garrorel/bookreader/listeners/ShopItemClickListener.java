/*
 * Called with the book item that was clicked.
 */
package com.garrorel.bookreader.listeners;

import com.garrorel.bookreader.catalog.BookItem;

public interface ShopItemClickListener {
	public void onItemClick(BookItem bitem);
}
