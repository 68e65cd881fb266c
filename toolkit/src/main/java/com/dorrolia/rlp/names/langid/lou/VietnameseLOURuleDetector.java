package com.dorrolia.rlp.names.langid.lou;

import com.dorrolia.util.LanguageCode;

import java.util.regex.Pattern;

/**
 * Detects Vietnamese language of use based on unique characters.
 */
public class VietnameseLOURuleDetector extends LatinLOURuleDetector {
    /**
     * The class holds four single letters plus every code point between the two range ends. One hit
     * anywhere marks the name Vietnamese.
     */
    VietnameseLOURuleDetector() {
        myLanguage = LanguageCode.VIETNAMESE;
        uniqueChars = Pattern.compile("[ƠơƯưẠ-ỹ]");
    }
}
