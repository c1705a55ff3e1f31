/*
 * Reports a download's start, progress text and final result, each tagged with the address it
 * concerns.
 */
package com.garrorel.bookreader.listeners;

import com.garrorel.bookreader.net.DownloadResult;

public interface AsyncDownloadCallback {
	public void onStartDownload(String address);
	public void onDownloadProgress(String address, String progress);
	public void onDownloadComplete(String address, DownloadResult result);
}
