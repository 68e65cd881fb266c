package com.dorrolia.shaded.com.dorrolia.rosette.csc;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.util.LanguageCode;

import java.util.List;

/**
 * Converts tokens from one regional variant of Chinese into another, setting the translation of
 * each token.
 */
public interface CSCAnalyzer {
    void analyze(List<Token> tokens);

    void analyze(Token token);

    /**
     * @return the language converted from
     */
    LanguageCode language();

    /**
     * @return the language converted to
     */
    LanguageCode targetLanguage();
}
