/*
 * Shows a grid of recommended books taken from the shared catalog and opens a book's info screen
 * when a cell is tapped. The grid adapter is given the same items list, which updateList clears
 * and refills with every server-status book flagged as recommended, so the grid and the click
 * handler always index the same list.
 */
package com.garrorel.bookreader.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.garrorel.bookreader.R;
import com.garrorel.bookreader.activity.BaseActivity;
import com.garrorel.bookreader.activity.BookInfoActivity;
import com.garrorel.bookreader.catalog.BookItem;
import com.garrorel.bookreader.catalog.Catalog;
import com.garrorel.bookreader.catalog.ItemStatus;

import java.util.ArrayList;

public class RecommendView extends PageView {
	static boolean inDebug = true;
	static String tag = "RecommendView";

	public static void log(String msg) {
		if (inDebug) {
		}
	}

	private GridView gvItems;
	private BookGridAdapter itemsGrid;
	private ArrayList<BookItem> items = new ArrayList<BookItem>();
	private Catalog catalog = Catalog.getInstance();

	public RecommendView(Context context, Button tabButton) {
		super(context, R.layout.books_view, tabButton);
		bindUI();
	}

	public void updateList() {
		items.clear();
		for (BookItem item : catalog.items) {
			// Books in any other status, such as owned ones, are left out even when recommended.
			if( item.status == ItemStatus.SERVER && item.recommend )
				items.add(item);
		}
		itemsGrid.notifyDataSetChanged();
	}

	private void bindUI() {
		gvItems = (GridView) findViewById(R.id.gvItems);
		itemsGrid = new BookGridAdapter(getContext(), R.layout.book_shelf_item,
				items, false);
		gvItems.setAdapter(itemsGrid);
		gvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				showBookInfo(items.get(index).id);
			}
		});
	}

	/**
	 * Redraws without filtering again, unlike updateList.
	 */
	public void update() {
		itemsGrid.notifyDataSetChanged();
	}

	/**
	 * Each time the page becomes visible it rebuilds the recommended list, so catalog changes made
	 * while hidden show up.
	 */
	public void show() {
		super.show();
		updateList();
	}

	protected void showBookInfo(int id) {
		Intent infoIntent = new Intent(getContext(), BookInfoActivity.class);
		infoIntent.putExtra("bookId", id);
		((Activity) getContext()).startActivityForResult(infoIntent, BaseActivity.INFO_ACTIVITY);
	}
}
