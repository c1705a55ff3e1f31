/*
 * Builds the rows of the catalog list from a provider's list of elements, using one layout for
 * book entries and another for plain category entries. Book rows are filled either from a local
 * file's short info or from the shared catalog by numeric id. Catalog books load their cover
 * through the bitmap manager, which calls back when a download finishes so the list is redrawn.
 * The owning view swaps in another provider's list through updateList, and the buy button hands
 * the row's value to the listener given at construction.
 */
package com.garrorel.bookreader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrorel.bookreader.R;
import com.garrorel.bookreader.app.Dependence;
import com.garrorel.bookreader.app.MyApp;
import com.garrorel.bookreader.book.data.BookShortInfo;
import com.garrorel.bookreader.catalog.BookItem;
import com.garrorel.bookreader.catalog.Catalog;
import com.garrorel.bookreader.catalog.hierarchy.CatalogElement;
import com.garrorel.bookreader.catalog.hierarchy.SimpleProvider;
import com.garrorel.bookreader.listeners.RequestCompleteListener;
import com.garrorel.bookreader.managers.BitmapManager;
import com.garrorel.bookreader.net.DownloadResult;

import java.util.ArrayList;

public class CatalogListAdapter extends ArrayAdapter<CatalogElement> {

	/**
	 * Held here rather than in the ArrayAdapter's own storage, since the super constructor gets no
	 * array; getCount and getView both read this list.
	 */
	ArrayList<CatalogElement> items;
	/**
	 * Created with the adapter, so posted refreshes run on the thread that built it.
	 */
	Handler handler = new Handler();
	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
	OnBookAddListener bookAddListener;

	public CatalogListAdapter(Context context, int textViewResourceId,
			SimpleProvider provider, OnBookAddListener bookAddListener) {
		super(context, textViewResourceId);
		items = provider.getList();
		this.bookAddListener = bookAddListener;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Only the reference is replaced; invalidating makes the list view drop and rebuild its rows
	 * from the new list.
	 */
	public void updateList(SimpleProvider provider) {
		items = provider.getList();
		notifyDataSetInvalidated();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final CatalogElement item = items.get(position);

		if (item.isBook) {
			if (v == null) {
				v = inflater.inflate(R.layout.book_cat_item, null);
				((TextView) v.findViewById(R.id.tvAuthor))
						.setTypeface(MyApp.tfLight);
				((TextView) v.findViewById(R.id.tvTitle))
						.setTypeface(MyApp.tfRegular);
				((TextView) v.findViewById(R.id.tvPrice))
						.setTypeface(MyApp.tfRegular);
			} else {
				// A recycled view may come from a category row, and only the book layout has
				// btnBuy, so its absence means the book layout must be inflated afresh.
				if (v.findViewById(R.id.btnBuy) == null) {
					v = inflater.inflate(R.layout.book_cat_item, null);
					((TextView) v.findViewById(R.id.tvAuthor))
							.setTypeface(MyApp.tfLight);
					((TextView) v.findViewById(R.id.tvTitle))
							.setTypeface(MyApp.tfRegular);
					((TextView) v.findViewById(R.id.tvPrice))
							.setTypeface(MyApp.tfRegular);
				}
			}

			// Set a listener for the buy button.
			((Button) v.findViewById(R.id.btnBuy))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							bookAddListener.onBookAdd(item.value);
						}
					});

			// File entries hold a file path as their value, catalog entries a numeric book id.
			if (item.isFile) {
				String file = item.value;
				BookShortInfo book = BookShortInfo.getBookInfo(file);
				if (book != null) {
					((TextView) v.findViewById(R.id.tvAuthor))
							.setText(book.author);
					((TextView) v.findViewById(R.id.tvTitle))
							.setText(book.title);
					v.findViewById(R.id.tvPrice).setVisibility(View.GONE);
					// A file is added from its info screen; its value is no catalogue id to buy.
					v.findViewById(R.id.btnBuy).setVisibility(View.GONE);
					ImageView ivCover = (ImageView) v.findViewById(R.id.ivCover);

					if (book.cover != null) {
						ivCover.setImageBitmap(book.cover);
					} else {
						ivCover.setImageBitmap(null);
					}
				}
			} else {
				// The value is parsed as an int, so a non-numeric value throws
				// NumberFormatException here.
				BookItem book = Catalog.getInstance().getItemById(
						Integer.valueOf(item.value));

				((TextView) v.findViewById(R.id.tvAuthor)).setText(book.author);
				((TextView) v.findViewById(R.id.tvTitle)).setText(book.title);
				v.findViewById(R.id.tvPrice).setVisibility(View.VISIBLE);
				v.findViewById(R.id.btnBuy).setVisibility(View.VISIBLE);

				// Example: price "0" shows the free-price text and price "4.99" shows "$4.99"; the
				// buy button always gets "$" plus the raw price.
				if (book.price.equalsIgnoreCase("0")) {
					((TextView) v.findViewById(R.id.tvPrice))
							.setText(R.string.free_price);
				} else {
					((TextView) v.findViewById(R.id.tvPrice)).setText("$"
							+ book.price);
				}

				((Button) v.findViewById(R.id.btnBuy)).setText("$" + book.price);

				ImageView ivCover = (ImageView) v.findViewById(R.id.ivCover);
				String coverFile = Dependence.COVERS_BASE_DIR + book.id + ".jpg";
				ivCover.setTag(Integer.valueOf(book.id));
				// A null result leaves the cover empty for now; on a successful download the
				// listener posts notifyDataSetChanged, so getView runs again and asks for the
				// cover once more.
				Bitmap bitmap = BitmapManager.getBitmap(book.getCoverUrl(),
						coverFile, new RequestCompleteListener() {

							@Override
							public void onRequestComplete(String file,
									DownloadResult result) {
								if (result == DownloadResult.OK) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											notifyDataSetChanged();
										}
									});
								}
							}
						});
				// Clearing on null keeps a recycled row from showing another book's cover.
				if (bitmap != null) {
					ivCover.setImageBitmap(bitmap);
				} else {
					ivCover.setImageBitmap(null);
				}
			}
		} else {
			if (v == null) {
				v = inflater.inflate(R.layout.cat_item, null);
				((TextView) v.findViewById(R.id.tvTitle))
						.setTypeface(MyApp.tfRegular);
			} else {
				// The reverse check: a view holding btnBuy is a book row and cannot serve as a
				// category row.
				if (v.findViewById(R.id.btnBuy) != null) {
					v = inflater.inflate(R.layout.cat_item, null);
					((TextView) v.findViewById(R.id.tvTitle))
							.setTypeface(MyApp.tfRegular);
				}
			}
			((TextView) v.findViewById(R.id.tvTitle)).setText(item.title);
		}
		return v;
	}
}
