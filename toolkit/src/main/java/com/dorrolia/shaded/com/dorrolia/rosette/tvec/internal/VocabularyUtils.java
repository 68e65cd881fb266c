/*
 * Normalizes a word for vocabulary lookup: it lowercases with Locale.ROOT unless the vocabulary is
 * case-sensitive, then folds Chinese traditional characters to simplified.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.tvec.internal;

import com.dorrolia.util.LanguageCode;

import java.util.Locale;

final class VocabularyUtils {
    private VocabularyUtils() {
    }

    public static String normalizeString(String word, boolean caseSensitive, LanguageCode languageCode) {
        if (!caseSensitive) {
            word = word.toLowerCase(Locale.ROOT);
        }

        if (languageCode == LanguageCode.CHINESE) {
            word = TraditionalChineseToSimplified.translate(word);
        }
        return word;
    }
}
