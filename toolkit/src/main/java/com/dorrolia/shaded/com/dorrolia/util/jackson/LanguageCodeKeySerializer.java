/*
 * Writes a LanguageCode as a JSON object field name using its ISO 639-3 code, for maps keyed by
 * language. handledType reports LanguageCode so the serializer can be registered by type.
 */
package com.dorrolia.shaded.com.dorrolia.util.jackson;

import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonGenerator;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.JsonSerializer;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.SerializerProvider;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;

public class LanguageCodeKeySerializer extends JsonSerializer<LanguageCode> {
    @Override
    public void serialize(LanguageCode languageCode, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
            throws IOException {
        jsonGenerator.writeFieldName(languageCode.ISO639_3());
    }

    @Override
    public Class<LanguageCode> handledType() {
        return LanguageCode.class;
    }
}
