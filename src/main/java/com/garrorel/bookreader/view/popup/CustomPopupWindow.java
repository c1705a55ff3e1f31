/*
 * Wraps one PopupWindow built from the anchor's context, which is all the anchor is used for; the
 * protected field lets subclasses show it. setContentView records the root so that preShow can set
 * it again after sizing the window to its content and turning on outside touches.
 */
package com.garrorel.bookreader.view.popup;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

/**
 * Base of the app's popups: a PopupWindow over the anchor's window that a touch outside it
 * closes.
 */
public class CustomPopupWindow {

    protected final PopupWindow window;
    private View root;

    public CustomPopupWindow(View anchor)
    {
        window = new PopupWindow(anchor.getContext());
    }

    public void setContentView(View root)
    {
        this.root = root;
        window.setContentView(root);
    }

    /**
     * A background is needed for the outside touch to reach the window and close it.
     */
    protected void preShow()
    {
        // Colour 0 is fully transparent, so this drawable changes nothing visible.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setWidth(LayoutParams.WRAP_CONTENT);
        window.setHeight(LayoutParams.WRAP_CONTENT);
        window.setTouchable(true);
        window.setOutsideTouchable(true);
        window.setContentView(root);
    }

    public void dismiss()
    {
        window.dismiss();
    }
}
