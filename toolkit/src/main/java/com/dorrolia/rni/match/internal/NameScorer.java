/*
 * Scores a pair of names into a MatchResult. close is redeclared without a checked exception, so
 * try-with-resources needs no catch for it.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameMatchingException;

public interface NameScorer extends CloseableThrowsNothing {

    MatchResult score(Name left, Name right) throws NameMatchingException;

    @Override
    void close();
}
