package com.dorrolia.rnt.internal;

import com.dorrolia.util.LanguageCode;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of transliteration. Used by NameTranslators. Wraps the translation, its score, unknown tokens, and LOO.
 * The unknown token and LOO information is carried through combinations.
 */
public class IntermediateResult implements Comparable<IntermediateResult> {

    private final String translation;
    private final double score;
    private final List<Integer> unknownIndices;
    private final List<Integer> looIndices;
    private final List<LanguageCode> loos;

    /**
     * Constructor.
     *
     * @param translation    the transliterated translation
     * @param score          the score
     * @param unknownIndices the character offsets of the translation that were dictionary match unknowns
     * @param looIndices     the character offsets of the translation that were not fully dictionary matched
     * @param loos           the derived languages of origin for results that are not fully dictionary matched
     */
    public IntermediateResult(String translation, double score, List<Integer> unknownIndices, List<Integer> looIndices,
                              List<LanguageCode> loos) {
        this.translation = translation;
        this.score = score;
        // The lists are stored as given, not copied. combine and combineNoSpaces copy them before
        // appending.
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

    /**
     * CompareTo for top-down results.
     * 
     * @param o
     *            IntermediateResult that this is compared to.
     */
    @Override
    public int compareTo(IntermediateResult o) {
        // Reversed on score, so sorting puts the highest score first. A NaN score compares equal
        // to any score.
        if (score < o.score) {
            return 1;
        } else if (score > o.score) {
            return -1;
        }
        return 0;
    }

    /**
     * Combines IntermediateResults. The translations are concatenated and separated with a space, the scores are
     * multiplied, and the offsets of the second result are shifted past the first translation and the space.
     */
    public static IntermediateResult combine(IntermediateResult one, IntermediateResult two) {
        // The +1 accounts for the joining space. "ab" with [0,2] combined with "cd" with [0,2]
        // gives "ab cd" with [0,2,3,5].
        int toAdd = one.translation.length() + 1;

        List<Integer> newUnknownIndices = new ArrayList<>(one.getUnknownIndices());
        for (Integer i : two.getUnknownIndices()) {
            newUnknownIndices.add(i + toAdd);
        }

        List<Integer> newLooIndices = new ArrayList<>(one.getLooIndices());
        for (Integer i : two.getLooIndices()) {
            newLooIndices.add(i + toAdd);
        }

        List<LanguageCode> newLoos = new ArrayList<>(one.getLoos());
        // Codes are appended in order, so when each input's loos lines up with its looIndices
        // pairs, the combined lists line up too.
        newLoos.addAll(two.getLoos());

        // Scores multiply, e.g. 0.5 and 0.4 give 0.2. A zero on either side gives zero.
        return new IntermediateResult(one.getTranslation() + " " + two.getTranslation(),
                one.getScore() * two.getScore(),
                newUnknownIndices, newLooIndices, newLoos);
    }

    /**
     * Combines IntermediateResults without extra spaces, since each result should already have spaces if they are
     * needed.
     */
    public static IntermediateResult combineNoSpaces(IntermediateResult one, IntermediateResult two) {
        // Offsets shift only by the first translation's length, so "ab" + "cd" places the second
        // span at [2,4].
        int toAdd = one.translation.length();

        List<Integer> newUnknownIndices = new ArrayList<>(one.getUnknownIndices());
        for (Integer i : two.getUnknownIndices()) {
            newUnknownIndices.add(i + toAdd);
        }

        List<Integer> newLooIndices = new ArrayList<>(one.getLooIndices());
        for (Integer i : two.getLooIndices()) {
            newLooIndices.add(i + toAdd);
        }

        List<LanguageCode> newLoos = new ArrayList<>(one.getLoos());
        newLoos.addAll(two.getLoos());

        return new IntermediateResult(one.getTranslation() + two.getTranslation(),
                one.getScore() * two.getScore(),
                newUnknownIndices, newLooIndices, newLoos);
    }
}
