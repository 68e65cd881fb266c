package com.dorrolia.shaded.com.dorrolia.util.jackson;

import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.module.SimpleModule;
import com.dorrolia.util.LanguageCode;

/**
 * Reads and writes LanguageCode values and map keys as ISO 639-3 codes, through
 * {@link LanguageCodeMixin}.
 */
public class EnumModule extends SimpleModule {
    public EnumModule() {
        super("EnumModule");
        setMixInAnnotation(LanguageCode.class, LanguageCodeMixin.class);
    }

    /**
     * Registers this module with the mapper.
     * @return the same mapper
     */
    public static ObjectMapper setupObjectMapper(ObjectMapper mapper) {
        return mapper.registerModule(new EnumModule());
    }
}
