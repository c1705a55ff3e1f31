/*
 * Provider with no content: it never climbs, ignores selections, and returns null for both list
 * and path, so callers must handle null.
 */
package com.garrorel.bookreader.catalog.hierarchy;

import java.util.ArrayList;

public class SearchProvider extends SimpleProvider{

	public SearchProvider(ItemClickListener clickListener) {
		super(clickListener);
	}

	@Override
	public boolean levelUp() {
		return false;
	}

	@Override
	public void select(int position) {
		
	}

	@Override
	public ArrayList<CatalogElement> getList(){
		return null;
	}

	@Override
	public String getPath() {
		return null;
	}
}
