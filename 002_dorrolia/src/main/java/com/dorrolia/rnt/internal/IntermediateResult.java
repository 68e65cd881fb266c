/*
 * Carries one candidate translation with its score, index lists and language-of-origin codes, and
 * can join two word-level candidates into one.
 */
package com.dorrolia.rnt.internal;

import com.dorrolia.util.LanguageCode;

import java.util.ArrayList;
import java.util.List;

public class IntermediateResult implements Comparable<IntermediateResult> {

    private final String translation;
    private final double score;
    private final List<Integer> unknownIndices;
    private final List<Integer> looIndices;
    private final List<LanguageCode> loos;

    public IntermediateResult(String translation, double score, List<Integer> unknownIndices, List<Integer> looIndices, List<LanguageCode> loos) {
        this.translation = translation;
        this.score = score;
        this.unknownIndices = unknownIndices;
        this.looIndices = looIndices;
        this.loos = loos;
    }

    public String getTranslation() {
        return translation;
    }

    public double getScore() {
        return score;
    }

    public List<Integer> getUnknownIndices() {
        return unknownIndices;
    }

    public List<Integer> getLooIndices() {
        return looIndices;
    }

    public List<LanguageCode> getLoos() {
        return loos;
    }

    @Override
    public int compareTo(IntermediateResult o) {
        if (this.score < o.score) {
            return 1;
        } else if (this.score > o.score) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Joins the two translations with one space and multiplies their scores, so 0.5 and 0.4 give
     * 0.2. Indices from the second are shifted by the first translation's length plus one for the
     * space: if the first is "ab", toAdd is 3 and index 4 becomes 7. The first result's lists are
     * copied into new lists, so neither input is modified.
     */
    public static IntermediateResult combine(IntermediateResult one, IntermediateResult two) {
        //Assumes we only have two intermediate results which we wish to combine i.e. at the word level
        //Otherwise, indices would need to be incremented by an accumulating length.
        int toAdd = one.translation.length() + 1;
        List<Integer> newUnknownIndices = new ArrayList<>(one.getUnknownIndices());
        for (Integer i: two.getUnknownIndices()) {
            newUnknownIndices.add(i + toAdd);
        }
        List<Integer> newLooIndices = new ArrayList<>(one.getLooIndices());
        for (Integer i: two.getLooIndices()) {
            newLooIndices.add(i + toAdd);
        }
        List<LanguageCode> newLoos = new ArrayList<>(one.getLoos());
        // Codes keep their order, with the first result's codes before the second's.
        newLoos.addAll(two.getLoos());
        return new IntermediateResult(one.getTranslation() + ' ' + two.getTranslation(), one.getScore() * two.getScore(), newUnknownIndices, newLooIndices, newLoos);
    }
}
