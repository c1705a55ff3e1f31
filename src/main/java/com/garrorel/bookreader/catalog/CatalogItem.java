/*
 * Holds one catalog from the server list: title, main and recommended zip URLs, and order.
 */
package com.garrorel.bookreader.catalog;

public class CatalogItem {

	String title;
	String recommendZipUrl;
	String zipUrl;
	int order;
	
	public CatalogItem(String title, String zipUrl, String recommendZipUrl, int order) {
		this.title = title;
		this.zipUrl = zipUrl;
		this.recommendZipUrl = recommendZipUrl;
		this.order = order;		
	}
	
}
