/*
 * Holds a match result built from values the caller has already computed, and hands them back
 * through the MatchResult getters. Each constructor fills the fields it does not take with null,
 * and debug text with an empty string unless one is given. rescore, flip (when span matches exist)
 * and updateDebugInfo never change this object's fields; they build a new result through the
 * twelve-argument constructor. That constructor rescores the explain info whenever it is non-empty
 * and its final score differs from the score. Copies share list and explain info references with
 * the result they came from, so flip calls explainInfo.flip on an object that earlier results may
 * also hold.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.rni.match.internal.explain.name.NameJsonExplainInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * General-purpose result built from ready-made lists. Any list field may be null, and its getter
 * then returns an empty list.
 */
public class SimpleMatchResult implements MatchResult {
    private final MatchResult.Type type;
    private final double score;
    private final List<SpanMatch> spanMatches;
    private final List<MatchResultToken> leftTokens;
    private final List<MatchResultToken> rightTokens;
    private final String leftName;
    private final String rightName;
    private final List<MatchResultTuple> finalTuples;
    private final List<MatchResultTuple> otherTuples;
    private final List<MatchResultAnnotation> annotations;
    private final String debugInfo;
    private final NameJsonExplainInfo explainInfo;

    /**
     * Type is OTHER, and tokens, tuples, spans, annotations and both names stay null. The list
     * getters then return empty lists, but getLeftName and getRightName return null.
     */
    public SimpleMatchResult(final double score) {
        this(score, new NameJsonExplainInfo());
    }

    /**
     * As in the other constructors, explain info is rescored only when it is non-empty and its
     * final score differs from score.
     */
    public SimpleMatchResult(final double score, final NameJsonExplainInfo explainInfo) {
        this.type = MatchResult.Type.OTHER;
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
        // The check is an exact double comparison. If the explain info reports 0.8 and score is
        // 0.8, the same instance is kept; if score is 0.75, the copy from rescore(0.75) is stored.
        // A null explainInfo here fails with a NullPointerException on isEmpty.
        if (!explainInfo.isEmpty() && explainInfo.getFinalScore() != score) {
            this.explainInfo = explainInfo.rescore(score);
        } else {
            this.explainInfo = explainInfo;
        }
    }

    /**
     * Delegates with a new NameJsonExplainInfo, so that object goes through the same rescoring
     * check as one passed in.
     */
    public SimpleMatchResult(final Type type, final double score, final String leftName, final String rightName) {
        this(type, score, leftName, rightName, new NameJsonExplainInfo());
    }

    public SimpleMatchResult(final Type type,
                             final double score,
                             final String leftName,
                             final String rightName,
                             final NameJsonExplainInfo explainInfo) {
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
        // Same rescoring rule as the score-only constructor; a null explainInfo also fails here on
        // isEmpty.
        if (!explainInfo.isEmpty() && explainInfo.getFinalScore() != score) {
            this.explainInfo = explainInfo.rescore(score);
        } else {
            this.explainInfo = explainInfo;
        }
    }

    /**
     * This constructor and the next two always start with an empty explain info and do not accept
     * one.
     */
    public SimpleMatchResult(final MatchResult.Type type, final double score, final List<SpanMatch> spanMatches, final String debugInfo) {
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
        // This is a new object, not one shared with another result. A later rescore passes it to
        // the full constructor, which rescores it only if it is non-empty.
        this.explainInfo = new NameJsonExplainInfo();
    }

    /**
     * Type is fixed to OTHER and names stay null, so only the token getters and getScore return
     * caller data.
     */
    public SimpleMatchResult(final double score,
                             final List<MatchResultToken> leftTokens,
                             final List<MatchResultToken> rightTokens) {
        this.type = MatchResult.Type.OTHER;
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
        this.explainInfo = new NameJsonExplainInfo();
    }

    public SimpleMatchResult(final Type type,
                             final double score,
                             final List<SpanMatch> spanMatches,
                             final List<MatchResultToken> leftTokens,
                             final List<MatchResultToken> rightTokens,
                             final String leftName, final String rightName,
                             final List<MatchResultTuple> finalTuples,
                             final List<MatchResultTuple> otherTuples,
                             final List<MatchResultAnnotation> annotations,
                             final String debugInfo) {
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
        // Differs from the next constructor only in taking no explain info; passing a new one to
        // that constructor would have the same effect.
        this.explainInfo = new NameJsonExplainInfo();
    }

    public SimpleMatchResult(final Type type,
                             final double score,
                             final List<SpanMatch> spanMatches,
                             final List<MatchResultToken> leftTokens,
                             final List<MatchResultToken> rightTokens,
                             final String leftName, final String rightName,
                             final List<MatchResultTuple> finalTuples,
                             final List<MatchResultTuple> otherTuples,
                             final List<MatchResultAnnotation> annotations,
                             final String debugInfo,
                             NameJsonExplainInfo explainInfo) {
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
        // This is the only constructor that accepts a null explainInfo.
        if (explainInfo != null && !explainInfo.isEmpty() && explainInfo.getFinalScore() != score) {
            // The parameter is reassigned, not the field, so the field receives the rescored copy.
            // A null value reaches the field unchanged and getExplainInfo then returns null.
            explainInfo = explainInfo.rescore(score);
        }
        this.explainInfo = explainInfo;
    }

    @Override
    public MatchResult.Type getType() {
        return type;
    }

    @Override
    public double getScore() {
        return score;
    }

    /**
     * The parameter score shadows the field, so the new value, not the stored one, is passed on,
     * while every other field carries over unchanged.
     */
    @Override
    public MatchResult rescore(final double score) {
        // Goes through the full constructor, which brings the explain info's final score in line
        // with the new score.
        return new SimpleMatchResult(type, score, spanMatches, leftTokens, rightTokens, leftName, rightName, finalTuples,
            otherTuples, annotations, debugInfo, explainInfo);
    }

    @Override
    public MatchResult flip() {
        // Without span matches, only the explain info is flipped, in place, and the same instance
        // is returned. Tokens, tuples and annotations are left as they are.
        if (spanMatches == null) {
            explainInfo.flip();
            return this;
        }
        // Each span match is rebuilt with its left and right spans swapped and its reason kept. A
        // match with left span A and right span B becomes left B and right A. List order is
        // preserved.
        final List<SpanMatch> flippedSpanMatches = new ArrayList<>();
        for (final SpanMatch sm : spanMatches) {
            flippedSpanMatches.add(new SpanMatch(sm.getRightSpan(), sm.getLeftSpan(), sm.getReason()));
        }
        // Swaps the token lists, names and span sides and flips the tuples, annotations and
        // explainInfo.
        if (explainInfo != null) {
            explainInfo.flip();
        }
        // The score is unchanged, so the full constructor keeps the just-flipped explain info as
        // it is unless its final score differs. Unlike ReorderingNameScorerResult, the sides are
        // swapped in the stored lists themselves.
        return new SimpleMatchResult(type, score, flippedSpanMatches, rightTokens, leftTokens,
            rightName, leftName, MatchResultTuple.flipList(finalTuples), MatchResultTuple.flipList(otherTuples),
            MatchResultAnnotation.flipList(annotations), debugInfo, explainInfo);
    }

    @Override
    public List<SpanMatch> getSpanMatches() {
        // Returns the stored list instance itself, so a caller that changes it changes this result
        // and every copy that shares the list.
        if (spanMatches == null) {
            return Collections.emptyList();
        } else {
            return spanMatches;
        }
    }

    @Override
    public List<MatchResultToken> getLeftTokens() {
        if (leftTokens == null) {
            return Collections.emptyList();
        } else {
            return leftTokens;
        }
    }

    @Override
    public List<MatchResultToken> getRightTokens() {
        if (rightTokens == null) {
            return Collections.emptyList();
        } else {
            return rightTokens;
        }
    }

    @Override
    public String getLeftName() {
        // Names are not defaulted the way lists are; they may be null from any constructor that
        // does not set them.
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
        } else {
            return finalTuples;
        }
    }

    @Override
    public List<MatchResultTuple> getOtherTuples() {
        if (otherTuples == null) {
            return Collections.emptyList();
        } else {
            return otherTuples;
        }
    }

    @Override
    public MatchResult updateDebugInfo(final String newDebugInfo, final MatchResultAnnotation newAnnotation) {
        // Returns a new result: the annotation goes through addNew and the debug text is appended.
        return new SimpleMatchResult(
            type,
            score,
            spanMatches,
            leftTokens,
            rightTokens,
            leftName,
            rightName,
            finalTuples,
            otherTuples,
            MatchResultAnnotation.addNew(annotations, newAnnotation),
            debugInfo + newDebugInfo,
            explainInfo
        );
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
        // Annotations are returned as stored, with no flip on read, because flip has already
        // flipped the stored list.
        if (annotations == null) {
            return Collections.emptyList();
        } else {
            return annotations;
        }
    }

    @Override
    public double getAvgMatchedTokenLMBinLeft() {
        // This result holds no per-token bin data, so both averages are 0.
        return 0;
    }

    @Override
    public double getAvgMatchedTokenLMBinRight() {
        return 0;
    }
}
