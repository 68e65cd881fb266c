/*
 * Folds characters in a fixed range to replacement characters read from a bundled text resource,
 * which converts traditional Chinese text to simplified for vocabulary building and normalization.
 * The table is loaded once, at class initialization, and translate maps each char independently,
 * so the output always has the input's length.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.tvec.internal;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.base.Charsets;
import com.dorrolia.shaded.com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;

public final class TraditionalChineseToSimplified {

    /**
     * Position k holds the replacement for char startOffset + k; the table's length sets the upper
     * end of the mapped range.
     */
    static private final char[] T2S;

    static {
        try {
            String resourcePath = "/com/dorrolia/shaded/com/dorrolia/rosette/tvec/internal/tc2sc.txt";
            URL url = TraditionalChineseToSimplified.class.getResource(resourcePath);
            // A missing resource or a read failure throws during class initialization, which makes
            // the class unusable.
            if (url == null) {
                throw new RosetteRuntimeException("resource not found: " + resourcePath);
            }
            T2S = Resources.toString(url, Charsets.UTF_8).toCharArray();
        } catch (IOException e) {
            throw new RosetteRuntimeException(e);
        }
    }

    private TraditionalChineseToSimplified() {
    }

    /**
     * Change traditional Chinese words to the corresponding simplified words
     *
     * @param input text to work on
     * @return text with traditional words translated into simplified ones
     */
    static public String translate(String input) {
        final int startOffset = 19968;
        char[] value = input.toCharArray();
        int len = value.length;
        int firstTraditional;
        // This loop scans for the first mappable char so that input with none is returned without
        // building a new array; an empty input returns at once.
        for (firstTraditional = 0; firstTraditional < len; firstTraditional++) {
            char c = value[firstTraditional];
            if (startOffset <= c && c < startOffset + T2S.length) {
                break;
            }
        }
        if (firstTraditional == len) {
            return String.valueOf(value);
        }
        char[] result = new char[len];
        // Characters before the first mappable one are copied unchanged; from there on, for
        // example, char startOffset + 5 becomes T2S[5].
        System.arraycopy(value, 0, result, 0, firstTraditional);
        for (int i = firstTraditional; i < len; i++) {
            char c = value[i];
            if (startOffset <= c && c < startOffset + T2S.length) {
                result[i] = T2S[c - startOffset];
            } else {
                result[i] = c;
            }
        }
        return new String(result, 0, len);
    }
}
