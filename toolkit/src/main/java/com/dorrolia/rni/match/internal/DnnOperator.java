/*
 * Scores a pair of tokens and transliterates a token into candidate forms.
 */
package com.dorrolia.rni.match.internal;

public interface DnnOperator {
    ScoredTokenData score(String leftToken, String rightToken, boolean synonym);

    String[] transliterate(String token);
}
