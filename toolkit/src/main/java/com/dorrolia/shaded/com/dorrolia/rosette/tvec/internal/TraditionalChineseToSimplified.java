package com.dorrolia.shaded.com.dorrolia.rosette.tvec.internal;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.base.Charsets;
import com.dorrolia.shaded.com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;

/**
 * Translates traditional Chinese characters into simplified ones using a character table.
 */
public final class TraditionalChineseToSimplified {
    /**
     * Entry k holds the replacement for code unit 0x4e00 + k, e.g. 0x4e05 uses entry 5. Code units
     * outside the table's range pass through unchanged.
     */
    private static final char[] T2S;
    static {
        // Loaded once at class initialization; a read failure is rethrown unchecked and fails
        // class initialization.
        try {
            String resourcePath = "tc2sc.txt";
            URL url = Resources.getResource(TraditionalChineseToSimplified.class, resourcePath);
            T2S = Resources.toString(url, Charsets.UTF_8).toCharArray();
        } catch (IOException e) {
            throw new RosetteRuntimeException(e);
        }
    }

    private TraditionalChineseToSimplified() {

    }

    public static String translate(String input) {
        int startOffset = 0x4e00;
        char[] value = input.toCharArray();
        int len = value.length;
        int firstTraditional = 0;
        // Finds the first code unit inside the table range. Empty input, or input with nothing in
        // range, returns an equal string, and the output is always the same length as the input.
        for (; firstTraditional < len; ++firstTraditional) {
            char c = value[firstTraditional];
            if(startOffset<=c && c<startOffset+T2S.length) {
                break; //skip until we hit the first char in our map
            }
        }
        if(firstTraditional==len) {
            return String.valueOf(value); //nothing to do!
        }
        char[] result = new char[len];
        System.arraycopy(value, 0, result, 0, firstTraditional);
        for (int i=firstTraditional; i<len; ++i) {  // We don't have to start at zero because we know that there are no chars in our offset range before that point.
            char c = value[i];
            if(startOffset<=c && c<startOffset+T2S.length) {
                result[i]=T2S[c-startOffset];
            } else {
                result[i]=c;
            }
        }
        return new String(result, 0, len);
    }

}
