package com.dorrolia.rnt;

import com.dorrolia.shaded.com.ibm.icu.text.Transliterator;

/**
 * Creates ICU Transliterators on demand.
 *
 */
public interface ITransliteratorCreator {
    /**
     * Implementations build the ICU Transliterator when a caller asks for one.
     */
    Transliterator createTransliterator();
}
