/*
 * STAND-IN for the neural part-of-speech analyzer, whose model cannot be had here. With no model
 * it tags nothing: tokens keep the analyses they have (none, when it runs first), which its
 * callers handle as they handle words a dictionary does not know (MalayLemmatizer lemmatizes them
 * by rule; in the Tagalog union the dictionary lemmatizer and the English fallback supply them).
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.neural_analyzer;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.NullAnalyzer;
import com.dorrolia.util.LanguageCode;

import java.nio.file.Path;

/**
 * Tags tokens with parts of speech from the model of the language in the model directory; this
 * stand-in, with no model, is a {@link NullAnalyzer} of the language.
 */
public class NeuralPosAnalyzer extends NullAnalyzer {

    public NeuralPosAnalyzer(LanguageCode language, Path modelDirectory) {
        super(language);
    }
}
