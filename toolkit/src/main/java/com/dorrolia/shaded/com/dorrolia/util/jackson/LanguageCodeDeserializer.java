/*
 * Reads a LanguageCode from JSON: the current token's text goes to lookupByISO639, which undoes
 * the ISO 639-3 string that LanguageCodeSerializer writes.
 */
package com.dorrolia.shaded.com.dorrolia.util.jackson;

import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonParser;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.DeserializationContext;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.JsonDeserializer;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;

public class LanguageCodeDeserializer extends JsonDeserializer<LanguageCode> {
    /**
     * A non-scalar token, such as an object or array, gives null text, and that null is passed to
     * the lookup unchanged.
     */
    @Override
    public LanguageCode deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException {
        // Reads the ISO 639 code that LanguageCodeSerializer writes.
        return LanguageCode.lookupByISO639(jsonParser.getValueAsString());
    }
}
