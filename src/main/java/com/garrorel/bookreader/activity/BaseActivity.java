/*
 * Hosts the app's main screen: three page views (books, recommendations, catalog) are stacked in
 * one frame layout, and the top-bar buttons switch between them. The back key is offered to the
 * current page first. Books enter the library in two ways: a purchase through the billing
 * controller, or a local file from an incoming data URI or from the info screen's result. The
 * activity registers itself as the billing configuration and observer. Purchase callbacks mark
 * Catalog items as owned, store an MD5 of order id plus device id, and save the shared Catalog
 * asynchronously.
 */
package com.garrorel.bookreader.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.garrorel.bookreader.R;
import com.garrorel.bookreader.app.AppSetup;
import com.garrorel.bookreader.app.Dependence;
import com.garrorel.bookreader.app.MyApp;
import com.garrorel.bookreader.book.data.BookShortInfo;
import com.garrorel.bookreader.catalog.BookItem;
import com.garrorel.bookreader.catalog.Catalog;
import com.garrorel.bookreader.catalog.ItemStatus;
import com.garrorel.bookreader.catalog.LoadCompleteListener;
import com.garrorel.bookreader.utils.Md5;
import com.garrorel.bookreader.utils.PathFromUri;
import com.garrorel.bookreader.view.BooksView;
import com.garrorel.bookreader.view.CatalogView;
import com.garrorel.bookreader.view.PageView;
import com.garrorel.bookreader.view.RecommendView;

import java.util.List;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.IBillingObserver;
import net.robotmedia.billing.model.Transaction;

public class BaseActivity extends Activity implements IBillingObserver, BillingController.IConfiguration
{
    public static final int INFO_ACTIVITY = 0;
    static boolean inDebug = true;
    static String tag = "BaseActivity";
    /**
     * Indexed by the PAGE_* constants 0..2 and filled in createViews. Every cast such as
     * (BooksView) pages[PAGE_BOOKS] relies on that fixed slot order.
     */
    PageView[] pages = new PageView[PAGE_COUNT];
    private static final int PAGE_BOOKS = 0;
    private static final int PAGE_RECOMMEND = 1;
    private static final int PAGE_CATALOG = 2;
    private static final int PAGE_COUNT = 3;
    /**
     * Kept in the activity's private preferences, not the default ones. Once set,
     * restoreTransactions no longer asks the billing controller to restore.
     */
    private static final String KEY_TRANSACTIONS_RESTORED = "transactionsRestored";
    private int currentPage = PAGE_BOOKS;
    private SharedPreferences preferences;

    public static void log(String msg)
    {
        if (inDebug)
        {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The default preferences hold "lastUpdate", the time in milliseconds of the last
        // completed catalog load.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Must come before the file handling below, because addBookFile ends in
        // showPurchaseComplete, which casts pages[PAGE_BOOKS].
        createViews();
        bindTopBar();
        billingSetup();
        // A launch with a data URI, such as opening a book file from elsewhere, resolves the URI
        // to a path and adds it like a picked file.
        if (getIntent().getData() != null)
        {
            log("open file " + PathFromUri.retrieve(getContentResolver(), getIntent().getData()));
            addBookFile(PathFromUri.retrieve(getContentResolver(), getIntent().getData()));
        }
    }

    private void checkForUpdate()
    {
        long lastUpdate = preferences.getLong("lastUpdate", 0);
        // A missing "lastUpdate" reads as 0, so the first catalog visit compares the whole current
        // epoch time against the interval.
        if ((System.currentTimeMillis() - lastUpdate) > Dependence.CATALOG_UPDATE_INTERVAL)
        {
            startUpdater();
            findViewById(R.id.llUpdating).setVisibility(View.VISIBLE);
        }
    }

    private void startUpdater()
    {
        // The time is stored only when the load reports completion. Entering the catalog again
        // before that finds the old time and starts another load.
        Catalog.getInstance().loadList(new LoadCompleteListener()
        {

            @Override
            public void onLoadComplete(int newItems)
            {
                preferences.edit().putLong("lastUpdate", System.currentTimeMillis()).commit();
                ((CatalogView) pages[PAGE_CATALOG]).updateFinished(newItems);
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ((BooksView) pages[PAGE_BOOKS]).sendServiceStop();
        // Pending catalog changes are written out when the activity goes away.
        Catalog.getInstance().saveAsync();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ((BooksView) pages[PAGE_BOOKS]).sendServiceStart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;
        // Only the first press of Back is handled; held-key repeats fall through to the default
        // handling. The page may consume it. Otherwise, a page other than books returns to books.
        // On the books page it reaches super, which closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            boolean res = pages[currentPage].backKey();
            if (res)
                return result;
            else
            {
                if (currentPage != PAGE_BOOKS)
                {
                    showPage(PAGE_BOOKS);
                    return result;
                }
            }
        }
        result = super.onKeyDown(keyCode, event);
        return result;
    }

    /**
     * Handles the result of BookInfoActivity started with INFO_ACTIVITY. A "bookId" extra starts a
     * purchase only while the item is still a SERVER item. A "file" extra adds the chosen local
     * file.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        switch (requestCode)
        {
            case INFO_ACTIVITY:
                if (resultCode == Activity.RESULT_OK)
                {
                    if (data.getExtras().containsKey("bookId"))
                    {
                        BookItem item = Catalog.getInstance().getItemById(data.getExtras().getInt("bookId"));

                        if (item.status == ItemStatus.SERVER)
                        {
                            startPurchase(item);
                        }
                    } else if (data.getExtras().containsKey("file"))
                    {
                        addBookFile(data.getExtras().getString("file"));
                    }
                }
                break;
        }

    }

    /**
     * Rejects a path that matches any USER_READY item. Matching is case-insensitive: local items
     * compare their own filename, and downloaded ones compare BOOKS_BASE_DIR plus getFilename().
     * Otherwise it appends a new item to the catalog, saves, and reuses the purchase-complete
     * toast and list refresh.
     */
    private void addBookFile(String filename)
    {
        for (BookItem item : Catalog.getInstance().items)
        {
            if (item.status == ItemStatus.USER_READY)
            {
                if (item.isLocal())
                {
                    if (item.filename.equalsIgnoreCase(filename))
                    {
                        showExistsError();
                        return;
                    }
                } else
                {
                    if ((Dependence.BOOKS_BASE_DIR + item.getFilename()).equalsIgnoreCase(filename))
                    {
                        showExistsError();
                        return;
                    }
                }
            }
        }
        // A file that can't be read as a book is reported and not added.
        if (BookShortInfo.getBookInfo(filename) == null)
        {
            Toast.makeText(this, R.string.error_unknow, Toast.LENGTH_SHORT).show();
            return;
        }
        BookItem item = new BookItem(filename, 0);
        Catalog.getInstance().items.add(item);
        Catalog.getInstance().saveAsync();
        showPurchaseComplete(item);
    }

    private void showExistsError()
    {
        Toast.makeText(this, R.string.error_exists, Toast.LENGTH_SHORT).show();
    }

    private void createViews()
    {
        pages[PAGE_BOOKS] = new BooksView(this, (Button) findViewById(R.id.btnBooks));
        pages[PAGE_RECOMMEND] = new RecommendView(this, (Button) findViewById(R.id.btnRecommend));
        pages[PAGE_CATALOG] = new CatalogView(this, (Button) findViewById(R.id.btnCatalog));
        FrameLayout flViews = (FrameLayout) findViewById(R.id.flViews);
        for (PageView pv : pages)
        {
            flViews.addView(pv);
        }
        pages[currentPage].show();
    }

    /**
     * Switching to the page already shown does nothing. Each real switch to the catalog checks
     * whether an update is due.
     */
    private void showPage(int pageId)
    {
        if (pageId != currentPage)
        {
            pages[currentPage].hide();
            pages[pageId].show();
            currentPage = pageId;
            if (pageId == PAGE_CATALOG)
                checkForUpdate();
        }
    }

    private void bindTopBar()
    {
        Button btnBooks = (Button) findViewById(R.id.btnBooks);
        btnBooks.setTypeface(MyApp.tfMedium);
        btnBooks.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPage(PAGE_BOOKS);
            }
        });
        Button btnRecommend = (Button) findViewById(R.id.btnRecommend);
        btnRecommend.setTypeface(MyApp.tfMedium);
        btnRecommend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPage(PAGE_RECOMMEND);
            }
        });
        Button btnCatalog = (Button) findViewById(R.id.btnCatalog);
        btnCatalog.setTypeface(MyApp.tfMedium);
        btnCatalog.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPage(PAGE_CATALOG);
            }
        });
        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showSearch();
            }
        });
    }

    /**
     * From another page the catalog is shown first, then forceShowSearch is used instead of
     * showSearch.
     */
    protected void showSearch()
    {
        if (currentPage == PAGE_CATALOG)
            ((CatalogView) pages[PAGE_CATALOG]).showSearch();
        else
        {
            showPage(PAGE_CATALOG);
            ((CatalogView) pages[PAGE_CATALOG]).forceShowSearch();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    private void showPurchaseComplete(BookItem purchaseItem)
    {
        // Replaces the "@title@" placeholder in the message with the item's title, then refreshes
        // the books list so the new item appears.
        Toast.makeText(BaseActivity.this, getString(R.string.purchase_complete_text).replaceFirst("@title@", purchaseItem.title),
                Toast.LENGTH_SHORT).show();
        ((BooksView) pages[PAGE_BOOKS]).updateList();
    }

    public void startPurchase(BookItem purchaseItem)
    {
        // A stored transaction hash (set by updateOwnedItems for earlier purchases) or a price of
        // exactly "0" makes the item owned at once without billing. Any other case goes to the
        // billing controller, and the outcome arrives in onPurchaseStateChanged.
        if (purchaseItem.transactionHash.length() > 0 || purchaseItem.price.equalsIgnoreCase("0"))
        {
            purchaseItem.status = ItemStatus.USER_OWN;
            showPurchaseComplete(purchaseItem);
            Catalog.getInstance().saveAsync();
        } else
            BillingController.requestPurchase(BaseActivity.this, purchaseItem.purchaseId);
    }

    public boolean validatePurchase(BookItem item)
    {
        // True when the billing controller records the product as purchased, when the hash is the
        // text "0", or when the price is "0".
        return (BillingController.isPurchased(this, item.purchaseId) || item.transactionHash.equalsIgnoreCase("0") || item.price
                .equalsIgnoreCase("0"));
    }

    @Override
    public byte[] getObfuscationSalt()
    {
        // Obfuscation salt; set an app-specific random value
        return new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    @Override
    public String getPublicKey()
    {
        return AppSetup.get().billingPublicKey;
    }

    @Override
    public void onBillingChecked(boolean supported)
    {
        // Restoring is requested only after billing support is confirmed.
        if (supported)
        {
            restoreTransactions();
        }
    }

    private void restoreTransactions()
    {
        boolean initialized = getPreferences(MODE_PRIVATE).getBoolean(KEY_TRANSACTIONS_RESTORED, false);
        if (!initialized)
        {
            BillingController.restoreTransactions(this);
        }
    }

    @Override
    public void onSubscriptionChecked(boolean supported)
    {
    }

    private void billingSetup()
    {
        BillingController.setDebug(false);// verbose logging
        BillingController.setConfiguration(this);
        BillingController.registerObserver(this);
        BillingController.checkBillingSupported(this);
        updateOwnedItems();
    }

    private void updateOwnedItems()
    {
        String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Only PURCHASED transactions whose product id matches a catalog item get a hash; status
        // is left unchanged here. The catalog is saved even when nothing matched.
        List<Transaction> transactions = BillingController.getTransactions(this);
        for (Transaction t : transactions)
            if (t.purchaseState == Transaction.PurchaseState.PURCHASED)
            {
                BookItem purchasedItem = Catalog.getInstance().getItemByPurchaseId(t.productId);
                if (purchasedItem != null)
                    purchasedItem.transactionHash = Md5.get(t.orderId + deviceID);
            }
        Catalog.getInstance().saveAsync();
    }

    @Override
    public void onPurchaseIntent(String itemId, PendingIntent purchaseIntent)
    {
        // Hands the billing library's pending intent back to it to show the purchase screen.
        BillingController.startPurchaseIntent(this, purchaseIntent, new Intent());
    }

    @Override
    public void onPurchaseStateChanged(Transaction t)
    {
        String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Other purchase states are ignored, so a non-purchased transaction never changes an item
        // here.
        if (t.purchaseState == Transaction.PurchaseState.PURCHASED)
        {
            BookItem purchasedItem = Catalog.getInstance().getItemByPurchaseId(t.productId);
            if (purchasedItem != null)
            {
                purchasedItem.status = ItemStatus.USER_OWN;
                purchasedItem.transactionHash = Md5.get(t.orderId + deviceID);
                showPurchaseComplete(purchasedItem);
                Catalog.getInstance().saveAsync();
            }
        }

    }

    @Override
    public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response)
    {
    }

    @Override
    public void onTransactionsRestored()
    {
        // The flag is committed before re-reading transactions, so later launches skip the restore
        // request.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_TRANSACTIONS_RESTORED, true);
        edit.commit();
        updateOwnedItems();
    }

}
