package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.util.LanguageCode;

import java.util.List;

/**
 * Morphologically analyze tokens.
 */
public interface Analyzer {
    /**
     * Perform analysis for disambiguated tokens and populate the analyses list within each token.
     *
     * @param tokens list of token to analyze
     */
    void analyze(List<Token> tokens);

    /**
     * Perform analysis for a disambiguated token and populate the analyses list within the token.
     *
     * @param token the token to analyze
     */
    void analyze(Token token);

    /**
     * Perform tokenization disambiguation and analysis.
     *
     * @param tokens list of token to analyze and to disambiguate
     */
    void disambiguate(List<Token> tokens);

    /**
     * Check if this analyzer supports disambiguation.
     *
     * @return return true if the analyzer can perform disambiguation
     */
    boolean supportsDisambiguation();

    /**
     * Get the language for this Analyzer.
     *
     * @return Language the analyzer was built for.
     */
    LanguageCode language();

    /**
     * Get the StringToTag and TagToString implementation.
     * @deprecated
     * @return a {@link ImmutableStringToTag}.
     */
    @Deprecated
    ImmutableStringToTag stringToTag();
}
