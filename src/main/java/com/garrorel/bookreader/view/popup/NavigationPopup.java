/*
 * Shows a centered, focusable popup that lists a book's navigation points under two tabs, contents
 * and bookmarks. When the user taps an entry, it is reported to a NavigationPopupListener and the
 * popup closes. Both lists are passed in once at construction. The two tab buttons switch which
 * list the single inner adapter points at, and the item click handler reads from whichever list is
 * current. The contents tab starts selected, and its list is shown by default.
 */
package com.garrorel.bookreader.view.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garrorel.bookreader.R;
import com.garrorel.bookreader.app.MyApp;
import com.garrorel.bookreader.book.content.NavPoint;

import java.util.ArrayList;

public class NavigationPopup extends CustomPopupWindow {

    //--------------------------------------------------------------------------
    public interface NavigationPopupListener {
        /**
         * Receives the NavPoint the user tapped, from either tab.
         */
        void onCommit(NavPoint navPoint);
    }

    //--------------------------------------------------------------------------
    private final LayoutInflater inflater;
    private final View root;
    private final View anchor;
    private final Context context;

    /**
     * Shared by the item click handler and both tab handlers.
     */
    NavigationAdapter adapter;
    Button btnContent;
    Button btnBookmarks;

    //--------------------------------------------------------------------------
    public NavigationPopup(View anchor,
                           final ArrayList<NavPoint> contentList,
                           final ArrayList<NavPoint> bookmarkList,
                           final NavigationPopupListener listener)
    {
        super(anchor);
        
        this.anchor = anchor;

        context = anchor.getContext();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        root = inflater.inflate(R.layout.navigation_popup, null);
        setContentView(root);

        btnContent = (Button) root.findViewById(R.id.btnContent);
        btnContent.setTypeface(MyApp.tfMedium);
        // The buttons' selected state is the record of the active tab; the contents tab starts
        // selected to match the list set below.
        btnContent.setSelected(true);

        btnBookmarks = (Button) root.findViewById(R.id.btnBookmarks);
        btnBookmarks.setTypeface(MyApp.tfMedium);

        // Resource id 0 is enough because getView inflates nav_item itself.
        adapter = new NavigationAdapter(context, 0);
        // set content list as default
        adapter.setList(contentList);
        ((ListView)root.findViewById(R.id.lvNavigation)).setAdapter(adapter);

        // set item click listener
        ((ListView)root.findViewById(R.id.lvNavigation)).setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter's current list, so the same handler serves both
                // tabs.
                listener.onCommit(adapter.list.get(position));
                NavigationPopup.this.dismiss();
            }
        });

        // set content tab action
        btnContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab that is already active does nothing, so the list is not reset.
                if (!btnContent.isSelected()) {
                    btnContent.setSelected(true);
                    btnBookmarks.setSelected(false);
                    adapter.setList(contentList);
                }
            }
        });

        // set bookmarks tab action
        btnBookmarks.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!btnBookmarks.isSelected()) {
                    btnBookmarks.setSelected(true);
                    btnContent.setSelected(false);
                    adapter.setList(bookmarkList);
                }
            }
        });
    }

    //--------------------------------------------------------------------------
    public void show()
    {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        location[0] = location[0] + anchor.getWidth() / 2 - root.getMeasuredWidth() / 2;
        location[1] = location[1] + anchor.getHeight() / 2;

        preShow();
        window.setFocusable(true);
        window.setAnimationStyle(R.style.popup_animation);
        // Shown at the center of the anchor's window, with no offset.
        window.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
    
    /**
     * Rows come from its own list field, not from ArrayAdapter's item storage: getCount and
     * getView both read that field, so rows change only through setList.
     */
    private class NavigationAdapter extends ArrayAdapter<NavPoint>
    {
        public ArrayList<NavPoint> list = new ArrayList<NavPoint>();

        public NavigationAdapter(Context context, int textViewResourceId)
        {
            super(context, textViewResourceId);
        }

        public void setList(ArrayList<NavPoint> list)
        {
            // Keeps the caller's list itself, not a copy; notifyDataSetChanged makes the ListView
            // query the count and rows again.
            this.list = list;
            notifyDataSetChanged();
        }

        public int getCount()
        {
            return list.size();
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;

            // A recycled row already has the typeface, so it is set only on a freshly inflated
            // row; the title is set every time because the row may have shown another item.
            if (view == null) {
                view = inflater.inflate(R.layout.nav_item, null);
                ((TextView)view.findViewById(R.id.tvTitle)).setTypeface(MyApp.tfMedium);
            }

            NavPoint item = list.get(position);
            ((TextView)view.findViewById(R.id.tvTitle)).setText(item.text);
            
            return view;
        }
    }
}
