/*
 * Maps a LanguageCode to its ISO 639-3 string so that Jackson serializes it as a String.
 */
package com.dorrolia.shaded.com.dorrolia.util.jackson;

import com.dorrolia.shaded.com.fasterxml.jackson.databind.util.StdConverter;
import com.dorrolia.util.LanguageCode;

/**
 * Use ISO639-3.
 */
public class LanguageCodeSerializationConverter extends StdConverter<LanguageCode, String> {

    @Override
    public String convert(LanguageCode value) {
        return value.ISO639_3();
    }

}
