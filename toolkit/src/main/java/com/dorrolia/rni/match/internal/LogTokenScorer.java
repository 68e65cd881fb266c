package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.util.ISO15924;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Token scorer that just logs what it's asked to score.  This is
 * meant to help with finding lists of token pairs from a corpus
 * that require an override entry to score (e.g., japanese-latin)
 */
public class LogTokenScorer implements TokenScorer {
    private static final Logger LOG = LoggerFactory.getLogger(LogTokenScorer.class);

    /**
     * Shared by every instance and thread, used as a concurrent set; the Boolean values are never
     * read.
     */
    private static final Map<String, Boolean> TOKEN_PAIRS = new ConcurrentHashMap<>();

    @Override
    public ScoredTokenData score(Token source, Token target, boolean computeSuffixes, ScoredTokenData bestSoFar)
                throws NameMatchingException {
        ISO15924 sourceScript = source.getContext().getScript();
        ISO15924 targetScript = target.getContext().getScript();

        // only Kana/Latin pairs are logged, each distinct pair once
        if ((sourceScript.equals(ISO15924.Kana) && targetScript.equals(ISO15924.Latn))
                || (sourceScript.equals(ISO15924.Latn) && targetScript.equals(ISO15924.Kana))) {
            String tokenPair = String.format("%s\t%s", source.originalData, target.originalData);
            // putIfAbsent is atomic, so each distinct pair is logged once even when several
            // threads score the same pair.
            if (TOKEN_PAIRS.putIfAbsent(tokenPair, true) == null) {
                LOG.info(tokenPair);
            }
        }
        return ScoredTokenData.FOR_TOKEN_LOGGING;
    }

    /**
     * Returns a live view of the shared set, which keeps growing as more pairs are scored.
     */
    public static Set<String> getTokenPairs() {
        return TOKEN_PAIRS.keySet();
    }
}
