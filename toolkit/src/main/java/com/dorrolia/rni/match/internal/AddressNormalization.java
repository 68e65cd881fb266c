package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.address.AddressField;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Address matching support for normalizing strings.
 */
public final class AddressNormalization {
    // Unicode-based specification of punctuations and diacritics we might see in
    // addresses.

    /**
     * Look-alike punctuation to -- apostrophe.
     */
    private static final String PUNCTUATION_LOOKALIKES_LIT = "\u02b9\u02ba\u02bb\u02bc";

    /**
     * Look-alike apostrophes are in the diacritics class, so they are removed rather than turned
     * into an apostrophe.
     */
    private static final String DIACRITICS_RE = "[\\p{InCombiningDiacriticalMarks}" + PUNCTUATION_LOOKALIKES_LIT + "]";

    // combination of stuff to strip.
    private static final String PERIODS_LIT = ".\uFF0E\u3002";
    private static final String COMMAS_LIT = ",\uFF0C\u3001";
    private static final String NUMBER_SIGN_LIT = "#";
    private static final String STRIP_CHARS_LIT = PERIODS_LIT + COMMAS_LIT + NUMBER_SIGN_LIT;

    // Character class of the characters to strip.
    private static final String STRIP_CHARS_RE = "[" + STRIP_CHARS_LIT.replace("-", "\\-") + "]";


    /**
     * Match whitespace.
     */
    private static final String WHITESPACE_RE = "\\p{Z}";

    /**
     * Match combining diacritics and look-alike punctuation.
     */
    public static final Pattern DIACRITICS = Pattern.compile(DIACRITICS_RE + '+');

    /**
     * Match characters to be stripped from input.
     */
    public static final Pattern STRIP_CHARS = Pattern.compile(STRIP_CHARS_RE + '+');

    /**
     * Match runs of whitespace.
     */
    public static final Pattern CONTIGUOUS_WHITESPACE = Pattern.compile(WHITESPACE_RE + '+');

    /**
     * Token boundaries.
     */
    public static final Pattern TOKENIZE_SPLITTER = Pattern.compile("[" + STRIP_CHARS_LIT.replace("-", "\\-") + WHITESPACE_RE + "]+");

    private AddressNormalization() { }

    /**
     * Normalizes a string.
     */
    @FunctionalInterface
    public interface Normalizer {
        String apply(String original, Map<AddressField, List<String>> derive);
    }

    // Basic normalization: removes diacritics, look-alike punctuation and strip characters.
    public static String usualNormalize(String original, Map<AddressField, List<String>> derive) {
        String rv = original;
        rv = DIACRITICS.matcher(rv).replaceAll("");
        rv = STRIP_CHARS.matcher(rv).replaceAll("");
        // Spaces are kept.
        return rv;
    }

}
