/*
 * Screen actions: refresh views, delete an item, and start or validate a purchase.
 */
package com.garrorel.bookreader.listeners;

import com.garrorel.bookreader.catalog.BookItem;

public interface BaseActivityCallback {
	public void updateViews();
	public void deleteItem(BookItem item);
	public void startPurchase(BookItem item);
	public boolean validatePurchase(BookItem item);
}
