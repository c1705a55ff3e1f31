/*
 * Fills one shelf tile per BookItem with author, title, a read marker and a cover. Local books
 * take their cover from BookShortInfo. Remote books get it from BitmapManager, which may deliver
 * it later through a listener. That listener triggers a grid refresh, so the tile is rebuilt.
 */
package com.garrorel.bookreader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrorel.bookreader.R;
import com.garrorel.bookreader.app.Dependence;
import com.garrorel.bookreader.app.MyApp;
import com.garrorel.bookreader.book.data.BookShortInfo;
import com.garrorel.bookreader.catalog.BookItem;
import com.garrorel.bookreader.catalog.ItemStatus;
import com.garrorel.bookreader.listeners.RequestCompleteListener;
import com.garrorel.bookreader.managers.BitmapManager;
import com.garrorel.bookreader.net.DownloadResult;

import java.util.List;

public class BookGridAdapter extends ArrayAdapter<BookItem> {
	
	/**
	 * Bound to the thread that builds the adapter, so the refresh posted from the download
	 * listener runs on that thread.
	 */
	Handler handler = new Handler();
	List<BookItem> items;
	LayoutInflater inflater;
	boolean showProgress;

	public BookGridAdapter(Context context, int textViewResourceId, List<BookItem> items, boolean showProgress) {
		super(context, textViewResourceId, items);
		this.inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.showProgress = showProgress;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		BookItem book = items.get(position);
		// Typefaces are set only on inflation, since a recycled view keeps them. Text, tab,
		// progress and cover are reset for every position.
		if (view == null) {
			view = inflater.inflate(R.layout.book_shelf_item, null);
			((TextView)view.findViewById(R.id.tvAuthor)).setTypeface(MyApp.tfLight);
			((TextView)view.findViewById(R.id.tvTitle)).setTypeface(MyApp.tfRegular);
		}
		
		((TextView)view.findViewById(R.id.tvAuthor)).setText(book.author);
		((TextView)view.findViewById(R.id.tvTitle)).setText(book.title);
		ImageView ivCover = (ImageView)view.findViewById(R.id.ivCover);
		ProgressBar pbDownload = (ProgressBar)view.findViewById(R.id.pbDownload);
		
		// A book never opened has lastRead 0, which hides the tab.
		if (book.lastRead != 0)
			view.findViewById(R.id.ivTab).setVisibility(View.VISIBLE);
		else
			view.findViewById(R.id.ivTab).setVisibility(View.GONE);
		
		if (book.isLocal()){
			BookShortInfo info = BookShortInfo.getBookInfo(book.filename);
			ivCover.setImageBitmap(info.cover);
			pbDownload.setVisibility(View.GONE);
		}
		else{
			// Cover cache path: id 42 gives COVERS_BASE_DIR + "42.jpg".
			String coverFile = Dependence.COVERS_BASE_DIR + book.id + ".jpg";
			// The progress bar shows only while the book is not USER_READY and the adapter was
			// built with showProgress.
			if (book.status != ItemStatus.USER_READY && showProgress){
				pbDownload.setVisibility(View.VISIBLE);
				pbDownload.setProgress(book.downloadProgress);
			}else
				pbDownload.setVisibility(View.GONE);
				
			// Returns a cover it can supply now, or null. On a successful download the listener
			// posts notifyDataSetChanged to the handler's thread, which makes the grid call
			// getView again for visible tiles.
			Bitmap cover = BitmapManager.getBitmap(book.getCoverUrl(), coverFile, new RequestCompleteListener() {
				@Override
				public void onRequestComplete(String path, DownloadResult result) {
					if (result == DownloadResult.OK)
						handler.post(new Runnable() {
							@Override
							public void run() {
								BookGridAdapter.this.notifyDataSetChanged();
							}
						});
				}
			});
			
			if (cover != null)
				ivCover.setImageBitmap(cover);
			else{
				// Clearing the image keeps a recycled view from showing the previous book's cover.
				ivCover.setImageBitmap(null);
				ivCover.setTag(book.id);
			}
		}
		
		

		return view;
	}

}
