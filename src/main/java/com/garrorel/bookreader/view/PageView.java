/*
 * Base page that inflates its layout into itself, fills its parent and starts hidden, keeping a
 * tab button's selected state in step with its visibility; subclasses override backKey to consume
 * back presses.
 */
package com.garrorel.bookreader.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

/** Base class for main window pages. */
public class PageView extends RelativeLayout {

	Button tabButton;

	public PageView(Context context, int layoutId, Button tabButton) {
		super(context);
		this.tabButton = tabButton;
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(layoutId, this);
		setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		measure(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// A new view starts visible, so this call does hide it and deselect the tab.
		hide();
	}

	public void show() {
		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
			tabButton.setSelected(true);
		}
	}

	public void hide() {
		// Hidden pages use INVISIBLE rather than GONE; the guard skips redundant tab updates.
		if (getVisibility() != View.INVISIBLE) {
			setVisibility(View.INVISIBLE);
			tabButton.setSelected(false);
		}
	}

	/** Handle back key in this view. Return true if back key was processed. */
	public boolean backKey() {
		return false;
	}
	
}
