/*
 * Reads the last list element by index, with no copy or check.
 */
package com.garrorel.bookreader.utils;

import java.util.List;

public class ListUtils {

	/**
	 * The last element of the list; the list must not be empty.
	 */
	public static <T> T getLast(List<T> list) {
		return list.get(list.size() - 1);
	}
}
