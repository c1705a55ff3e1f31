/*
 * Shows a small focusable popup over a book entry with three actions: delete the book from the
 * catalog, share a text about it through the system chooser, or open its info screen. The
 * constructor inflates the layout once and makes it the popup content. Each call to show binds the
 * three actions to the given BookItem, then places the window relative to the anchor. Only delete
 * reports back, through the PopupListener's onCommit.
 */
package com.garrorel.bookreader.view.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.garrorel.bookreader.R;
import com.garrorel.bookreader.activity.BaseActivity;
import com.garrorel.bookreader.activity.BookInfoActivity;
import com.garrorel.bookreader.app.MyApp;
import com.garrorel.bookreader.catalog.BookItem;
import com.garrorel.bookreader.catalog.Catalog;

public class BookPopup extends CustomPopupWindow {

    //--------------------------------------------------------------------------
    private final LayoutInflater inflater;
    private final View root;
    private final View anchor;
    private final Context context;
    private PopupListener listener;

    //--------------------------------------------------------------------------
    public BookPopup(View anchor, PopupListener listener)
    {
        super(anchor);
        
        this.anchor = anchor;
        this.listener = listener;

        // The anchor's context is used for inflation, strings and starting activities; the info
        // action casts it to Activity, so the anchor must live in an Activity.
        context = anchor.getContext();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        root = inflater.inflate(R.layout.book_popup, null);

        setContentView(root);
    }

    //--------------------------------------------------------------------------
    public void show(final BookItem bookItem)
    {
        // Set fonts
        ((TextView)root.findViewById(R.id.tvInfo)).setTypeface(MyApp.tfRegular);
        ((TextView)root.findViewById(R.id.tvShare)).setTypeface(MyApp.tfRegular);
        ((TextView)root.findViewById(R.id.tvDelete)).setTypeface(MyApp.tfRegular);

        // set delete button action
        root.findViewById(R.id.llDelete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The book is removed first, so by the time onCommit runs the listener sees the
                // catalog without it.
                Catalog.getInstance().deleteBook(bookItem);
                listener.onCommit();
                dismiss();
            }
        });

        // set share button action
        root.findViewById(R.id.llShare).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.share_title));
                // The share_text resource is a template: @package@ is replaced by the app's
                // package name and @title@ by the book title.
                sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text).replace("@package@", MyApp.getContext().getPackageName()).replace("@title@", bookItem.title));
                sendIntent.setType("text/plain");
                context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_title)));
            }
        });

        // set info button action
        root.findViewById(R.id.llInfo).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Intent intent = new Intent(context, BookInfoActivity.class);

                // set book params
                if (bookItem.isLocal()) {
                    intent.putExtra("file", bookItem.filename);
                }else {
                    intent.putExtra("bookId", bookItem.id);
                }

                // start activity
                ((Activity)context).startActivityForResult(intent, BaseActivity.INFO_ACTIVITY);
            }
        });


        // Measuring first makes getMeasuredWidth available for the centering below.
        root.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        // These are the screen coordinates of the popup's top-left corner: it is centered
        // horizontally on the anchor and starts at the anchor's vertical middle. Example: an
        // anchor at x=100, y=500, sized 200x80, with a popup 120 wide gives x=100+100-60=140 and
        // y=500+40=540.
        location[0] = location[0] + anchor.getWidth() / 2 - root.getMeasuredWidth() / 2;
        location[1] = location[1] + anchor.getHeight() / 2;

        preShow();
        window.setFocusable(true);
        window.setAnimationStyle(R.style.popup_animation);
        // With NO_GRAVITY the coordinates are taken as offsets from the top-left, exactly as
        // computed above.
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1]);
    }
}
