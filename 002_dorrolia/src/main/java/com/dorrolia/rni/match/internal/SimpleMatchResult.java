/*
 * Holds one match outcome: a type, a score and optional detail lists such as span matches,
 * per-side tokens, names, tuples and annotations, plus debug text. Each constructor fills only the
 * fields it takes and leaves the rest null. The list getters turn null into an empty list, while
 * the name getters return null as stored. rescore, flip and updateDebugInfo never change this
 * object; each builds a new one through the full constructor, so a new field has to be threaded
 * through all three calls.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.SpanMatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The implementation of `MatchResult`.
 */
public class SimpleMatchResult implements MatchResult {
    private final Type type;
    private final double score;

    /**
     * A null value here is what marks the result as not flippable; flip returns this unchanged in
     * that case.
     */
    private final List<SpanMatch> spanMatches;
    private final List<MatchResultToken> leftTokens;
    private final List<MatchResultToken> rightTokens;
    private final String leftName;
    private final String rightName;

    /**
     * The final tuples from the name matching.
     */
    private final List<MatchResultTuple> finalTuples;

    /**
     * Other tuples, whether they are part of the final name match result or not.
     */
    private final List<MatchResultTuple> otherTuples;

    /**
     * Starts null in every constructor but the full one; updateDebugInfo is the path that grows it
     * through MatchResultAnnotation.addNew.
     */
    private final List<MatchResultAnnotation> annotations;

    /**
     * The three shorter constructors set this to an empty string, so the first updateDebugInfo
     * append starts from an empty prefix.
     */
    private final String debugInfo;

    /**
     * Type is fixed to OTHER and no span matches are kept, so flip returns this and leaves the
     * token lists unswapped.
     */
    public SimpleMatchResult(double score, List<MatchResultToken> leftTokens, List<MatchResultToken> rightTokens) {
        this.type = Type.OTHER;
        this.score = score;
        this.spanMatches = null;
        this.leftTokens = leftTokens;
        this.rightTokens = rightTokens;
        this.leftName = null;
        this.rightName = null;
        this.finalTuples = null;
        this.otherTuples = null;
        this.annotations = null;
        this.debugInfo = "";
    }

    public SimpleMatchResult(double score) {
        this.type = Type.OTHER;
        this.score = score;
        this.spanMatches = null;
        this.leftTokens = null;
        this.rightTokens = null;
        this.leftName = null;
        this.rightName = null;
        this.finalTuples = null;
        this.otherTuples = null;
        this.annotations = null;
        this.debugInfo = "";
    }

    /**
     * Names are stored without span matches, so flip will not swap them.
     */
    public SimpleMatchResult(Type type, double score, String leftName, String rightName) {
        this.type = type;
        this.score = score;
        this.spanMatches = null;
        this.leftTokens = null;
        this.rightTokens = null;
        this.leftName = leftName;
        this.rightName = rightName;
        this.finalTuples = null;
        this.otherTuples = null;
        this.annotations = null;
        this.debugInfo = "";
    }

    /**
     * Span matches make this result flippable; the token lists stay null, so a flipped copy still
     * reports empty token lists.
     */
    public SimpleMatchResult(Type type, double score, List<SpanMatch> spanMatches,
                             String debugInfo) {
        this.type = type;
        this.score = score;
        this.spanMatches = spanMatches;
        this.leftTokens = null;
        this.rightTokens = null;
        this.leftName = null;
        this.rightName = null;
        this.finalTuples = null;
        this.otherTuples = null;
        this.annotations = null;
        this.debugInfo = debugInfo;
    }

    /**
     * Stores every argument by reference with no copying; rescore, flip and updateDebugInfo all
     * funnel through here.
     */
    public SimpleMatchResult(Type type, double score, List<SpanMatch> spanMatches,
                             List<MatchResultToken> leftTokens, List<MatchResultToken> rightTokens,
                             String leftName, String rightName,
                             List<MatchResultTuple> finalTuples, List<MatchResultTuple> otherTuples,
                             List<MatchResultAnnotation> annotations, String debugInfo) {
        this.type = type;
        this.score = score;
        this.spanMatches = spanMatches;
        this.leftTokens = leftTokens;
        this.rightTokens = rightTokens;
        this.leftName = leftName;
        this.rightName = rightName;
        this.finalTuples = finalTuples;
        this.otherTuples = otherTuples;
        this.annotations = annotations;
        this.debugInfo = debugInfo;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public double getScore() {
        return score;
    }

    @Override
    public MatchResult rescore(double score) {
        // Only the score changes; every list is shared with the original instance.
        return new SimpleMatchResult(type, score, spanMatches,
                leftTokens, rightTokens, leftName, rightName,
                finalTuples, otherTuples,
                annotations, debugInfo);
    }

    /**
     * Flipping swaps the left and right sides of every span match and swaps the token lists and
     * the left and right names.
     */
    @Override
    public MatchResult flip() {
        // Any result without span matches comes back unchanged, even one that holds names or
        // tokens.
        if (spanMatches == null) {
            return this; // for non-flippable, just return itself.
        }

        // A new list and new SpanMatch objects are built, so the original spans are left as they
        // were; each reason carries over.
        List<SpanMatch> flippedSpanMatches = new ArrayList<>();
        for (SpanMatch sm : spanMatches) {
            flippedSpanMatches.add(new SpanMatch(sm.getRightSpan(), sm.getLeftSpan(), sm.getReason()));
        }

        // Token lists and names are passed in swapped positions, and tuples and annotations are
        // flipped by their own helpers; type, score and debug text are kept.
        return new SimpleMatchResult(type, score, flippedSpanMatches,
                rightTokens, leftTokens, rightName, leftName,
                MatchResultTuple.flipList(finalTuples), MatchResultTuple.flipList(otherTuples),
                MatchResultAnnotation.flipList(annotations), debugInfo);
    }

    @Override
    public List<SpanMatch> getSpanMatches() {
        if (spanMatches == null) {
            return Collections.emptyList();
        }
        return spanMatches;
    }

    @Override
    public List<MatchResultToken> getLeftTokens() {
        if (leftTokens == null) {
            return Collections.emptyList();
        }
        return leftTokens;
    }

    @Override
    public List<MatchResultToken> getRightTokens() {
        if (rightTokens == null) {
            return Collections.emptyList();
        }
        return rightTokens;
    }

    @Override
    public String getLeftName() {
        return leftName;
    }

    @Override
    public String getRightName() {
        return rightName;
    }

    @Override
    public List<MatchResultTuple> getFinalTuples() {
        if (finalTuples == null) {
            return Collections.emptyList();
        }
        return finalTuples;
    }

    @Override
    public List<MatchResultTuple> getOtherTuples() {
        if (otherTuples == null) {
            return Collections.emptyList();
        }
        return otherTuples;
    }

    @Override
    public MatchResult updateDebugInfo(String newDebugInfo, MatchResultAnnotation newAnnotation) {
        // The new debug text is appended to the existing text, and the annotation is merged into
        // the current list; all other fields are shared with this instance.
        return new SimpleMatchResult(type, score, spanMatches,
                leftTokens, rightTokens, leftName, rightName,
                finalTuples, otherTuples,
                MatchResultAnnotation.addNew(annotations, newAnnotation), debugInfo + newDebugInfo);
    }

    @Override
    public String getDebugInfo() {
        return debugInfo;
    }

    @Override
    public List<MatchResultAnnotation> getAnnotations() {
        if (annotations == null) {
            return Collections.emptyList();
        }
        return annotations;
    }

    @Override
    public double getAvgMatchedTokenLMBinLeft() {
        return 0;
    }

    @Override
    public double getAvgMatchedTokenLMBinRight() {
        return 0;
    }
}
