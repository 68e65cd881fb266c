package com.dorrolia.rlp.names.langid.lou;

import com.dorrolia.util.LanguageCode;

import java.util.regex.Pattern;

/**
 * Detects Turkish language of use based on unique characters.
 */
public class TurkishLOURuleDetector extends LatinLOURuleDetector {
    /**
     * A single one of these letters anywhere in the name marks it Turkish.
     */
    TurkishLOURuleDetector() {
        myLanguage = LanguageCode.TURKISH;
        uniqueChars = Pattern.compile("[ĞğıİŞş]");
    }
}
