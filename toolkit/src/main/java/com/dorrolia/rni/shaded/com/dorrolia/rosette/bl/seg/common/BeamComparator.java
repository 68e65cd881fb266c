package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.Hyp;

import java.util.Comparator;

/**
 * An ordinal score is used for ordinary comparison, but if an optional soft dictionary is set,
 * words that are both in the dictionary and match the hypothesis are given
 * precedence. A configurable parameter, epsilon, determines how close 2 scores must be for the dictionary to dominate.
 *
 */
public class BeamComparator implements Comparator<Hyp> {
    private Dictionary softDictionary;
    private float epsilon = 0.01f;

    @Override
    public int compare(Hyp o1, Hyp o2) {
        double score1 = o1.getScore();
        double score2 = o2.getScore();
        // Dictionary membership decides only between scores whose relative difference is below
        // epsilon. For 100 and 99.5 the difference is 0.5 / 100 = 0.005, so the dictionary
        // decides.
        if (softDictionary != null && tooCloseForComfort(score1, score2)) {
            boolean dict1 = softDictionary.lookupExact(o1.getData(), o1.getStartOffset(),
                    o1.getEndOffset() - o1.getStartOffset());
            boolean dict2 = softDictionary.lookupExact(o2.getData(), o2.getStartOffset(),
                    o2.getEndOffset() - o2.getStartOffset());
            if (dict1 && !dict2) {
                // The dictionary word is raised one point above the other, which makes it win
                // outright.
                score1 = score2 + 1.0;
            } else if (!dict1 && dict2) {
                score2 = score1 + 1.0;
            }
        }
        // Arguments are reversed so that higher scores sort first, and a PriorityQueue polls the
        // best hypothesis.
        return Double.compare(score2, score1);
    }

    private boolean tooCloseForComfort(double s1, double s2) {
        double e = Math.abs(s1 - s2);
        double max = Math.max(s1, s2);
        e /= max;
        return e < epsilon;
    }

    public Dictionary getSoftDictionary() {
        return softDictionary;
    }

    public void setSoftDictionary(Dictionary softDictionary) {
        this.softDictionary = softDictionary;
    }

    public float getEpsilon() {
        return epsilon;
    }

    public void setEpsilon(float epsilon) {
        this.epsilon = epsilon;
    }
}
