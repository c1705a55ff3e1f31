/*
 * Declares a one-method callback interface whose implementers receive a single String value.
 */
package com.garrorel.bookreader.view;

public interface OnBookAddListener {
	public void onBookAdd(String value);
}
