/*
 * Receives a reader over a request's content together with its result.
 */
package com.garrorel.bookreader.listeners;

import com.garrorel.bookreader.net.DownloadResult;

import java.io.BufferedReader;

public interface RequestZipCompleteListener {
	public void onRequestComplete(BufferedReader reader, DownloadResult result);
}
