package com.dorrolia.rosette.dm.names;

import com.dorrolia.rosette.dm.Annotator;
import com.dorrolia.rosette.dm.Name;
import com.dorrolia.rosette.dm.TranslatedData;

/**
 * Annotator that turns a single name into a Latin-script rendering, carrying the script, text and
 * transliteration ranges in the returned data.
 */
public interface NameTranslationAnnotator extends Annotator {

    /**
     * Translates and annotates the provided {@link Name}.
     *
     * @param name The {@link Name} to analyze. Must be non-null and must
     *             contain non-empty values for both the {@link Name#getName() string}
     *             and {@link Name#getLanguageOfOrigin() languageOfOrigin} fields.
     * @return The provided name translated to Latin-based script. The script is indicated by the
     * {@link TranslatedData#getScript() getScript},
     * {@link TranslatedData#getBuffer() getBuffer},
     * and {@link TranslatedData#getOffset() getOffset}
     * fields of the returned object. Transliteration details for the translation
     * can be found under
     * {@link TranslatedData#getReplacementRanges() getReplacementRanges}.
     */
    TranslatedData annotate(Name name);

    /**
     * Closes the annotator and makes all native resources available for release.
     * After calling this method, the annotator must not be used.
     */
    void close();
}
