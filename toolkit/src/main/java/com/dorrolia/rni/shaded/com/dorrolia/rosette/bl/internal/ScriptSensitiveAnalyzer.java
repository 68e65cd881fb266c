/*
 * Routes tokens between two analyzers by script: consecutive tokens that InternalAPIShim marks as
 * foreign Latin script go as one run to the Latin analyzer, and other runs go to the native one.
 * Batch analysis splits the list into such runs, analyzes each in order, and writes the results
 * back into the caller's list. Disambiguation splits the list the same way but only calls
 * delegates that support it.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analyzer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.InternalAPIShim;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.util.LanguageCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Given a pair of morphologies, one morphology for non-latin script and the other for Latin script, encapsulate
 * delegation logic between them.
 */
public class ScriptSensitiveAnalyzer implements Analyzer {

    private final Analyzer nativeAnalyzer;
    private final Analyzer latinAnalyzer;

    public ScriptSensitiveAnalyzer(Analyzer nativeAnalyzer, Analyzer latinAnalyzer) {
        this.nativeAnalyzer = nativeAnalyzer;
        this.latinAnalyzer = latinAnalyzer;
    }

    @Override
    public void analyze(List<Token> tokens) {
        List<Token> outputTokens = new ArrayList<>();
        if (!tokens.isEmpty()) {
            // Seeding with the first token's script means the first token always joins the opening
            // run instead of flushing an empty one.
            boolean prevIsLatin = InternalAPIShim.isForeignLatinScript(tokens.get(0));
            List<Token> sameScriptTokens = new ArrayList<>();
            for (Token token : tokens) {
                final boolean isLatin = InternalAPIShim.isForeignLatinScript(token);
                if (isLatin == prevIsLatin) {
                    sameScriptTokens.add(token);
                } else {
                    (prevIsLatin ? latinAnalyzer : nativeAnalyzer).analyze(sameScriptTokens);
                    outputTokens.addAll(sameScriptTokens);
                    sameScriptTokens = new ArrayList<>();
                    sameScriptTokens.add(token);
                }
                prevIsLatin = isLatin;
            }
            (prevIsLatin ? latinAnalyzer : nativeAnalyzer).analyze(sameScriptTokens);
            outputTokens.addAll(sameScriptTokens);
            // The caller's list is refilled from whatever each run list holds after its analyzer
            // returns, so tokens a delegate adds or removes within its run carry through, in run
            // order.
            tokens.clear();
            tokens.addAll(outputTokens);
        }
    }

    @Override
    public void analyze(Token token) {
        (InternalAPIShim.isForeignLatinScript(token) ? latinAnalyzer : nativeAnalyzer).analyze(token);
    }

    @Override
    public void disambiguate(List<Token> tokens) {
        if (supportsDisambiguation() && !tokens.isEmpty()) {
            boolean prevIsLatin = InternalAPIShim.isForeignLatinScript(tokens.get(0));
            List<Token> sameScriptTokens = new ArrayList<>();
            for (Token token : tokens) {
                final boolean isLatin = InternalAPIShim.isForeignLatinScript(token);
                if (isLatin == prevIsLatin) {
                    sameScriptTokens.add(token);
                } else {
                    Analyzer analyzer = prevIsLatin ? latinAnalyzer : nativeAnalyzer;
                    // A run whose analyzer cannot disambiguate is skipped and left as it is, while
                    // the other runs are still processed.
                    if (analyzer.supportsDisambiguation()) {
                        analyzer.disambiguate(sameScriptTokens);
                    }
                    sameScriptTokens = new ArrayList<>();
                    sameScriptTokens.add(token);
                }
                prevIsLatin = isLatin;
            }
            Analyzer analyzer = prevIsLatin ? latinAnalyzer : nativeAnalyzer;
            if (analyzer.supportsDisambiguation()) {
                analyzer.disambiguate(sameScriptTokens);
            }
        }
    }

    @Override
    public boolean supportsDisambiguation() {
        return nativeAnalyzer.supportsDisambiguation() || latinAnalyzer.supportsDisambiguation();
    }

    @Override
    public LanguageCode language() {
        return nativeAnalyzer.language();
    }

    // No string-to-tag mapping is offered by this analyzer.
    @Override
    public ImmutableStringToTag stringToTag() {
        return null;
    }
}
