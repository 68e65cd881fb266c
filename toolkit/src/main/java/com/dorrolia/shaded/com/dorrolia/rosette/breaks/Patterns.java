package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.shaded.com.ibm.icu.impl.UnicodeRegex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Temporary structure to accumulate raw patterns to turn into matchers.
 */
public class Patterns {
    private int[] ruleStatus;
    // one group of patterns for each unique rule status value.
    private Pattern[][] patterns;
    // map of rule status values to their patterns, until complete() is called.
    private Map<Integer, List<Pattern>> accumulatedPatterns = new HashMap<>();

    void add(int newRuleStatus, String regexp) {
        // Compiled as it is added, so a bad expression fails while the rules file is read.
        Pattern pattern = UnicodeRegex.compile(regexp);
        Integer boxedStatus = newRuleStatus;
        List<Pattern> statusPatterns = accumulatedPatterns.get(boxedStatus);
        if (statusPatterns == null) {
            statusPatterns = new ArrayList<>();
            accumulatedPatterns.put(boxedStatus, statusPatterns);
        }
        statusPatterns.add(pattern);
    }

    /**
     * Each distinct status gets one slot, and ruleStatus[k] pairs with patterns[k]. Slot order
     * follows HashMap iteration, not file order, while patterns under one status keep file order.
     * add cannot follow this call.
     */
    void complete() {
        int patternCount = accumulatedPatterns.size();
        ruleStatus = new int[patternCount];
        patterns = new Pattern[patternCount][];

        int rsx = 0;
        for (Map.Entry<Integer, List<Pattern>> e : accumulatedPatterns.entrySet()) {
            // since the entry set iterator doesn't appear to provide anything
            // like an index, we do this bit of juggling.
            ruleStatus[rsx] = e.getKey();
            List<Pattern> patternList = e.getValue();
            patterns[rsx++] = patternList.toArray(new Pattern[0]);
        }
        accumulatedPatterns = null;
    }

    /**
     * Create subtoken matchers from the completed patterns.
     * @return the subtoken matchers.
     */
    public SubtokenMatchers createSubtokenMatchers() {
        // Both arrays stay null until complete() runs.
        return new SubtokenMatchers(ruleStatus, patterns);
    }

    /**
     * Valid only after complete().
     */
    int getRuleStatusLength() {
        return ruleStatus.length;
    }
}
