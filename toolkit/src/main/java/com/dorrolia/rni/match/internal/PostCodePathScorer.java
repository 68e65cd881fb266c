package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.SpanMatch;

/**
 * Match postcode paths by counting the number of matching leading path segments of the two items.
 */
public class PostCodePathScorer implements TokenScorer {
    /**
     * The minimum number of matches needed in the first pass of scoring.
     */
    public static final int FIRST_PASS_MATCH_MINIMUM = 3;

    /**
     * Indexed by the count of leading '/'-terminated segments the two paths share; the largest CA,
     * UK or US path has five slashes, so index 5 is the highest reached.
     */
    private static final double[] PATH_SCORE = {
            0.0, // no match regardless
            0.1, // no actual match, but well within the country
            0.4,
            0.5,
            0.7,
            0.9 // all good
    };

    @Override
    public ScoredTokenData scoreStrings(String s1, String s2, boolean savePrefix, ScoredTokenData current) {
        // Identical paths score as an exact match instead of PATH_SCORE[5].
        if (s1.equals(s2)) {
            return ScoredTokenData.EXACT_MATCH;
        } else {
            // find the longest common prefix, measured in path segments.
            int n = Math.min(s1.length(), s2.length());
            int sections = 0;
            for (int i = 0; i < n; i++) {
                char c1 = s1.charAt(i);
                if (s2.charAt(i) != c1) {
                    break;
                }
                // Only a slash inside the shared prefix counts, so a segment adds to the score
                // only when every character before it also matches.
                if (c1 == '/') {
                    sections++;
                }
            }
            assert(sections < PATH_SCORE.length);
            return new ScoredTokenData(PATH_SCORE[sections], SpanMatch.Reason.POST_CODE_PATH_MATCH);
        }
    }
}
