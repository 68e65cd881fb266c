/*
 * Presents a Disambiguator as an Analyzer whose only work is disambiguation. The list form of
 * analyze and disambiguate both pass the tokens to it, while single-token analysis leaves the
 * token untouched.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analyzer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Disambiguator;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.util.LanguageCode;

import java.util.List;

/**
 * Adapt a disambiguator to analyzer.
 *
 */
public class DisambiguatorWrapper implements Analyzer {

    Disambiguator disambiguator;
    LanguageCode language;

    /**
     * @param language language
     * @param disambiguator disambiguator to adapt
     */
    public DisambiguatorWrapper(LanguageCode language, Disambiguator disambiguator) {
        this.disambiguator = disambiguator;
        this.language = language;
    }

    /**
     * Routed to disambiguate, so a pipeline that only calls analyze on lists still gets this
     * stage's effect.
     */
    @Override
    public void analyze(List<Token> tokens) {
        disambiguate(tokens);
    }

    @Override
    public void analyze(Token token) {
        // nothing
    }

    @Override
    public void disambiguate(List<Token> tokens) {
        disambiguator.disambiguate(tokens);
    }

    /**
     * Always true, since every list passed in reaches the disambiguator.
     */
    @Override
    public boolean supportsDisambiguation() {
        return true;
    }

    @Override
    public LanguageCode language() {
        return this.language;
    }

    @Override 
    public ImmutableStringToTag stringToTag() {
        return null;
    }
}
