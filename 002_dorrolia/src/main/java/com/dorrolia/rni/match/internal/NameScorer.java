package com.dorrolia.rni.match.internal;

import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameMatchingException;

public interface NameScorer extends CloseableThrowsNothing {
    /**
     * Score the name with the target.
     *
     * @param leftName a name
     * @param rightName a name
     * @return a MatchResult representing the difference
     * @throws com.dorrolia.rni.match.NameMatchingException
     */
    MatchResult score(Name leftName, Name rightName) throws NameMatchingException;

    /**
     * Redeclared so that close throws no checked exception.
     */
    @Override
    void close();
}
