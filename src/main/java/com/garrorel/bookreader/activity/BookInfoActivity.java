/*
 * Shows details for one book and reports the user's choice back to the activity that started it.
 * The "bookId" extra selects a catalog item, and the "file" extra selects a local file read with
 * BookShortInfo. The buy or add button returns RESULT_OK with the same key, which
 * BaseActivity.onActivityResult uses to start a purchase or add the file. Closing any other way
 * sets no result.
 */
package com.garrorel.bookreader.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrorel.bookreader.R;
import com.garrorel.bookreader.app.Dependence;
import com.garrorel.bookreader.app.MyApp;
import com.garrorel.bookreader.book.data.BookShortInfo;
import com.garrorel.bookreader.catalog.BookItem;
import com.garrorel.bookreader.catalog.Catalog;
import com.garrorel.bookreader.catalog.ItemStatus;
import com.garrorel.bookreader.managers.BitmapManager;

public class BookInfoActivity extends Activity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_info);
        // With no extras there is nothing to show, so the screen closes at once.
        if (getIntent().getExtras() == null)
        {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.tvAuthor)).setTypeface(MyApp.tfLight);
        ((TextView) findViewById(R.id.tvTitle)).setTypeface(MyApp.tfRegular);
        ((TextView) findViewById(R.id.tvInfo)).setTypeface(MyApp.tfRegular);
        ((TextView) findViewById(R.id.tvHeader)).setTypeface(MyApp.tfMedium);
        Button btnBuy = (Button) findViewById(R.id.btnBuy);
        btnBuy.setTypeface(MyApp.tfRegular);
        ImageView ivCover = (ImageView) findViewById(R.id.ivCover);
        if (getIntent().getExtras().containsKey("bookId"))
        {
            int bookID = getIntent().getExtras().getInt("bookId");
            final BookItem bookItem = Catalog.getInstance().getItemById(bookID);
            // An id not found in the catalog closes the screen instead of showing empty fields.
            if (bookItem == null)
            {
                finish();
                return;
            }
            ((TextView) findViewById(R.id.tvAuthor)).setText(bookItem.author);
            ((TextView) findViewById(R.id.tvTitle)).setText(bookItem.title);
            ((TextView) findViewById(R.id.tvInfo)).setText(Catalog.getInstance().getBookInfo(bookItem));
            // Covers are looked up in COVERS_BASE_DIR by item id with a ".jpg" suffix.
            Bitmap cover = BitmapManager.getBitmap(Dependence.COVERS_BASE_DIR
                    + bookItem.id + ".jpg", true);
            ivCover.setImageBitmap(cover);
            // Only SERVER items offer the button; for any other status it is removed from the
            // layout.
            if (bookItem.status == ItemStatus.SERVER)
            {
                // The price label appears only when BaseActivity.startPurchase would really bill:
                // no transaction hash and a price other than "0". For example, price "0" shows the
                // add label, since that item becomes owned without billing.
                if (bookItem.transactionHash.length() <= 0
                        && !bookItem.price.equalsIgnoreCase("0"))
                    btnBuy.setText(getString(R.string.buy_for) + " $"
                            + bookItem.price);
                else
                    btnBuy.setText(R.string.add_book);
                btnBuy.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // Only the id is returned; the caller decides whether a purchase is
                        // needed.
                        Intent data = new Intent();
                        data.putExtra("bookId", bookItem.id);
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                });
            } else
                btnBuy.setVisibility(View.GONE);
        } else if (getIntent().getExtras().containsKey("file"))
        {
            final String bookFile = getIntent().getExtras().getString("file");
            BookShortInfo book = BookShortInfo.getBookInfo(bookFile);
            // A file that can't be read is reported, as the reader does.
            if (book == null)
            {
                Toast.makeText(this, R.string.error_unknow, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            ((TextView) findViewById(R.id.tvAuthor)).setText(book.author);
            ((TextView) findViewById(R.id.tvTitle)).setText(book.title);
            ((TextView) findViewById(R.id.tvInfo)).setText(book.desc);
            // Setting null clears the image view when the file has no cover.
            if (book.cover != null)
                ivCover.setImageBitmap(book.cover);
            else
                ivCover.setImageBitmap(null);
            btnBuy.setText(R.string.add_book);
            btnBuy.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent data = new Intent();
                    data.putExtra("file", bookFile);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            });
        }
        // Finishing without setResult leaves the result as cancelled, so
        // BaseActivity.onActivityResult ignores it.
        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

    }

}
