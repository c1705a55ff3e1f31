/*
 * Lets the user browse catalog items with SERVER status in three levels: genres, then authors of
 * the chosen genre, then books by that author. currentLevel (0, 1, 2) records the level shown, and
 * genre and author hold the choices made on the way down. select descends and stores the choice,
 * levelUp climbs back and refills from those stored choices, and update rebuilds the current
 * level. Each fill method clears the shared list, rebuilds it from the Catalog singleton and sorts
 * it by title.
 */
package com.garrorel.bookreader.catalog.hierarchy;

import com.garrorel.bookreader.catalog.BookItem;
import com.garrorel.bookreader.catalog.Catalog;
import com.garrorel.bookreader.catalog.ItemStatus;

import java.util.Collections;

public class CatalogProvider extends SimpleProvider{
	String genre;
	String author;
	int currentLevel = 0;

	public CatalogProvider(ItemClickListener clickListener) {
		super(clickListener);
		fillGenresList();
	}
	
	private synchronized void fillGenresList(){
		list.clear();
		for (BookItem item : Catalog.getInstance().items){
			if (item.status == ItemStatus.SERVER){
				if (!valueExists(item.genre)){
					list.add(new CatalogElement(item.genre, null, false, false));
				}
			}
		}
		Collections.sort(list);
	}
	
	private synchronized void fillAuthorsList(){
		list.clear();
		for (BookItem item : Catalog.getInstance().items){
			if (item.status == ItemStatus.SERVER){
				if (item.genre.equalsIgnoreCase(genre)){
					if (!valueExists(item.author)){
						list.add(new CatalogElement(item.author, null, false, false));
					}
				}
			}
		}
		Collections.sort(list);		
	}
	
	private synchronized void fillBooksList(){
		list.clear();
		for (BookItem item : Catalog.getInstance().items){
			if (item.status == ItemStatus.SERVER){
				if (item.genre.equalsIgnoreCase(genre) && item.author.equalsIgnoreCase(author)){
					list.add(new CatalogElement(item.title, String.valueOf(item.id), true, false));
				}
			}
		}
		Collections.sort(list);		
	}
	
	/**
	 * Checks case-insensitively against titles already in the list, so "Poetry" and "poetry"
	 * collapse into one entry spelled as first seen.
	 */
	private boolean valueExists(String value){
		for (CatalogElement c : list){
			if (c.title.equalsIgnoreCase(value)){
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean levelUp() {
		// Returns false only at level 0, which tells the caller there is no level above.
		boolean res = false;
		if (currentLevel != 0){
			res = true;
		}
		switch (currentLevel){
			case 2:
				fillAuthorsList();
				currentLevel = 1;
				break;
			case 1:
				fillGenresList();
				currentLevel = 0;
				break;
			default:
				break;
		}
		return res;
	}

	@Override
	public void select(int position) {
		// Book entries carry the item id as their value, which goes to the listener without
		// changing level.
		if (list.get(position).isBook){
			clickListener.onClick(list.get(position).value);
		}
		else {
			String selected = list.get(position).title;
			switch (currentLevel){
				case 0:
					genre = selected;
					fillAuthorsList();
					currentLevel = 1;
					break;
				case 1:
					author = selected;
					fillBooksList();
					currentLevel = 2;
					break;
				default:
					break;
			}
		}		
	}
	
	public void update(){
		switch (currentLevel){
			case 0:
					fillGenresList();
				break;
			case 1:
					fillAuthorsList();
				break;
			case 2:				
					fillBooksList();
				break;
			default:
				break;
		}
	}

	@Override
	public String getPath() {
		String path = null;
		switch (currentLevel){
			case 0:
				path = "";
				break;
			case 1:
				path = genre + " > ";
				break;
			case 2:
				path = genre + " > " + author;
				break;
			default:
				break;
		}	
		return path;
	}
}
