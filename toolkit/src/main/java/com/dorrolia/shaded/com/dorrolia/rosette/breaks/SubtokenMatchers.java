/*
 * Maps rule status codes to lists of regular expressions, ruleStatuses[i] selecting patterns[i].
 */
package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import java.nio.CharBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubtokenMatchers {
    private int[] ruleStatuses;
    private Pattern[][] patterns;

    public SubtokenMatchers(int[] ruleStatuses, Pattern[][] patterns) {
        this.ruleStatuses = ruleStatuses;
        this.patterns = patterns;
    }

    boolean hasRule(int ruleStatus) {
        if (ruleStatuses == null) {
            return false;
        }
        for (int rs : ruleStatuses) {
            if (rs == ruleStatus) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first index with this status is tried, and its patterns run in order until one
     * find() succeeds. Match positions count from startOffset: with startOffset 5, a hit at
     * data[7] gives start() 2.
     */
    Matcher match(int ruleStatus, char[] data, int startOffset, int length) {
        for (int x = 0; x < ruleStatuses.length; x++) {
            if (ruleStatuses[x] == ruleStatus) {
                for (Pattern pattern : patterns[x]) {
                    Matcher matcher = pattern.matcher(CharBuffer.wrap(data, startOffset, length));
                    if (matcher.find()) {
                        return matcher;
                    }
                }
                return null;
            }
        }
        return null;
    }
}
