/*
 * Analyzer for a fixed language that leaves tokens untouched: analysis and disambiguation are
 * no-ops, and it reports no disambiguation support.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analyzer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.util.LanguageCode;

import java.util.List;

/**
 * An Analyzer that does nothing.
 */
public class NullAnalyzer implements Analyzer {
    private final LanguageCode language;

    public NullAnalyzer(LanguageCode language) {
        this.language = language;
    }

    @Override
    public void analyze(List<Token> tokens) {
        // nothing.
    }

    @Override
    public void analyze(Token token) {
        // nothing.
    }

    @Override
    public void disambiguate(List<Token> tokens) {
        // nothing.
    }

    @Override
    public boolean supportsDisambiguation() {
        return false;
    }

    @Override
    public LanguageCode language() {
        return language;
    }

    /**
     * Returns null, so callers must cope with the absence of a tag mapping for this analyzer.
     */
    @Override
    @SuppressWarnings("squid:S1452")
    public ImmutableStringToTag stringToTag() {
        return null;
    }
}
