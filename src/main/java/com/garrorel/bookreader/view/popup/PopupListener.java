/*
 * Callback a popup calls after the user confirms its action.
 */
package com.garrorel.bookreader.view.popup;

public interface PopupListener {

    void onCommit();
}
