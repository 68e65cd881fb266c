package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prunes a token's analyses: drops exact duplicates and drops cased analyses that have an
 * otherwise identical uncased counterpart. Genitive analyses with a preposition prefix are kept.
 */
public class ArabicPruneAnalyses {
    /**
     * With this false, findUncasedBase is never called and every unique analysis passes through.
     */
    private static final boolean PRUNING_ENABLED = true;
    private static final Logger LOG = LoggerFactory.getLogger(ArabicPruneAnalyses.class);
    /**
     * Counters accumulate across calls until clearMeters resets them, and reportMeters logs them.
     */
    private int badSentenceCount;
    private int tokensCount;
    private int tokensProcessedCount;
    private int badSentenceTokensCondemnedCount;
    private int tokensProcessedNotUsed;
    private int sentenceCount;
    private int analysisCount;

    private int analysisDupDiscardedCount;
    private int analysisSelectedCount;
    private int analysisMovedCount;
    private int analysisPassedCount;
    private int analysisPruneDiscardedCount;



    public void clearMeters() {
        badSentenceCount = 0;
        tokensCount = 0;
        tokensProcessedCount = 0;
        badSentenceTokensCondemnedCount = 0;
        tokensProcessedNotUsed = 0;
        sentenceCount = 0;

        analysisCount = 0;
        analysisDupDiscardedCount = 0;
        analysisSelectedCount = 0;
        analysisMovedCount = 0;
        analysisPassedCount = 0;
        analysisPruneDiscardedCount = 0;
    }

    /**
     * Filter the analysis list. Passed-through unchanged or pruned. Analyses should be in original order.
     * @param analyses token's analyses
     * @return filtered analyses
     */
    public List<ArabicAnalysis> pruneAnalyses(final List<ArabicAnalysis> analyses) {
        // An empty input still counts as a processed token and returns an empty list.
        tokensProcessedCount++;
        // Duplicates are found with List.contains, so this depends on ArabicAnalysis.equals and is
        // quadratic in the list size. The first occurrence is kept and order is preserved, e.g.
        // [A, B, A'] with A'.equals(A) gives [A, B] and one discarded dup.
        List<ArabicAnalysis> uniqueAnalyses = new ArrayList<>();
        for (ArabicAnalysis a: analyses) {
            analysisCount++;
            if (uniqueAnalyses.contains(a)) {
                analysisDupDiscardedCount++;
            } else {
                uniqueAnalyses.add(a);
            }
        }
        List<ArabicAnalysis> keepAnalyses = new ArrayList<>();
        // Each analysis is checked against the whole deduplicated list, so a cased analysis is
        // dropped even when its uncased match comes later in the list.
        for (ArabicAnalysis a : uniqueAnalyses) {
            ArabicAnalysis mappedTo = PRUNING_ENABLED ? findUncasedBase(a, uniqueAnalyses) : null;
            if (null == mappedTo) {
                analysisPassedCount++;
                keepAnalyses.add(a);
            } else {
                analysisPruneDiscardedCount++;
            }

        }
        return keepAnalyses;
    }

    public void reportMeters() {
        LOG.info("Sentences: total {}, bad (can't find at least 1 selected analysis) {}", sentenceCount, badSentenceCount);
        LOG.info("Tokens: total {}, Processed and used {}, Processed and not used {}, Skipped for bad sentence {}",
            tokensCount, tokensProcessedCount, tokensProcessedNotUsed, badSentenceTokensCondemnedCount);
        LOG.info("Analyses: total {}; Passed unchanged {}, selected {}, prune-moved {}; Discarded dups: identical {}, rejected to uncased {}.",
            analysisCount, analysisPassedCount, analysisSelectedCount, analysisMovedCount, analysisDupDiscardedCount, analysisPruneDiscardedCount);
    }

    //a == the cased analysis; returns an uncased analysis equal to it but for case, or null.
    private static ArabicAnalysis findUncasedBase(final ArabicAnalysis a, final List<ArabicAnalysis> allAnalyses) {
        if (a.getNnullCaseTag()) {
            return null;
        }
        APOS casing = a.getCasing();
        //Uncased analyses are never mapped.
        if (null == casing) {
            return null;
        }
        //Genitive analyses with a preposition prefix are kept.
        if ((APOS.CASE_DEF_GEN == casing || APOS.CASE_INDEF_GEN == casing)
            && a.getPrefixTags().contains(APOS.PREP)) {
            return null;
        } else {
            //Now compare a to each target, and return.
            ArabicAnalysis uncasedTarget = null;
            // The t != a identity check stops an analysis matching itself. Requiring a null casing
            // on t means cased analyses never map to other cased ones, and the first match wins.
            for (ArabicAnalysis t: allAnalyses) {
                if (t != a && null == t.getCasing() && a.equalsButForCase(t)) {
                    uncasedTarget = t;
                    break;
                }
            }
            return uncasedTarget;
        }
    }
}
