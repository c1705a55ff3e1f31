/*
 * Receives the value of the entry a provider's user selected.
 */
package com.garrorel.bookreader.catalog.hierarchy;

public interface ItemClickListener {
	public void onClick(String value);
}
