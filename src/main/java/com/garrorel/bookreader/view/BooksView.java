/*
 * Shows a shelf page listing every catalog book whose status is not SERVER, most recently read
 * first. Tapping opens the book in ReaderActivity when it is local or its file already exists;
 * otherwise it asks DownloadService to fetch it. A long press opens a popup whose commit refreshes
 * the list and saves the catalog. Requests reach the service through a Messenger, and replies
 * arrive in IncomingHandler, which updates status and progress in the shared Catalog and redraws
 * the grid. sendServiceStart must bind the service, and the connection must complete, before any
 * download request gets through.
 */
package com.garrorel.bookreader.view;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.garrorel.bookreader.R;
import com.garrorel.bookreader.activity.ReaderActivity;
import com.garrorel.bookreader.app.Dependence;
import com.garrorel.bookreader.catalog.BookItem;
import com.garrorel.bookreader.catalog.Catalog;
import com.garrorel.bookreader.catalog.ItemStatus;
import com.garrorel.bookreader.net.DownloadResult;
import com.garrorel.bookreader.net.DownloadService;
import com.garrorel.bookreader.utils.FileUtils;
import com.garrorel.bookreader.view.popup.BookPopup;
import com.garrorel.bookreader.view.popup.PopupListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@SuppressLint("ClickableViewAccessibility")
public class BooksView extends PageView{

	static boolean inDebug = true;
	static String tag = "BooksView"; 
	public static void log(String msg){
		if (inDebug) {
		}
	}

	private GridView gvItems;

	/**
	 * The adapter shares this list, so it is only refilled in place; assigning a new list would
	 * leave the adapter drawing the old one.
	 */
	private ArrayList<BookItem> items = new ArrayList<BookItem>();
	private BookGridAdapter itemsGrid;

	/**
	 * Null until onServiceConnected runs, and null again after a disconnect.
	 */
	private Messenger downloadService = null;
	/**
	 * Receives the service's replies; every outgoing message carries it as replyTo.
	 */
	private final Messenger messenger = new Messenger(new IncomingHandler());
	private boolean mIsBound;

	private Handler handler = new Handler();
	private Catalog catalog;

	public BooksView(Context context, Button button) {
		super(context, R.layout.books_view, button);
		this.catalog = Catalog.getInstance();
		bindUI();
	}

	/**
	 * Runs on every show, after each open and after each popup commit, so filtering and order
	 * follow the current catalog.
	 */
	public void updateList(){
		items.clear();
		for (BookItem item : catalog.items){
			if (item.status != ItemStatus.SERVER)
				items.add(item);
		}
		Collections.sort(items, bookSorter);
		itemsGrid.notifyDataSetChanged();
	}

	private void bindUI(){
		gvItems = (GridView)findViewById(R.id.gvItems);

		itemsGrid = new BookGridAdapter(getContext(), R.layout.book_shelf_item, items, true);
		gvItems.setAdapter(itemsGrid);

		gvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {		
				processBook(items.get(position));
			}
		});
		
		gvItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				bookMenu(items.get(position), view);
				return true;
			}
		});

	}
	
	protected void bookMenu(BookItem bookItem, View anchor) {
		BookPopup bookPopup = new BookPopup(anchor, new PopupListener(){
			@Override
			public void onCommit() {
				updateList();
				catalog.saveAsync();
			}
		});
		
		bookPopup.show(bookItem);
	}

	/**
	 * Local books open directly. A remote book opens once its file exists under BOOKS_BASE_DIR;
	 * otherwise a download is requested.
	 */
	protected void processBook(BookItem bookItem) {
		log("processBook "+bookItem.title);
		if (bookItem.isLocal()){
			openBook(bookItem);
		}
		else if (!FileUtils.checkFile(Dependence.BOOKS_BASE_DIR+bookItem.getFilename())){
			resumeDownload(bookItem);
		}else
			openBook(bookItem);
	}      

	// Most recently read books first
	Comparator<BookItem> bookSorter = new Comparator<BookItem>() {
		@Override
		public int compare(BookItem a, BookItem b) {
			// Never-read books have lastRead 0, so they sort after any read book: 1000 against 0
			// returns -1 for the read one.
			if (a.lastRead > b.lastRead) return -1;
			if (a.lastRead < b.lastRead) return 1;
			return 0;
		}
	};


	private void openBook(BookItem item) {
		// Stamping lastRead before updateList moves the book to the front and shows its tab
		// marker.
		item.lastRead = System.currentTimeMillis();
		
		Intent intent = new Intent(getContext(), ReaderActivity.class);
		if (item.isLocal())
			intent.putExtra("file", item.filename);
		else
			intent.putExtra("file", Dependence.BOOKS_BASE_DIR+item.getFilename());
		getContext().startActivity(intent);
		
		updateList();
		
	}
	
	@Override
	public void show() {
		super.show();		
		updateList();
	}

	private void serviceStartDownload(int id, String url, String filePath) {
		// Requests are dropped silently until binding has started and onServiceConnected has
		// supplied the messenger.
		if (!mIsBound || downloadService == null) return;
		try {
			Message msg = Message.obtain(null, DownloadService.MSG_START_DOWNLOAD);
			msg.replyTo = messenger;
			Bundle data = new Bundle();
			data.putInt("id", id);
			data.putString("url", url);
			data.putString("filePath", filePath);
			msg.setData(data);
			downloadService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void update(){
		itemsGrid.notifyDataSetChanged();
	}

	private void serviceSendStop() {
		if (!mIsBound || downloadService == null) return;
		try {
			Message msg = Message.obtain(null, DownloadService.MSG_STOP_SERVICE);
			msg.replyTo = messenger;
			downloadService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Replies carry id and progress as strings, which are parsed with Integer.valueOf:
			// progress "45" becomes 45 and is drawn by the adapter's progress bar.
			switch (msg.what) {

			case DownloadService.MSG_START_DOWNLOAD:
				String id = msg.getData().getString("id");
				log( "book downloading "+id);
				catalog.getItemById(Integer.valueOf(id)).status = ItemStatus.USER_DOWNLOADING;
				update();
				break;

			case DownloadService.MSG_DOWNLOAD_PROGRESS:
				id = msg.getData().getString("id");
				String progress = msg.getData().getString("progress");
				catalog.getItemById(Integer.valueOf(id)).status = ItemStatus.USER_DOWNLOADING;
				catalog.getItemById(Integer.valueOf(id)).downloadProgress = Integer.valueOf(progress);
				update();
				break;

			// download finished
			case DownloadService.MSG_STOP_DOWNLOAD:

				id = msg.getData().getString("id");
				// The result arrives as an enum constant's name, which valueOf maps back:
				// "NETWORK_ERROR" gives NETWORK_ERROR.
				DownloadResult result = DownloadResult.valueOf(msg.getData().getString("result"));

				// Only success marks the book USER_READY and persists the catalog. Any other
				// result reverts it to USER_OWN and toasts the listed failures.
				if (result == DownloadResult.OK ){
					log( "book ready "+id);
					catalog.getItemById(id).status = ItemStatus.USER_READY;
					catalog.saveAsync();
				}else{
					log( "book stop "+id);
					catalog.getItemById(id).status = ItemStatus.USER_OWN;
					switch (result) {
					case CANCELED:
						showMessage(R.string.error_cancel);
						break;
					case NOT_FOUND:
					case UNKNOW_ERROR:
						showMessage(R.string.error_unknow);
						break;
					case NETWORK_ERROR:
						showMessage(R.string.error_network);
						break;
					case NOT_ENOUGH_SPACE:
						showMessage(R.string.error_no_space);
						break;
					default:
						break;
					}
				}

				update();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	private void showMessage(int res){
		Toast.makeText(getContext(), res, Toast.LENGTH_SHORT).show();

	}

	private void resumeDownload(BookItem item) {
		log("resume download");

		serviceStartDownload(item.id, item.getDownloadUrl(), Dependence.BOOKS_BASE_DIR+item.getFilename());
	}

	private void checkIfServiceIsRunning() {

		// Starting the service before binding keeps it running after unbindService until it is
		// stopped. Binding alone would tie its life to this connection.
		if (DownloadService.isRunning()) {
			doBindService();
		}
		else {
			getContext().startService(new Intent(getContext(), DownloadService.class));

			doBindService();
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Registering right after connecting lets the service address its progress and completion
		// messages to messenger.
		public void onServiceConnected(ComponentName className, IBinder service) {
			downloadService = new Messenger(service);

			try {
				Message msg = Message.obtain(null, DownloadService.MSG_REGISTER_CLIENT);
				msg.replyTo = messenger;
				downloadService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			downloadService = null;
		}
	};

	void doBindService() {
		getContext().bindService(new Intent(getContext(), DownloadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		// Set before the connection completes, which is why senders also check downloadService for
		// null.
		mIsBound = true;
	}

	void doUnbindService() {
		// Unregisters first, while the connection is still live, then unbinds.
		if (mIsBound) {

			if (downloadService != null) {
				try {
					Message msg = Message.obtain(null, DownloadService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = messenger;
					downloadService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			getContext().unbindService(serviceConnection);
			mIsBound = false;
		}
	}

	/**
	 * The stop request must go before unbinding, because serviceSendStop returns early once
	 * mIsBound is cleared.
	 */
	public void sendServiceStop(){
		serviceSendStop();
		doUnbindService();
	}

	public void sendServiceStart(){

		checkIfServiceIsRunning();

	}

}
