/*
 * An immutable score for one source and target token pair: the score, a reason, optional affix
 * info, whether suffixes should still be computed, and whether the score is a forced override.
 * Shared constants cover no match and exact and near-exact matches. The methods return either a
 * new instance or the same one, and never alter an existing instance.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.index.internal.OverrideTableEntry;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.rni.match.SpanMatch.Reason;

/**
 * A match for a token.
 *
 */
public final class ScoredTokenData  {
    /**
     * Zero score with NULL reason, returned by scorers when nothing matched.
     */
    public static final ScoredTokenData NONE = new ScoredTokenData(0.0D, false, null, false,
        SpanMatch.Reason.NULL);
    public static final ScoredTokenData EXACT_MATCH = new ScoredTokenData(1.0D, false, null, false, 
        SpanMatch.Reason.MATCH);
    /**
     * Has the MATCH reason like EXACT_MATCH, but is scored 0.95.
     */
    public static final ScoredTokenData SUB_EXACT_MATCH = new ScoredTokenData(0.95D, false, null, false, 
        SpanMatch.Reason.MATCH);
    public static final ScoredTokenData FOR_TOKEN_LOGGING = new ScoredTokenData(0.0D, false, AffixInfo.create(true, 
        true), false, SpanMatch.Reason.NULL);
    final double tokenScore;
    final SpanMatch.Reason reason;
    final boolean calcSuffix;

    final AffixInfo affixInfo;
    final boolean forceOverride;

    private ScoredTokenData(double score, boolean forceOverride, AffixInfo affixInfo, boolean calcSuffix, Reason reason) {
        this.tokenScore = score;
        this.forceOverride = forceOverride;
        this.affixInfo = affixInfo;
        this.calcSuffix = calcSuffix;
        this.reason = reason;
    }

    public ScoredTokenData(double score, AffixInfo affixInfo, boolean calcSuffix, Reason reason) {
        this(score, false, affixInfo, calcSuffix, reason);
    }

    public ScoredTokenData(OverrideTableEntry entry, Reason reason) {
        // The only public constructor that can produce a forced result, because forceOverride is
        // copied from the table entry.
        this(entry.getScore(), entry.isForced(), null, false, reason);
    }

    public ScoredTokenData(double score, Reason reason) {
        this(score, false, null, false, reason);
    }

    /**
     * Copies every field but passes the affix info through AffixInfo.flip, for use when source and
     * target trade places.
     */
    public static ScoredTokenData flip(ScoredTokenData toReturn) {
        return new ScoredTokenData(toReturn.tokenScore, toReturn.forceOverride, AffixInfo.flip(toReturn.affixInfo),
            toReturn.calcSuffix, toReturn.reason);
    }

    /**
     * A forced result beats an unforced one whatever the scores, so a forced 0.3 beats an unforced
     * 0.9. Between two results of the same kind the higher score wins. Equal scores return false,
     * so the result already held is kept.
     */
    public boolean isBetterThan(ScoredTokenData that) {
        return (this.forceOverride && !that.forceOverride)
            || (this.forceOverride == that.forceOverride && this.tokenScore > that.tokenScore);
    }

    public ScoredTokenData rescore(double score) {
        // Don't override an override.
        if (this.forceOverride) {
            return this;
        }
        return new ScoredTokenData(score, this.forceOverride, affixInfo, calcSuffix, reason);
    }

    public ScoredTokenData noCalcSuffix() {
        // Returns this unchanged when suffixes are already off, which avoids a copy.
        if (this.calcSuffix) {
            return new ScoredTokenData(this.tokenScore, this.forceOverride, AffixInfo.noCalcSuffix(affixInfo), false,
                reason);
        } else {
            return this;
        }
    }

    public boolean isForced() {
        return forceOverride;
    }

    public double getTokenScore() {
        return tokenScore;
    }

    public AffixInfo getAffixInfo() {
        return affixInfo;
    }

    @Override
    public String toString() {
        return String.format("ScoredTokenData [score=%s, override=%s, affixInfo=%s, reason=%s]", tokenScore,
            forceOverride, affixInfo, reason);
    }

}
