/*
 * Outcome codes that the download and request code passes to its listeners and clients.
 */
package com.garrorel.bookreader.net;

public enum DownloadResult
{
	OK,
	CANCELED,
	NOT_FOUND,
	NETWORK_ERROR,
	NOT_ENOUGH_SPACE,
	UNKNOW_ERROR
}
