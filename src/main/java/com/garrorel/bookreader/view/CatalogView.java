/*
 * Shows a browsable catalog page that switches between several providers: a root chooser with two
 * entries, the online catalog, the local file system and search results. Exactly one provider is
 * current; list clicks go to its select, back and the up button walk its levels, and every change
 * ends in updateList, which hands the provider's list to the adapter and rewrites the path line.
 * Searching fills a shared result list from the catalog singleton and makes the search provider
 * current. Book details open in BookInfoActivity, and buying marks a catalog book as owned.
 */
package com.garrorel.bookreader.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrorel.bookreader.R;
import com.garrorel.bookreader.activity.BaseActivity;
import com.garrorel.bookreader.activity.BookInfoActivity;
import com.garrorel.bookreader.app.MyApp;
import com.garrorel.bookreader.catalog.BookItem;
import com.garrorel.bookreader.catalog.Catalog;
import com.garrorel.bookreader.catalog.ItemStatus;
import com.garrorel.bookreader.catalog.hierarchy.CatalogElement;
import com.garrorel.bookreader.catalog.hierarchy.CatalogProvider;
import com.garrorel.bookreader.catalog.hierarchy.FileManProvider;
import com.garrorel.bookreader.catalog.hierarchy.ItemClickListener;
import com.garrorel.bookreader.catalog.hierarchy.SimpleProvider;

import java.util.ArrayList;

public class CatalogView extends PageView {

	static boolean inDebug = true;
	static String tag = "CatalogView";

	private CatalogProvider catalogMan;
	private FileManProvider fileMan;
	private SimpleProvider searchMan;
	private SimpleProvider chooseMan;

	private View searchLayout;
	private EditText etSearch;
	/**
	 * Set to chooseMan in bindUI before the adapter is built; null until then.
	 */
	private SimpleProvider currentProvider = null;

	private TextView tvPath;
	private Handler handler = new Handler();
	private Animation animAppear;
	private Animation animDisappear;
	private ListView lvList;
	private CatalogListAdapter itemsList;

	public static void log(String msg) {
		if (inDebug) {
		}
	}

	public CatalogView(Context context, Button tabButton) {
		super(context, R.layout.catalog_view, tabButton);
		bindUI();
	}

	/**
	 * Declared after the constructor, but as a field initializer it is filled in before the
	 * constructor body calls bindUI, which passes this same list to searchMan; searchBooks refills
	 * it in place so searchMan sees new results.
	 */
	private ArrayList<CatalogElement> searchResult = new ArrayList<CatalogElement>();

	private void bindUI() {
		tvPath = (TextView) findViewById(R.id.tvPath);
		tvPath.setTypeface(MyApp.tfRegular);

		animAppear = AnimationUtils.loadAnimation(getContext(), R.anim.appear);
		animDisappear = AnimationUtils.loadAnimation(getContext(),
				R.anim.disappear);

		searchLayout = findViewById(R.id.rlSearch);


		// Items list.
		lvList = (ListView) findViewById(R.id.lvList);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				// The provider acts on the index itself; the list is refreshed afterwards because
				// a selection can change the provider's level or, for the chooser, the current
				// provider.
				currentProvider.select(index);
				updateList();
			}
		});

		findViewById(R.id.btnUp).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				backKey();
			}
		});
		// A long press jumps straight to the root chooser from any depth.
		findViewById(R.id.btnUp).setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				currentProvider = chooseMan;
				updateList();
				return true;
			}
		});

		// 'File Manager' catalog provider.
		fileMan = new FileManProvider(new ItemClickListener() {
			@Override
			public void onClick(String file) {
				showBookFileInfo(file);
			}
		}, "*.*");

		// 'Server' catalog provider.
		catalogMan = new CatalogProvider(new ItemClickListener() {
			@Override
			public void onClick(String value) {
				showBookInfo(value);
			}
		});

		// Search results catalog provider.
		searchMan = new SimpleProvider(new ItemClickListener() {
			@Override
			public void onClick(String value) {
				showBookInfo(value);
			}
		}, searchResult);

		// 'Choose catalog' provider.
		ArrayList<CatalogElement> chooseElements = new ArrayList<CatalogElement>();
		chooseElements
				.add(new CatalogElement(getContext().getString(
						R.string.online_catalog), "online", false, false));
		chooseElements.add(new CatalogElement(getContext().getString(
				R.string.file_system), "files", false, false));

		// Unknown values leave the current provider unchanged, but the list is refreshed anyway.
		chooseMan = new SimpleProvider(new ItemClickListener() {
			@Override
			public void onClick(String value) {
				if (value.equalsIgnoreCase("online")) {
					currentProvider = catalogMan;
				}
				if (value.equalsIgnoreCase("files")) {
					currentProvider = fileMan;
				}
				updateList();
			}
		}, chooseElements);

		// Must be set before the adapter is created, since the adapter's constructor reads this
		// provider's list.
		currentProvider = chooseMan;

		// Items list.
		itemsList = new CatalogListAdapter(getContext(), R.layout.cat_item,
				currentProvider, new OnBookAddListener() {
					@Override
					public void onBookAdd(String value) {
						processBook(value);
					}
				});
		updateList();
		lvList.setAdapter(itemsList);

		// Find button and edit.
		etSearch = (EditText) findViewById(R.id.etSearch);
		etSearch.setTypeface(MyApp.tfRegular);

		TextView.OnEditorActionListener enterListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Other editor actions are consumed without searching, since the listener returns
				// true for every action.
				if (actionId == EditorInfo.IME_ACTION_NEXT
						|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
					searchBooks(v.getText().toString().toLowerCase());
				}
				return true;
			}
		};
		etSearch.setOnEditorActionListener(enterListener);
		
		findViewById(R.id.btnFind).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchBooks(etSearch.getText().toString().toLowerCase());
			}
		});

	}

	/**
	 * The value must be a numeric catalog id, and the cast requires the page to be hosted by an
	 * Activity.
	 */
	protected void showBookInfo(String value) {
		Intent infoIntent = new Intent(getContext(), BookInfoActivity.class);
		infoIntent.putExtra("bookId", Integer.valueOf(value));
		((Activity) getContext()).startActivityForResult(infoIntent, BaseActivity.INFO_ACTIVITY);
	}

	protected void showBookFileInfo(String file) {
		Intent infoIntent = new Intent(getContext(), BookInfoActivity.class);
		infoIntent.putExtra("file", file);
		((Activity) getContext()).startActivityForResult(infoIntent, BaseActivity.INFO_ACTIVITY);
	}

	protected void processBook(String value) {
		BookItem book = Catalog.getInstance().getItemById(
				Integer.valueOf(value));
		book.status = ItemStatus.USER_OWN;
		Toast.makeText(
				getContext(),
				getContext().getString(R.string.purchase_complete_text)
						.replaceFirst("@title@", book.title),
				Toast.LENGTH_SHORT).show();
	}

	private void updateList() {
		log("updateList");
		itemsList.updateList(currentProvider);
		// Example: a search for "tolkien" with 3 hits shows the search label, "tolkien" in quotes,
		// the result label and 3; the query is read again from the edit box and lowercased.
		if (currentProvider == searchMan) {
			tvPath.setText(getContext().getString(R.string.search) + " \""
					+ etSearch.getText().toString().toLowerCase() + "\", "
					+ getContext().getString(R.string.search_result) + " "
					+ searchResult.size());
		} else {
			tvPath.setText(currentProvider.getPath());
		}
	}

	/**
	 * The work is posted to the handler so views are touched on the thread that made this page.
	 * The adapter is only notified while the catalog provider is showing, and the toast appears
	 * only for a positive count.
	 */
	public void updateFinished(final int newItems) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.llUpdating).setVisibility(View.GONE);

				// When catalog updated, simply mark catalog root as changed,
				// so we can reach new items.
				catalogMan.update();
				if (currentProvider == catalogMan)
					itemsList.notifyDataSetChanged();

				if (newItems > 0) {
					Toast.makeText(
							getContext(),
							getContext().getString(R.string.update_complete)
									+ " " + newItems, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Order: an open search bar or shown results go back to the online catalog, not the previous
	 * provider; otherwise the current provider climbs one level; at its top the chooser is shown;
	 * and only at the chooser is false returned so the caller handles back itself.
	 */
	@Override
	public boolean backKey() {
		boolean result = true;
		if (findViewById(R.id.rlSearch).getVisibility() == View.VISIBLE
				|| currentProvider == searchMan) {
			hideSearch();
			currentProvider = catalogMan;
			updateList();
		} else {
			if (currentProvider.levelUp()) {
				updateList();
			} else {
				if (currentProvider != chooseMan) {
					currentProvider = chooseMan;
					updateList();
				} else {
					result = false;
				}
			}
		}
		return result;
	}

	public void searchBooks(String condition) {
		hideSearch();
		hideKeyboard();
		// Callers pass lowercased text and each author and title is lowercased too, so matching is
		// a case-insensitive substring test; an empty condition matches every non-local book.
		searchResult.clear();

		Catalog catalog = Catalog.getInstance();
		for (BookItem book : catalog.items) {
			if( !book.isLocal() ) {
				if (book.author.toLowerCase().contains(condition)
						|| book.title.toLowerCase().contains(condition)) {
					// The id is stored as the value so showBookInfo and the adapter can parse it
					// back.
					searchResult.add(new CatalogElement(book.title, String
							.valueOf(book.id), true, false));
				}
			}
		}
		currentProvider = searchMan;
		updateList();
	}

	private void hideKeyboard() {

		InputMethodManager inputManager = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(etSearch.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Toggles the search bar, while forceShowSearch only ever opens it.
	 */
	public void showSearch() {
		if (searchLayout.getVisibility() == View.VISIBLE) {
			hideSearch();
		} else {
			searchLayout.startAnimation(animAppear);
			searchLayout.setVisibility(View.VISIBLE);
		}	
	}

	public void forceShowSearch() {
		if (searchLayout.getVisibility() != View.VISIBLE) {
			searchLayout.startAnimation(animAppear);
			searchLayout.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideSearch() {
		if (searchLayout.getVisibility() != View.GONE) {
			searchLayout.startAnimation(animDisappear);
			searchLayout.setVisibility(View.GONE);
		}
	}

}
