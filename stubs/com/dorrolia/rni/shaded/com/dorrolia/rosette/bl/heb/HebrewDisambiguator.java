/*
 * STAND-IN for the TensorFlow Hebrew disambiguator, whose model cannot be had here. Without the
 * model none can be created: the constructor fails as a model that does not load does, with a
 * RosetteRuntimeException naming the model directory, which AnalyzerFactory reports as a DNN
 * disambiguator that could not be loaded (the dictionary and perceptron disambiguators remain).
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analyzer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.util.LanguageCode;

import java.nio.file.Path;
import java.util.List;

/**
 * Chooses the analysis of each Hebrew token with a neural model.
 */
public class HebrewDisambiguator implements Analyzer {

    public HebrewDisambiguator(Path modelDirectory) {
        throw new RosetteRuntimeException("No Hebrew disambiguation model can be loaded from " + modelDirectory);
    }

    @Override
    public void analyze(List<Token> tokens) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void analyze(Token token) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void disambiguate(List<Token> tokens) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean supportsDisambiguation() {
        return true;
    }

    @Override
    public LanguageCode language() {
        return LanguageCode.HEBREW;
    }

    @Override
    public ImmutableStringToTag stringToTag() {
        return null;
    }
}
