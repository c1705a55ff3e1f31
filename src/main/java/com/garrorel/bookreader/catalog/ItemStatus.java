/*
 * Book states; Catalog sets SERVER on deleting downloads and USER_READY when the file exists.
 */
package com.garrorel.bookreader.catalog;

public enum ItemStatus {
	SERVER, USER_OWN, USER_DOWNLOADING, USER_READY
}
