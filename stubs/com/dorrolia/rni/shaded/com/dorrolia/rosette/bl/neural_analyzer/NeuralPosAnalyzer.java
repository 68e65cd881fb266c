/*
 * STAND-IN for the neural part-of-speech analyzer, whose model cannot be had here. With no model
 * it tags nothing: tokens keep the analyses they have (none, when it runs first), which its
 * callers handle as they handle words a dictionary does not know (MalayLemmatizer lemmatizes them
 * by rule; in the Tagalog union the dictionary lemmatizer and the English fallback supply them).
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.neural_analyzer;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analyzer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.util.LanguageCode;

import java.nio.file.Path;
import java.util.List;

/**
 * Tags tokens with parts of speech from the model of the language in the model directory.
 */
public class NeuralPosAnalyzer implements Analyzer {
    private final LanguageCode language;

    public NeuralPosAnalyzer(LanguageCode language, Path modelDirectory) {
        this.language = language;
    }

    @Override
    public void analyze(List<Token> tokens) {
    }

    @Override
    public void analyze(Token token) {
    }

    @Override
    public void disambiguate(List<Token> tokens) {
    }

    @Override
    public boolean supportsDisambiguation() {
        return false;
    }

    @Override
    public LanguageCode language() {
        return language;
    }

    @Override
    public ImmutableStringToTag stringToTag() {
        return null;
    }
}
