package com.dorrolia.shaded.com.dorrolia.util.jackson;

import com.dorrolia.shaded.com.fasterxml.jackson.databind.DeserializationContext;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.KeyDeserializer;
import com.dorrolia.util.LanguageCode;

public class LanguageCodeKeyDeserializer extends KeyDeserializer {
    @Override
    public Object deserializeKey(String key, DeserializationContext deserializationContext) {
        // Reads the ISO 639 code that LanguageCodeKeySerializer writes as a field name.
        return LanguageCode.lookupByISO639(key);
    }
}
