package com.garrorel.bookreader.listeners;

import com.garrorel.bookreader.net.DownloadResult;

/**
 * Called when a request ends, with its response (the content read or the file written) and result.
 */
public interface RequestCompleteListener {
	public void onRequestComplete(String response, DownloadResult result);
}
