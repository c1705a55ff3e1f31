package com.garrorel.bookreader.listeners;

import com.garrorel.bookreader.net.DownloadResult;

/**
 * Called when a request ends, with its etag and result.
 */
public interface RequestCompleteListener {
	public void onRequestComplete(String etag, DownloadResult result);
}
