/*
 * Holds the outcome of token-by-token name scoring as a MatchResult: the score, the chosen tuples,
 * every candidate tuple, the token arrays and names for each side, annotations, debug text and
 * explain info. rescore, flip and updateDebugInfo never change this object; each builds a new one
 * through the private constructor and carries the other fields over. flip swaps the token arrays
 * and names but not the tuples, so the doFlip flag tells getSpanMatches, makeTuples and
 * getAnnotations to read each tuple's stk/ttk and each annotation in reverse. The package
 * constructor always starts unflipped with empty debug text and brings the explain info's final
 * score in line with the given score.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.Span;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.rni.match.internal.explain.name.NameJsonExplainInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReorderingNameScorerResult implements MatchResult {
    private final double score;
    /**
     * True when the tuples and annotations are stored in the opposite orientation to
     * sTokens/tTokens and must be read swapped.
     */
    private final boolean doFlip;
    private final List<ReorderingNameScorer.ScoreTuple> tuples;
    /**
     * Superset of tuples; the entries not marked are reported by getOtherTuples.
     */
    private final List<ReorderingNameScorer.ScoreTuple> allTuples;
    private final NameToken[] sTokens;
    private final NameToken[] tTokens;
    private final String sName;
    private final String tName;
    private final List<MatchResultAnnotation> annotations;
    private final String debugInfo;
    private final NameJsonExplainInfo explainInfo;

    ReorderingNameScorerResult(final double score,
                               final List<ReorderingNameScorer.ScoreTuple> tuples,
                               final List<ReorderingNameScorer.ScoreTuple> allTuples,
                               final NameToken[] sTokens,
                               final NameToken[] tTokens,
                               final String sName,
                               final String tName,
                               final List<MatchResultAnnotation> annotations,
                               final NameJsonExplainInfo explainInfo) {
        this.score = score;
        this.doFlip = false;
        this.tuples = tuples;
        this.allTuples = allTuples;
        this.sTokens = sTokens;
        this.tTokens = tTokens;
        this.sName = sName;
        this.tName = tName;
        this.annotations = annotations;
        this.debugInfo = "";
        // explainInfo must be non-null here. The exact double comparison triggers a rescore on any
        // difference: explain info reporting 0.8 with a score of 0.75 is replaced by
        // explainInfo.rescore(0.75). Empty explain info is kept as is.
        if (!explainInfo.isEmpty() && explainInfo.getFinalScore() != score) {
            this.explainInfo = explainInfo.rescore(score);
        } else {
            this.explainInfo = explainInfo;
        }
    }

    private ReorderingNameScorerResult(final double score,
                                       final List<ReorderingNameScorer.ScoreTuple> tuples,
                                       final List<ReorderingNameScorer.ScoreTuple> allTuples,
                                       final NameToken[] sTokens,
                                       final NameToken[] tTokens,
                                       final String sName,
                                       final String tName,
                                       final List<MatchResultAnnotation> annotations,
                                       final String debugInfo,
                                       final NameJsonExplainInfo explainInfo,
                                       final boolean doFlip) {
        this.score = score;
        this.doFlip = doFlip;
        this.tuples = tuples;
        this.allTuples = allTuples;
        this.sTokens = sTokens;
        this.tTokens = tTokens;
        this.sName = sName;
        this.tName = tName;
        this.annotations = annotations;
        this.debugInfo = debugInfo;
        this.explainInfo = explainInfo;
    }

    @Override
    public MatchResult.Type getType() {
        return MatchResult.Type.TOKEN_BY_TOKEN;
    }

    @Override
    public double getScore() {
        return score;
    }

    @Override
    public MatchResult rescore(final double newScore) {
        // Only the score and the explain info's score change; empty explain info is passed along
        // without a rescore call.
        return new ReorderingNameScorerResult(newScore, tuples, allTuples, sTokens, tTokens, sName, tName, annotations,
            debugInfo, explainInfo.isEmpty() ? explainInfo : explainInfo.rescore(newScore), doFlip);
    }

    @Override
    public MatchResult flip() {
        // Any return value of this call is ignored, and the same explainInfo instance goes into
        // the new result, so whatever flip() does to it is seen by both this result and the
        // flipped one.
        explainInfo.flip();
        // Token arrays and names swap here while the tuples stay as they are; toggling doFlip makes
        // two flips restore the original orientation.
        return new ReorderingNameScorerResult(score, tuples, allTuples, tTokens, sTokens, tName, sName,
            annotations, debugInfo, explainInfo, !doFlip);
    }

    @Override
    public MatchResult updateDebugInfo(final String newDebugInfo, final MatchResultAnnotation newAnnotation) {
        // Debug text accumulates by concatenation: "" then "a;" then "b;" gives "a;b;".
        // MatchResultAnnotation.addNew builds the annotation list from the existing one and the
        // new annotation.
        return new ReorderingNameScorerResult(
            score,
            tuples,
            allTuples,
            sTokens,
            tTokens,
            sName,
            tName,
            MatchResultAnnotation.addNew(annotations, newAnnotation),
            debugInfo + newDebugInfo,
            explainInfo,
            doFlip
        );
    }

    @Override
    public List<SpanMatch> getSpanMatches() {
        final List<SpanMatch> rv = new ArrayList<>();
        // Tuples with reason NULL are skipped entirely.
        for (final ReorderingNameScorer.ScoreTuple tuple : tuples) {
            if (tuple.reason != SpanMatch.Reason.NULL) {
                final NameToken sToken;
                final NameToken tToken;
                // After an odd number of flips the tuple's ttk token belongs to the current left
                // side.
                if (doFlip) {
                    sToken = tuple.ttk;
                    tToken = tuple.stk;
                } else {
                    sToken = tuple.stk;
                    tToken = tuple.ttk;
                }
                Span sSpan = null;
                if (sToken != null) {
                    sSpan = sToken.span;
                }
                Span tSpan = null;
                if (tToken != null) {
                    tSpan = tToken.span;
                }
                // A side has no span when its token is missing or its span field is null; a span
                // match is emitted only if at least one side has a span.
                if (sSpan == null && tSpan == null) {
                    continue;
                } else {
                    rv.add(new SpanMatch(sSpan, tSpan, tuple.reason));
                }
            }
        }
        return rv;
    }

    @Override
    public List<MatchResultToken> getLeftTokens() {
        return makeTokens(sTokens);
    }

    @Override
    public List<MatchResultToken> getRightTokens() {
        return makeTokens(tTokens);
    }

    @Override
    public String getLeftName() {
        return sName;
    }

    @Override
    public String getRightName() {
        return tName;
    }

    private static List<MatchResultToken> makeTokens(final NameToken[] tokens) {
        final List<MatchResultToken> rv = new ArrayList<>();
        // Every element must be non-null and have a non-null type, since t.type.name() is called.
        // Span start and end are set only when the token has a span and otherwise stay at
        // MatchResultToken's defaults.
        for (final NameToken t : tokens) {
            final MatchResultToken mrt = new MatchResultToken();
            mrt.setData(t.data);
            mrt.setOriginalData(t.originalData);
            mrt.setWeight(t.lmWeight);
            mrt.setType(t.type.name());
            mrt.setField(t.field0);
            if (t.span != null) {
                mrt.setSpanStart(t.span.getStart());
                mrt.setSpanEnd(t.span.getEnd());
            }
            rv.add(mrt);
        }
        return rv;
    }

    /**
     * Sums lmBin over matched tokens but divides by the sum of their count fields, not the number
     * of tokens. With matched bins 4 and 6 and counts 1 and 1 this gives 5.0; with counts 2 and 1
     * it gives 10/3 ≈ 3.33. No matched tokens, or a zero count sum, returns 0.
     */
    private double calcAvgMatchingBins(final NameToken[] tokens) {
        double total = 0;
        int count = 0;
        for (NameToken t : tokens) {
            if (t.matched) {
                total += t.lmBin;
                count += t.count;
            }
        }
        return count == 0 ? 0 : total / count;
    }

    @Override
    public List<MatchResultTuple> getFinalTuples() {
        return makeTuples(tuples);
    }

    @Override
    public List<MatchResultTuple> getOtherTuples() {
        List<ReorderingNameScorer.ScoreTuple> others = new ArrayList<>();
        // Tuples whose marked flag is set are left out.
        for (ReorderingNameScorer.ScoreTuple tpl : allTuples) {
            if (!tpl.marked) {
                others.add(tpl);
            }
        }
        return makeTuples(others);
    }

    /**
     * Copies the original, current and packing scores (oScore, tScore, qScore) and the reason;
     * doFlip decides which stored token fills the left and right index pair. A side with no token
     * keeps MatchResultTuple's default indexes.
     */
    private List<MatchResultTuple> makeTuples(final List<ReorderingNameScorer.ScoreTuple> tpls) {
        final List<MatchResultTuple> rv = new ArrayList<>();
        for (final ReorderingNameScorer.ScoreTuple tpl : tpls) {
            final MatchResultTuple mrt = new MatchResultTuple();
            mrt.setReason(tpl.reason);
            mrt.setOriginalScore(tpl.oScore);
            mrt.setScore(tpl.tScore);
            mrt.setPackingScore(tpl.qScore);
            final NameToken sToken;
            final NameToken tToken;
            if (doFlip) {
                sToken = tpl.ttk;
                tToken = tpl.stk;
            } else {
                sToken = tpl.stk;
                tToken = tpl.ttk;
            }
            if (sToken != null) {
                mrt.setLeftIndex0(sToken.index0);
                mrt.setLeftIndex1(sToken.index1);
            }
            if (tToken != null) {
                mrt.setRightIndex0(tToken.index0);
                mrt.setRightIndex1(tToken.index1);
            }
            rv.add(mrt);
        }
        return rv;
    }

    @Override
    public String getDebugInfo() {
        return debugInfo;
    }

    @Override
    public NameJsonExplainInfo getExplainInfo() {
        return explainInfo;
    }

    @Override
    public List<MatchResultAnnotation> getAnnotations() {
        // A null list is reported as empty. When flipped, flipList is applied on every call rather
        // than once, so the stored list always stays in the unflipped orientation.
        if (annotations == null) {
            return Collections.emptyList();
        } else if (doFlip) {
            return MatchResultAnnotation.flipList(annotations);
        } else {
            return annotations;
        }
    }

    @Override
    public double getAvgMatchedTokenLMBinLeft() {
        // flip already swapped sTokens and tTokens, so "left" here follows the current orientation
        // without consulting doFlip.
        return calcAvgMatchingBins(sTokens);
    }

    @Override
    public double getAvgMatchedTokenLMBinRight() {
        return calcAvgMatchingBins(tTokens);
    }
}
