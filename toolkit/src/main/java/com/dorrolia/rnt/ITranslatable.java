package com.dorrolia.rnt;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

/**
 *
 * <p>Interface to a named entity.  Contains translatable data and language/script hints
 * from host system.</p>
 *
 */
public interface ITranslatable {
    String getData();

    ISO15924 getScript();

    LanguageCode getLanguage();

    /**
     * Interpreted through NEConstants when it picks entity-specific dictionaries.
     */
    int getEntityType();

    /**
     * Get the language of origin (sometimes called 3rd language).
     * This may not be provided, in which case null would be returned.
     *
     * @return the language of origin code. It may be <code>null</code> or
     * <code>LanguageCode.UNKNOWN</code>.
     */
    LanguageCode getLanguageOfOrigin();

    /**
     * Get the derived language of origin. By default this is the
     * language of origin itself.
     *
     * @return the derived code.
     */
    default LanguageCode derivedLanguageOfOrigin() {
        // Implementations may override this to infer an origin; may return null like
        // getLanguageOfOrigin.
        return getLanguageOfOrigin();
    }
}
