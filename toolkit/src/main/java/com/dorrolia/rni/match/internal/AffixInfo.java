package com.dorrolia.rni.match.internal;

/**
 * Data for approximation of optimal scores with prefixes or suffixes optionally skipped.
 * Warning: For efficiency we do potentially unsafe sharing of this data, particularly
 * where flipping {@code I} and {@code J} arguments - not expected to become a problem
 * in practice (we can do something with immutability when it does).
 * <p>
 * "Probability" arrays contain exp(-dist) for an approximate distance measure.
 */
public final class AffixInfo {
    /**
     * How much do two partially approximate segments need to overlap to
     * make an optimal assignment plausible.
     * Takes into account that the approximation is a lower bound, such that
     * e.g. "frazier" approximating to "frazer" even with {@code J} at a
     * different start or end point.
     */
    private static final int SEGMENT_OVERLAP_TOLERANCE = 1;

    /**
     * A null array marks "no probability info", so all checks against it are null checks.
     */
    private static final double[] NO_PROB_INFO = null;

    private double[] prefixProbsI = NO_PROB_INFO;
    private double[] prefixProbsJ = NO_PROB_INFO;
    private double[] suffixProbsI = NO_PROB_INFO;
    private double[] suffixProbsJ = NO_PROB_INFO;

    /**
     * Quick indication of whether to ignore anything at the start (eg arrivée vs arrival) irrespective
     * of whether probs say it is possible
     */
    boolean plausibleStart;
    /**
     * Quick indication of whether to ignore anything at the FINISH (eg salle à manger vs dining room) irrespective
     * of whether probs say it is possible
     */
    boolean plausibleFinish;

    private AffixInfo(double[] prefixProbsI, double[] prefixProbsJ,
            double[] suffixProbsI, double[] suffixProbsJ) {
        this.prefixProbsI = prefixProbsI;
        this.prefixProbsJ = prefixProbsJ;
        this.suffixProbsI = suffixProbsI;
        this.suffixProbsJ = suffixProbsJ;
    }

    private AffixInfo(boolean plausibleStart, boolean plausibleFinish) {
        this.plausibleStart = plausibleStart;
        this.plausibleFinish = plausibleFinish;
    }

    private AffixInfo(double[] prefixProbsI, double[] prefixProbsJ,
            double[] suffixProbsI, double[] suffixProbsJ,
            boolean plausibleStart, boolean plausibleFinish) {
        this.prefixProbsI = prefixProbsI;
        this.prefixProbsJ = prefixProbsJ;
        this.suffixProbsI = suffixProbsI;
        this.suffixProbsJ = suffixProbsJ;
        this.plausibleStart = plausibleStart;
        this.plausibleFinish = plausibleFinish;
    }

    /**
     * Create AffixInfo object.
     * Tolerates arrays that are absent, or not of appropriate length
     */
    public static AffixInfo create(String source, String target,
            double[] prefixProbsI, double[] prefixProbsJ,
            double[] suffixProbsI, double[] suffixProbsJ) {
        int count = 0;
        if (prefixProbsI == NO_PROB_INFO || prefixProbsI.length < 3 || prefixProbsI.length != target.length() + 1) {
            prefixProbsI = NO_PROB_INFO;
            ++count;
        }
        if (prefixProbsJ == NO_PROB_INFO || prefixProbsJ.length < 3 || prefixProbsJ.length != source.length() + 1) {
            prefixProbsJ = NO_PROB_INFO;
            ++count;
        }
        if (suffixProbsI == NO_PROB_INFO || suffixProbsI.length < 3 || suffixProbsI.length != target.length() + 1) {
            suffixProbsI = NO_PROB_INFO;
            ++count;
        }
        if (suffixProbsJ == NO_PROB_INFO || suffixProbsJ.length < 3 || suffixProbsJ.length != source.length() + 1) {
            suffixProbsJ = NO_PROB_INFO;
            ++count;
        }

        // Returns null when all four arrays are rejected, so callers treat null as "nothing
        // known".
        if (count == 4) {
            return null;    // no good
        }

        return new AffixInfo(prefixProbsI, prefixProbsJ, suffixProbsI, suffixProbsJ);
    }

    /**
     * Create AffixInfo object with just start/finish info
     */
    public static AffixInfo create(boolean plausibleStart, boolean plausibleFinish) {
        // Returns null when neither flag is set, which matches the convention that null means no
        // affix information.
        if (!plausibleStart && !plausibleFinish) {
            return null;
        }
        return new AffixInfo(plausibleStart, plausibleFinish);
    }

    /**
     * Create flipped version of an AffixInfo object
     */
    static AffixInfo flip(AffixInfo x) {
        if (x == null) {
            return null;
        }
        return new AffixInfo(x.prefixProbsJ, x.prefixProbsI, x.suffixProbsJ, x.suffixProbsI, x.plausibleStart, x.plausibleFinish);
    }

    /**
     * Create AffixInfo object that disables calcSuffixes optimisation
     */
    static AffixInfo noCalcSuffix(AffixInfo x) {
        if (x == null) {
            return null;
        }
        // Drops the suffix arrays, which turns off the suffix concatenation checks in worthTrying
        // and the suffix combine.
        return new AffixInfo(x.prefixProbsI, x.prefixProbsJ, null, null, x.plausibleStart, x.plausibleFinish);
    }

    /**
     * Query whether to generate and check PREFIX moves for I (target)
     */
    static boolean iPrefixPossible(AffixInfo x) {
        return x != null && x.prefixProbsI != NO_PROB_INFO;
    }

    /**
     * Query whether to generate and check PREFIX moves for J (source)
     */
    static boolean jPrefixPossible(AffixInfo x) {
        return x != null && x.prefixProbsJ != NO_PROB_INFO;
    }

    /**
     * Query whether we should bother trying anything, knocking out if there is no
     * way we consider making a match using prefixes or suffixes.
     */
    static boolean worthTrying(AffixInfo x) {
        if (x == null) {
            return false;
        }
        // Only start-side information counts here; a plausible finish or suffix data alone is not
        // enough.
        return (x.plausibleStart ||
                x.prefixProbsI != NO_PROB_INFO ||
                x.prefixProbsJ != NO_PROB_INFO);
    }

    /**
     * Query whether we should bother trying "SKIP" moves (combined approximations)
     * for tokens {@code I} and {@code J}
     *
     * @param threshold        anything over this probability is considered worth trying.
     */
    static boolean worthTrying(AffixInfo x, AffixInfo y, int i0, int j0, int i1, int j1, double threshold) {
        // Generic checks for both partial approximate and skip calcSuffixes matches
        if (x == null || y == null) {
            return false;
        }
        // Identical endpoints mean both tokens would be skipped entirely, so there is nothing to
        // match.
        if (i1 == i0 && j1 == j0) {     // i.e. skipping everything
            return false;
        }

        // These are all the cases where we can conclude VERY rapidly
        if (x.plausibleStart && y.plausibleFinish) {
            return true;
        }
        if (x.plausibleStart && (y.suffixProbsI != NO_PROB_INFO || y.suffixProbsJ != NO_PROB_INFO)) {
            return true;
        }
        if (y.plausibleFinish && (x.prefixProbsI != NO_PROB_INFO || x.prefixProbsJ != NO_PROB_INFO)) {
            return true;
        }

        // Fire out the data-driven calcSuffixes skips!
        if (i1 == i0 && j1 == j0 + 1) {
            return likelyConcatenation(threshold, x.prefixProbsJ, y.suffixProbsJ);
        }
        if (j1 == j0 && i1 == i0 + 1) {
            return likelyConcatenation(threshold, x.prefixProbsI, y.suffixProbsI);
        }

        // We have probabilities for i and j so we may as well go for it
        return true;
    }

    /**
     * Check for probability of string partitions such that source is likely the concatenation of
     * non-empty substrings aTarget, bTarget which approximate to the two non-empty substrings
     * aSource, bSource of the target.
     *
     * @param pa             Probabilities that aTarget approximates to aSource
     * @param pb             Probabilities that bTarget approximates to bSource
     * @param probsThreshold threshold to compare product with
     * @return True if Target is likely the concatenation of targets which each approximate to
     * one of the sources.
     * <p>
     * These probabilities should include an APPROXIMATE suppression for the first char.
     */
    static boolean likelyConcatenation(double probsThreshold, double[] pa, double[] pb) {
        if (pa == NO_PROB_INFO || pb == NO_PROB_INFO) {
            return false;
        }
        assert pa.length == pb.length;
        // Cut points run from 1 to length - 2, so the cuts exclude the two end slots. For example,
        // length 5 gives cuts 1..3.
        int max = pa.length - 2;
        // We number the approximate (Source) partition using a single index ai such that
        // ai = -1 indicates the whole thing is Target
        // ai = 0 means that one approximate is empty and so is Target
        // ai = 1 means corresponds to empty Source and whole Target => fails
        for (int ai = 1; ai <= max; ai++) {
            //  Filter out partitions that are impossible, and beyond where
            // it is worth trying
            int last = Math.min(max, ai + SEGMENT_OVERLAP_TOLERANCE);
            // bi = 0 corresponds to whole Target being approximately Source
            // bi = 1 corresponds to an empty bit of Source and the whole of Target
            for (int bi = Math.max(1, ai - SEGMENT_OVERLAP_TOLERANCE); bi <= last; bi++) {
                // The probabilities are exp(-dist), so the product corresponds to adding the two
                // distances.
                double p = pa[ai] * pb[bi];
                if (p > probsThreshold) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Combine two AffixInfo objects gracefully,
     * Gives the object which knows more (target/source or approx/exact),
     * with probabilities better than either.
     */
    static AffixInfo combine(AffixInfo x, AffixInfo y) {
        // Null counts as "no info", so combining with null returns the other object itself, not a
        // copy.
        if (x == null) {
            return y;
        }
        if (y == null) {
            return x;
        }
        // Always builds a new object; arrays passed through unchanged are still shared with the
        // inputs.
        return new AffixInfo(
                combineAffixProbs(x.prefixProbsI, y.prefixProbsI),
                combineAffixProbs(x.prefixProbsJ, y.prefixProbsJ),
                combineAffixProbs(x.suffixProbsI, y.suffixProbsI),
                combineAffixProbs(x.suffixProbsJ, y.suffixProbsJ),
                x.plausibleStart || y.plausibleStart, x.plausibleFinish || y.plausibleFinish);
    }

    static double[] combineAffixProbs(double[] p1, double[] p2) {
        if (p1 == NO_PROB_INFO) {
            return p2;
        }
        if (p2 == NO_PROB_INFO) {
            return p1;
        }
        int len = p1.length;
        assert len == p2.length;

        double[] rv = new double[len];
        for (int i = 0; i < len; ++i) {
            // Takes the element-wise maximum, the more optimistic probability. Inputs must have
            // equal length, which is checked only by the assert.
            rv[i] = Math.max(p1[i], p2[i]);
        }
        return rv;
    }

    private static String probsAbbrev(String rv, String name, double[] p) {
        if (p == NO_PROB_INFO) {
            return rv;
        }
        int len = p.length;
        if (len < 3) {
            return rv;
        }
        // Reports only the best interior cut, skipping the first and last entries.
        int imax = 1;
        double pmax = p[1];
        // Ignore first and last as not interesting
        for (int i = 2; i < len - 1; i++) {
            if (p[i] > pmax) {
                imax = i;
                pmax = p[i];
            }
        }
        return String.format("%s %s[%d]=%.4f", rv, name, imax, pmax);
    }

    @Override
    public String toString() {
        String rv = "";
        rv = probsAbbrev(rv, "pi", this.prefixProbsI);
        rv = probsAbbrev(rv, "pj", this.prefixProbsJ);
        rv = probsAbbrev(rv, "si", this.suffixProbsI);
        rv = probsAbbrev(rv, "sj", this.suffixProbsJ);
        if (plausibleStart || plausibleFinish) {
            rv += " +";
            if (plausibleStart) {
                rv += "S";
            }
            if (plausibleFinish) {
                rv += "F";
            }
        }

        return rv.trim();
    }

    public double[] getPrefixProbsI() {
        return this.prefixProbsI;
    }

    public void setPrefixProbsI(double[] prefixProbsI) {
        this.prefixProbsI = prefixProbsI;
    }

    public double[] getPrefixProbsJ() {
        return this.prefixProbsJ;
    }

    public void setPrefixProbsJ(double[] prefixProbsJ) {
        this.prefixProbsJ = prefixProbsJ;
    }

    public double[] getSuffixProbsI() {
        return this.suffixProbsI;
    }

    public void setSuffixProbsI(double[] suffixProbsI) {
        this.suffixProbsI = suffixProbsI;
    }

    public double[] getSuffixProbsJ() {
        return this.suffixProbsJ;
    }

    public void setSuffixProbsJ(double[] suffixProbsJ) {
        this.suffixProbsJ = suffixProbsJ;
    }
}
