package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.ITake5Dictionary;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.util.LanguageCode;

import java.nio.file.Path;

/**
 * Base class for candidate generator factories.
 */
abstract class CandidateGeneratorFactory {
    /**
     * Subclasses read this to pick language-specific behaviour, such as the guessing wrapper.
     */
    protected final LanguageCode language;

    /**
     * Protected, so instances come only from subclasses, which fix the language at construction.
     */
    protected CandidateGeneratorFactory(LanguageCode language) {
        this.language = language;
    }

    /**
     * Adds a TAKE5 dictionary from a file.
     *
     * @param dictionary the dictionary path.
     * @param entryPoint the entry point in the dictionary.
     * @throws RosetteException if the dictionary cannot be added.
     */
    abstract void addDictionary(Path dictionary, String entryPoint) throws RosetteException;

    /**
     * Allows adding an in-memory dictionary.
     * @param take5Dictionary the take5 dictionary.
     * @throws RosetteException if the dictionary cannot be added.
     */
    abstract void addDictionary(ITake5Dictionary take5Dictionary) throws RosetteException;

    /**
     * Creates a new candidate generator.
     * @return a new candidate generator.
     */
    abstract CandidateGenerator newCandidateGenerator();

    /**
     * Bl1CandidateGeneratorFactory answers with its lookup set's shared data.
     */
    abstract ImmutableStringToTag getStringToTag();
}
