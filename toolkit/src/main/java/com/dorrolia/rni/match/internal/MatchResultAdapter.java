/*
 * Converts a MatchResult to and from MatchResultAdapterType, the JAXB-ready form. Most fields are
 * copied one for one. Span matches are the exception: marshal flattens each Span into plain start
 * and end integers, and unmarshal rebuilds Spans from them.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.Span;
import com.dorrolia.rni.match.SpanMatch;

import java.util.ArrayList;
import java.util.List;

public final class MatchResultAdapter {

    /**
     * Private so that the class is used only through its static methods.
     */
    private MatchResultAdapter() { }

    /**
     * Convert a MatchResult object into a XML-friendly form.
     * @param mr The object to marshal.
     * @return The intermediate form.
     */
    public static MatchResultAdapterType marshal(MatchResult mr) {
        MatchResultAdapterType mrat = new MatchResultAdapterType();
        mrat.setType(mr.getType());
        mrat.setScore(mr.getScore());
        mrat.setLeftTokens(mr.getLeftTokens());
        mrat.setRightTokens(mr.getRightTokens());
        mrat.setFinalTuples(mr.getFinalTuples());
        mrat.setLeftName(mr.getLeftName());
        mrat.setRightName(mr.getRightName());
        mrat.setOtherTuples(mr.getOtherTuples());
        mrat.setAnnotations(mr.getAnnotations());
        mrat.setDebugInfo(mr.getDebugInfo());

        List<SpanMatchAdapterType> smats = new ArrayList<>();
        for (SpanMatch sm : mr.getSpanMatches()) {
            SpanMatchAdapterType smat = new SpanMatchAdapterType();
            smat.setReason(sm.getReason());
            // A null span leaves that side's start and end unset on the adapter entry.
            if (sm.getLeftSpan() != null) {
                smat.setLeftStart(sm.getLeftSpan().getStart());
                smat.setLeftEnd(sm.getLeftSpan().getEnd());
            }
            if (sm.getRightSpan() != null) {
                smat.setRightStart(sm.getRightSpan().getStart());
                smat.setRightEnd(sm.getRightSpan().getEnd());
            }
            smats.add(smat);
        }
        // Lists other than the span matches are handed to the adapter by reference, not copied.
        mrat.setSpanMatches(smats);

        return mrat;
    }

    /**
     * Convert an intermediate form suitable for XML marshalling into the actual result object.
     * @param mrat The intermediate form.
     * @return The real object.
     */
    public static MatchResult unmarshal(MatchResultAdapterType mrat) {
        // Stays null when the adapter has no span-match list, so a missing list is not turned into
        // an empty one.
        List<SpanMatch> sms = null;
        List<SpanMatchAdapterType> smats = mrat.getSpanMatches();
        if (smats != null) {
            sms = new ArrayList<>();
            for (SpanMatchAdapterType smat : smats) {
                Span left = null;
                Span right = null;
                // A negative start is read as no span on that side, while a start of 0 or more
                // rebuilds Span(start, end); left 0..3 with a right start of -1 gives
                // SpanMatch(Span(0,3), null, reason).
                if (smat.getLeftStart() >= 0) {
                    left = new Span(smat.getLeftStart(), smat.getLeftEnd());
                }
                if (smat.getRightStart() >= 0) {
                    right = new Span(smat.getRightStart(), smat.getRightEnd());
                }
                sms.add(new SpanMatch(left, right, smat.getReason()));
            }
        }
        return  new SimpleMatchResult(
                mrat.getType(),
                mrat.getScore(),
                sms,
                mrat.getLeftTokens(),
                mrat.getRightTokens(),
                mrat.getLeftName(),
                mrat.getRightName(),
                mrat.getFinalTuples(),
                mrat.getOtherTuples(),
                mrat.getAnnotations(),
                mrat.getDebugInfo());
    }
}
