/*
 * Scores token spans by looking them up in an override table instead of measuring their
 * similarity. info marks a token pair as a possible span start or finish when the source token has
 * an override against the target token in the start or finish table. score collects the original
 * text of both spans and queries the override set, keyed also by both languages and the source
 * entity type. A hit becomes a score that carries the entry with reason OVERRIDE; a miss yields
 * NONE.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.index.internal.OverrideTable;
import com.dorrolia.rni.index.internal.OverrideTableEntry;
import com.dorrolia.rni.index.internal.SubNameScoreOverride;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.rnt.ITranslatable;

import java.util.ArrayList;
import java.util.List;

public class SubNameOverrideScorer implements SubNameScorer {
    private SubNameScoreOverride subNameExpander;
    private OverrideTable<String> startExpander;
    private OverrideTable<String> finishExpander;

    /**
     * Both tables are fetched once here and reused by every info call.
     */
    public SubNameOverrideScorer(SubNameScoreOverride subNameExpander) {
        this.subNameExpander = subNameExpander;
        this.startExpander = subNameExpander.getStartOverrideTable();
        this.finishExpander = subNameExpander.getFinishOverrideTable();
    }

    @Override
    public <T extends Token> AffixInfo info(T[] source, T[] target, int i0, int j0, boolean calcBeta,
                                            ScoredTokenData bestSoFar) {
        Token s = source[i0];
        Token t = target[j0];
        return AffixInfo.create((null != s.getOverride(startExpander, t)),
                (null != s.getOverride(finishExpander, t)));
    }

    @Override
    public <T extends Token> ScoredTokenData score(T[] source, T[] target, AffixInfo[][] affixData, int i0, int j0,
                                                   int i1, int j1, ScoredTokenData bestSoFar) {
        // Since all tokens must share the same language and context, grab any one "Token"
        ITranslatable sContext = source[0].getContext();
        // The target side contributes only its language; the entity type comes from the source
        // context alone.
        ITranslatable tContext = target[0].getContext();

        OverrideTableEntry entry = subNameExpander.check(subname(source, i0, i1),
                                                         sContext.getLanguage(),
                                                         subname(target, j0, j1),
                                                         tContext.getLanguage(),
                                                         sContext.getEntityType());

        if (entry == null) {
            return ScoredTokenData.NONE;
        } else {
            return new ScoredTokenData(entry, SpanMatch.Reason.OVERRIDE);
        }
    }

    private static <T extends Token> List<String> subname(T[] toks, int i0, int i1) {
        List<String> rv = new ArrayList<String>(1 + i1 - i0);
        // The range is inclusive at both ends, which is why the capacity is 1 + i1 - i0; it uses
        // originalData, not the common form.
        for (int i = i0; i <= i1; ++i) {
            rv.add(toks[i].originalData);
        }
        return rv;
    }
}
