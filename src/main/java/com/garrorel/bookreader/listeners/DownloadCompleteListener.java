/*
 * Receives the address and result once a download finishes.
 */
package com.garrorel.bookreader.listeners;

import com.garrorel.bookreader.net.DownloadResult;

public interface DownloadCompleteListener {
	public void onDownloadComplete(String address, DownloadResult result);
}
