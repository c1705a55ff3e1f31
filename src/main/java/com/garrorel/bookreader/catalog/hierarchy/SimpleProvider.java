/*
 * Base provider over a flat list with no level above: select passes the chosen entry's value to
 * the listener.
 */
package com.garrorel.bookreader.catalog.hierarchy;

import java.util.ArrayList;

public class SimpleProvider {
	ArrayList<CatalogElement> list = new ArrayList<CatalogElement>();
	ItemClickListener clickListener;
	
	public SimpleProvider(ItemClickListener clickListener) {
		super();
		this.clickListener = clickListener;
	}

	public SimpleProvider(ItemClickListener clickListener, ArrayList<CatalogElement> list) {
		super();
		this.clickListener = clickListener;
		// The caller's list is used as is, so later changes to it show here.
		this.list = list;
	}
	
	public boolean levelUp(){
		return false;
	}

	public void select(int position) {
		clickListener.onClick(list.get(position).value);
	}
	
	public ArrayList<CatalogElement> getList(){
		return list;
	}
	
	public String getPath(){
		return "";
	}
}
