/*
 * Finds split points in one pass over the lowercased word and cuts the original-case word; at each
 * vowel after the first it tries a split between that vowel and the one before, and it calls
 * lettersFrom to keep the tail long enough.
 */
package com.garrorel.bookreader.utils;

import java.util.ArrayList;

/**
 * Splits Latin and Cyrillic words into syllables by vowel and consonant rules: a single consonant
 * between vowels starts the next syllable, of two or more the first stays behind. Parts are kept at
 * two letters or more, and й, ь and ъ never start one.
 */
public class Hyphenator {

	private static final String VOWELS = "aeiouyаеёиоуыэюя";
	private static final String NOT_FIRST = "йьъ";

	/**
	 * The parts joined give the word back; a word that can't be split comes back as one part.
	 */
	public static String[] hyphenateWord(String word) {
		ArrayList<String> parts = new ArrayList<String>();
		String lower = word.toLowerCase();
		int start = 0;
		int lastVowel = -1;
		for (int i = 0; i < lower.length(); i++) {
			if (VOWELS.indexOf(lower.charAt(i)) < 0)
				continue;
			if (lastVowel >= 0) {
				// Worked example, "understanding": vowels at 0, 3, 7 and 10 give splits at 2, 5
				// and 9, so the parts are un, der, stan and ding.
				int split = i - lastVowel > 2 ? lastVowel + 2 : lastVowel + 1;
				while (split < i && NOT_FIRST.indexOf(lower.charAt(split)) >= 0)
					split++;
				// The head needs two characters and the tail two letters, and the cut must fall
				// between two letters, so digits or punctuation never border it.
				if (split - start >= 2 && lettersFrom(lower, split) >= 2
						&& Character.isLetter(lower.charAt(split - 1)) && Character.isLetter(lower.charAt(split))) {
					parts.add(word.substring(start, split));
					start = split;
				}
			}
			lastVowel = i;
		}
		// The tail is always added, so an empty word yields one empty part.
		parts.add(word.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	private static int lettersFrom(String word, int from) {
		int count = 0;
		for (int i = from; i < word.length(); i++)
			if (Character.isLetter(word.charAt(i)))
				count++;
		return count;
	}
}
