/*
 * Holds the outcome of a token-by-token name comparison and exposes it through MatchResult: the
 * score, the chosen tuples, every candidate tuple, both token arrays and names, annotations and
 * accumulated debug text. Fields are never reassigned after construction. rescore, flip and
 * updateDebugInfo each build a new instance that shares the same lists and arrays. A doFlip flag
 * records whether left and right have been swapped. Methods that read tuples or annotations
 * therefore swap each tuple's stk and ttk, or flip the annotation list, on the way out instead of
 * rewriting the stored data.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.Span;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.rni.match.SpanMatch.Reason;
import com.dorrolia.rni.match.internal.ReorderingNameScorer.ScoreTuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReorderingNameScorerResult implements MatchResult {

    private final double score;
    /**
     * False for a result fresh from the scorer and toggled by each flip, so two flips restore the
     * original reading of the tuples.
     */
    private final boolean doFlip;
    /**
     * The tuples that make up the final alignment; getSpanMatches and getFinalTuples read these.
     */
    private final List<ScoreTuple> tuples;
    /**
     * Every candidate tuple considered; getOtherTuples returns the ones among these whose marked
     * flag is false.
     */
    private final List<ScoreTuple> allTuples;
    private final NameToken[] sTokens;
    private final NameToken[] tTokens;
    private final String sName;
    private final String tName;
    private final List<MatchResultAnnotation> annotations;
    private final String debugInfo;
    
    /**
     * Package-private entry point used by the scorer; it starts unflipped with empty debug text,
     * so the string concatenation in updateDebugInfo starts from a non-null value.
     */
    ReorderingNameScorerResult(double score, 
            List<ScoreTuple> tuples, 
            List<ScoreTuple> allTuples,
                               NameToken[] sTokens, NameToken[] tTokens,
                               String sName, String tName,
                               List<MatchResultAnnotation> annotations) {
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
    }

    /**
     * Full constructor used by the copy methods so the flip state and debug text carry over.
     */
    private ReorderingNameScorerResult(double score,
            List<ScoreTuple> tuples, 
            List<ScoreTuple> allTuples,        
            NameToken[] sTokens, NameToken[] tTokens,
            String sName, String tName,
            List<MatchResultAnnotation> annotations, 
            String debugInfo, 
            boolean doFlip) {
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
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MatchResult.Type getType() {
        return MatchResult.Type.TOKEN_BY_TOKEN;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getScore() {
        return score;
    }

    @Override
    public MatchResult rescore(double newScore) {
        // Only the overall score changes; the tuples keep their own scores, so getFinalTuples
        // still reports the per-tuple values.
        return new ReorderingNameScorerResult(newScore, tuples, allTuples, sTokens, tTokens, sName, tName, annotations, debugInfo, doFlip);
    }

    @Override
    public MatchResult flip() {
        // Token arrays and names are swapped here, but the tuples keep their original
        // sides; doFlip tells getSpanMatches, makeTuples and getAnnotations to read each tuple's
        // stk and ttk the other way round.
        return new ReorderingNameScorerResult(score, tuples, allTuples, tTokens, sTokens, tName, sName, annotations, debugInfo, !doFlip);
    }

    @Override
    public MatchResult updateDebugInfo(String newDebugInfo, MatchResultAnnotation newAnnotation) {
        // Debug text is appended rather than replaced, so "a" followed by "b" gives "ab"; the
        // annotation list is whatever MatchResultAnnotation.addNew returns.
        return new ReorderingNameScorerResult(
                score, 
                tuples, 
                allTuples, 
                sTokens, 
                tTokens, 
                sName, 
                tName, 
                MatchResultAnnotation.addNew(annotations, newAnnotation),
                debugInfo + newDebugInfo, doFlip);
    }

    @Override
    public List<SpanMatch> getSpanMatches() {
        // Builds one SpanMatch per tuple with a non-NULL reason, oriented to the current left and
        // right sides.
        List<SpanMatch> rv = new ArrayList<>();
        for (ScoreTuple tuple : tuples) {
            if (tuple.reason != Reason.NULL) {
                NameToken sToken;
                NameToken tToken;
                // Picks the token for each side according to doFlip, so the first span of each
                // SpanMatch always belongs to the current left name.
                if (this.doFlip) {
                    sToken = tuple.ttk;
                    tToken = tuple.stk;
                } else {
                    sToken = tuple.stk;
                    tToken = tuple.ttk;
                }
                // A tuple may have a token on only one side, or a token without a span; that
                // side's span then stays null.
                Span sSpan = null;
                if (sToken != null) {
                    sSpan = sToken.span;
                }
                Span tSpan = null;
                if (tToken != null) {
                    tSpan = tToken.span;
                }
                // A tuple with no span on either side has nothing to locate in the names, so it is
                // dropped.
                if (sSpan == null && tSpan == null) {
                    continue;
                }
                SpanMatch td = new SpanMatch(sSpan, tSpan, tuple.reason);
                rv.add(td);
            }
        }
        return rv;
    }

    @Override
    public List<MatchResultToken> getLeftTokens() {
        return makeTokens(this.sTokens);
    }

    @Override
    public List<MatchResultToken> getRightTokens() {
        return makeTokens(this.tTokens);
    }

    @Override
    public String getLeftName() {
        return this.sName;
    }

    @Override
    public String getRightName() {
        return this.tName;
    }
    
    /**
     * Copies each token's text, original text, weight, type name and field, plus its span bounds
     * when it has a span; a token with no span leaves the span fields unset. Every token's type
     * must be non-null, because its name() is read.
     */
    private static List<MatchResultToken> makeTokens(NameToken[] tokens) {
        List<MatchResultToken> rv = new ArrayList<>();
        for (NameToken t : tokens) {
            MatchResultToken mrt = new MatchResultToken();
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
     * Averages lmBin over matched tokens, dividing by the sum of their count fields rather than
     * the number of tokens. Matched tokens with lmBin 4 and 6 and counts 1 and 1 give 10/2 = 5.0;
     * with counts 2 and 1 they give 10/3. With no matched tokens, or counts summing to zero, it
     * returns 0.0 instead of dividing by zero.
     */
    private double calcAvgMatchingBins(NameToken[] tokens) {
        double total = 0.0;
        int count = 0;
        for (NameToken t : tokens) {
            if (t.matched) {
                total += t.lmBin;
                count += t.count;
            }
        }
        return count == 0 ? 0.0 : total/count;
    }

    @Override
    public List<MatchResultTuple> getFinalTuples() {
        return makeTuples(this.tuples);
    }

    @Override
    public List<MatchResultTuple> getOtherTuples() {
        // Filters allTuples down to the unmarked ones, keeping their original order.
        List<ScoreTuple> others = new ArrayList<>();
        for (ScoreTuple tpl : this.allTuples) {
            if (!tpl.marked) {
                others.add(tpl);
            }
        }
        return makeTuples(others);
    }

    /**
     * Copies each tuple's reason and its original, current and packing scores, then the index
     * ranges of its tokens; a side whose token is null keeps the MatchResultTuple defaults.
     */
    private List<MatchResultTuple> makeTuples(List<ScoreTuple> tpls) {
        List<MatchResultTuple> rv = new ArrayList<>();
        for (ScoreTuple tpl : tpls) {
            MatchResultTuple mrt = new MatchResultTuple();
            mrt.setReason(tpl.reason);
            mrt.setOriginalScore(tpl.oScore);
            mrt.setScore(tpl.tScore);
            mrt.setPackingScore(tpl.qScore);
            NameToken sToken;
            NameToken tToken;
            // Swaps sides when flipped, so the left indices refer to the current left token array.
            if (this.doFlip) {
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
        return this.debugInfo;
    }

    @Override
    public List<MatchResultAnnotation> getAnnotations() {
        // A null annotation list is reported as an empty list, so callers need no null check.
        if (annotations == null) {
            return Collections.emptyList();
        }
        
        // Stored annotations stay in the unflipped orientation; flipList converts them for a
        // flipped result.
        if (doFlip) {
            return MatchResultAnnotation.flipList(annotations);
        } else {
            return annotations;
        }
    }

    @Override
    public double getAvgMatchedTokenLMBinLeft() {
        // Uses the current left array, which after a flip is the original right one.
        return calcAvgMatchingBins(this.sTokens);
    }

    @Override
    public double getAvgMatchedTokenLMBinRight() {
        return calcAvgMatchingBins(this.tTokens);
    }
}
