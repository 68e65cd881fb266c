/*
 * Scores a span of source tokens against a span of target tokens by looking the pair of sub-names
 * up in override tables, not by comparing characters. info checks only the single token pair at
 * i0, j0 against the start and finish override tables and reports which ones hit. score gathers
 * the original text of tokens i0..i1 and j0..j1 and asks the override object for an entry. A found
 * entry becomes the score with reason OVERRIDE; otherwise the NONE marker is returned. The
 * selector read from the parameter profile at construction goes into every lookup.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rni.index.internal.OverrideTable;
import com.dorrolia.rni.index.internal.OverrideTableEntry;
import com.dorrolia.rni.index.internal.SubNameScoreOverride;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.rnt.ITranslatable;

import java.util.ArrayList;
import java.util.List;

/**
 * Use name-part overrides to compare strings.
 */
public class SubNameOverrideScorer implements SubNameScorer {

    public static class Params extends ParameterSet {
        String overrideSelector;

        @Override
        protected void setUp() {
            overrideSelector = getString("overrideSelector");
        }
    }

    private SubNameScoreOverride subNameExpander;
    private OverrideTable<String> startExpander;
    private OverrideTable<String> finishExpander;
    private final Params param;

    public SubNameOverrideScorer(ParameterProfile pf, SubNameScoreOverride subNameExpander) {
        this.subNameExpander = subNameExpander;
        // The start and finish tables are fetched once here and reused by every info call.
        this.startExpander = subNameExpander.getStartOverrideTable();
        this.finishExpander = subNameExpander.getFinishOverrideTable();
        param = pf.getParameterSet(Params.class);
    }

    @Override
    public <T extends Token> AffixInfo info(T[] source, T[] target, int i0, int j0, boolean calcBeta, ScoredTokenData bestSoFar) {
        Token s = source[i0];
        Token t = target[j0];
        // With the base Token.getOverride, which always returns null, both flags come out false.
        return AffixInfo.create(null != s.getOverride(startExpander, t, param.overrideSelector),
                null != s.getOverride(finishExpander, t, param.overrideSelector));
    }

    @Override
    public <T extends Token> ScoredTokenData score(T[] source, T[] target, AffixInfo[][] affixData, int i0, int j0, int i1, int j1, ScoredTokenData bestSoFar) {
        // The context of the first token stands for its whole array, so both arrays must be
        // non-empty.
        ITranslatable sContext = source[0].getContext();
        ITranslatable tContext = target[0].getContext();
        OverrideTableEntry entry;
        // The entity type narrows the lookup only when both sides share it; otherwise the overload
        // without an entity type is used.
        if (sContext.getEntityType() == tContext.getEntityType()) {
            entry = subNameExpander.check(
                    subname(source, i0, i1), sContext.getLanguage(),
                    subname(target, j0, j1), tContext.getLanguage(),
                    sContext.getEntityType(), param.overrideSelector);
        }
        else {
            entry = subNameExpander.check(
                    subname(source, i0, i1), sContext.getLanguage(),
                    subname(target, j0, j1), tContext.getLanguage(),
                    param.overrideSelector);
        }
        if (entry == null) {
            return ScoredTokenData.NONE;
        }
        return new ScoredTokenData(entry, SpanMatch.Reason.OVERRIDE);
    }

    private static <T extends Token> List<String> subname(T[] toks, int i0, int i1) {
        // Capacity is the size of the inclusive range; for example, i0=2 and i1=4 give 3.
        List<String> rv = new ArrayList<String>(1 + i1 - i0);
        for (int i = i0; i <= i1; i++) {
            // Uses originalData, not data, so override keys are compared against the text as first
            // given.
            rv.add(toks[i].originalData);
        }
        return rv;
    }
}
