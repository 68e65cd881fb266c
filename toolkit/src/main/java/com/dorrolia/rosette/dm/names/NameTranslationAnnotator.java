package com.dorrolia.rosette.dm.names;

import com.dorrolia.rosette.dm.Annotator;
import com.dorrolia.rosette.dm.Name;
import com.dorrolia.rosette.dm.TranslatedData;

import java.util.List;

/**
 * An annotator that transliterates and romanizes.
 */
public interface NameTranslationAnnotator extends Annotator {

    /**
     * Translate and romanize a name.
     * @param name the name to be romanized.
     *  This must contain the name string, source language, and target script.
     * @return the annotated name(s)
     */
    TranslatedData annotate(Name name);

    /**
     * Translate and romanize a name and get multiple outputs.
     * @param name the name to be romanized.
     *  This must contain the name string, source language, and target script.
     * @return the list of annotated  name(s)
     */
    List<TranslatedData> annotateMany(Name name);

    /** Release all underlying resources. */
    void close();
}
