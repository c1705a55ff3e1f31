/*
 * Hashes text to a 32-character string, two hex digits per digest byte; checked failures, and a
 * null text, come out as a RuntimeException.
 */
package com.garrorel.bookreader.utils;

import java.security.MessageDigest;

public class Md5 {

	/**
	 * The MD5 of the text's UTF-8 bytes as lowercase hex.
	 */
	public static String get(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
