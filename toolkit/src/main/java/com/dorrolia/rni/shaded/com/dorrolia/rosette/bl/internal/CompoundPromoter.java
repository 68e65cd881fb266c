/*
 * Wraps another analyzer and, after it has analyzed a token or a list of tokens, moves the first
 * analysis with two or more compound components to the front of that token's analyses.
 * Disambiguation, its support flag and the language come straight from the wrapped analyzer.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analyzer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.util.LanguageCode;

import java.util.List;

/**
 * Promote the first result that has more than one compound component to the front.
 * This is a filter around another analyzer.
 */
public class CompoundPromoter implements Analyzer {
    private final Analyzer delegate;

    /**
     * Set up a compound promoter.
     * @param delegate -
     */
    public CompoundPromoter(Analyzer delegate) {
        this.delegate = delegate;
    }

    @Override
    public void analyze(List<Token> tokens) {
        delegate.analyze(tokens);
        for (Token token : tokens) {
            analyze0(token);
        }
    }

    @Override
    public void analyze(Token token) {
        delegate.analyze(token);
        analyze0(token);
    }

    /**
     * The swap happens in place in the array that getAnalyses returns, and setAnalyses is never
     * called. Only the first match moves, and it trades slots with the old first entry. For
     * example, [A(1 part), B(none), C(3 parts), D(2 parts)] becomes [C, B, A, D].
     */
    private static void analyze0(Token token) {
        Analysis[] analyses = token.getAnalyses();
        if (analyses == null) {
            return;
        }
        for (int i = 0; i < analyses.length; i++) {
            Analysis analysis = analyses[i];
            String[] compoundComponents = analysis.getCompoundComponents();
            if (compoundComponents != null && compoundComponents.length > 1) {
                analyses[i] = analyses[0];
                analyses[0] = analysis;
                return;
            }
        }
    }

    @Override
    public void disambiguate(List<Token> tokens) {
        delegate.disambiguate(tokens);
    }

    @Override
    public boolean supportsDisambiguation() {
        return delegate.supportsDisambiguation();
    }

    @Override
    public LanguageCode language() {
        return delegate.language();
    }

    @Override
    public ImmutableStringToTag stringToTag() {
        return null;
    }
}
