/*
 * Rates how alike two Chinese strings are, one character at a time, and returns a 0–100 aggregate
 * divided by 100. Each string is split into single chars, and each char carries its reading
 * variants from ZhoEngSingleton. scoreHanziData scores each char pair using the phonetic and
 * lexemic dictionaries held by ZhoZhoSingleton. getSimilarity then aligns the two sequences in
 * order with a dynamic-programming table, and normalize divides the best alignment by length, with
 * an extra cut when the lengths differ.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.rnt.CmaReadingSyllable;
import com.dorrolia.rnt.ZhoEngSingleton;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;

import java.util.ArrayList;
import java.util.List;

public class ZhoZhoHanziTokenScorer implements TokenScorer {

    /**
     * No code reads the orthographic weight; scoreHanziData sets orthographic scores to 0.0
     * directly, so only the phonetic and lexemic parts count, each worth half of a 100-point pair
     * score.
     */
    static final double MP_ORTHOGRAPHIC_WEIGHT      = 0.0;
    static final double MP_PHONETIC_WEIGHT          = 0.5;
    static final double MP_LEXEMIC_WEIGHT           = 0.5;
    /**
     * These three weights sum to 1.0 and scale the tone, initials and finals nibbles in
     * getPhonoValue.
     */
    static final double MP_MANDARIN_TONE            = 0.2;
    static final double MP_MANDARIN_INITIALS        = 0.4;
    static final double MP_MANDARIN_FINALS          = 0.4;
    /**
     * Factor that shrinks a pair's component score when the diagonal cell before it had no match
     * of its own in that component but the best alignment there did.
     */
    static final double MP_CONSECUTIVE_CHAR_MATCH   = 0.5;
    /**
     * Read only by f, together with MP_LENGTH_DIFFERENCE_WEIGHT, to lower the score of strings of
     * different lengths.
     */
    static final double MP_LONGER_MATCH_WEIGHT      = 0.1;
    static final double MP_LENGTH_DIFFERENCE_WEIGHT = 0.2;

    /**
     * One char of the input together with every reading variant of it, flattened across syllables.
     */
    static class HanziData {
        final String hanzi;
        final List<String> readings;
        HanziData(String hanzi, List<String> readings) {
            this.hanzi = hanzi;
            this.readings = readings;
        }
    }

    /**
     * Fields are mutable because getSimilarity scales a pair's components in place and recomputes
     * aggregate after normalizing.
     */
    static class SimilarityResults {
        double aggregate;
        double phonetic;
        double orthographic;
        double lexemic;

        SimilarityResults(double aggregate, double phonetic, double orthographic, double lexemic) {
            this.aggregate = aggregate;
            this.phonetic = phonetic;
            this.orthographic = orthographic;
            this.lexemic = lexemic;
        }
    }

    @Override
    public ScoredTokenData score(Token source, Token target, boolean computeSuffixes, ScoredTokenData scoredTokenData)
            throws NameMatchingException {
        return scoreStrings(source.getOriginalData(), target.getOriginalData(), computeSuffixes, scoredTokenData);
    }

    @Override
    public ScoredTokenData scoreStrings(String source, String target, boolean computeSuffixes, ScoredTokenData scoredTokenData)
            throws NameMatchingException {
        List<HanziData> sourceData = getHanziData(source);
        List<HanziData> targetData = getHanziData(target);
        SimilarityResults similarity;
        try {
            similarity = getSimilarity(sourceData, targetData);
        } catch (Take5Exception e) {
            throw new NameMatchingException(e);
        }
        return new ScoredTokenData(similarity.aggregate / 100.0, SpanMatch.Reason.LANGUAGE_SPECIFIC_MATCH);
    }

    private double max3(double one, double two, double three) {
        return Math.max(one, Math.max(two, three));
    }

    private SimilarityResults getSimilarity(List<HanziData> sourceData, List<HanziData> targetData) throws Take5Exception {
        // An empty side scores 0; this also keeps normalize from dividing by a zero length.
        if (sourceData.isEmpty() || targetData.isEmpty()) {
            return new SimilarityResults(0.0, 0.0, 0.0, 0.0);
        }
        double cConsecMatch = MP_CONSECUTIVE_CHAR_MATCH;
        // table[i][j] holds the best running per-component totals for the first i source and j
        // target chars; row 0 and column 0 stay null and are read as zeros.
        SimilarityResults[][] table = new SimilarityResults[sourceData.size() + 1][targetData.size() + 1];
        // Maintains resultsIJ from previous iteration to determine if a match occurred to match consecutive characters
        SimilarityResults[][] resTable = new SimilarityResults[sourceData.size() + 1][targetData.size() + 1];
        for (int i = 1; i <= sourceData.size(); i++) {
            for (int j = 1; j <= targetData.size(); j++) {
                SimilarityResults resIJ = scoreHanziData(sourceData.get(i - 1), targetData.get(j - 1));
                SimilarityResults resI = table[i - 1][j];
                SimilarityResults resJ = table[i][j - 1];
                SimilarityResults resIJ2 = table[i - 1][j - 1];
                if (resI == null) {
                    resI = new SimilarityResults(0.0, 0.0, 0.0, 0.0);
                }
                if (resJ == null) {
                    resJ = new SimilarityResults(0.0, 0.0, 0.0, 0.0);
                }
                if (resIJ2 == null) {
                    resIJ2 = new SimilarityResults(0.0, 0.0, 0.0, 0.0);
                }
                // For source "AXB" against "AB" with X unrelated to A: at (3,2), the pair X/A
                // scored 0 but the best at (2,1) is 50, so B's 50 is halved to 25 and the cell
                // becomes 75.
                if (i > 1 && j > 1) {
                    SimilarityResults prevPairRes = resTable[i-1][j-1];
                    SimilarityResults prevBestRes = table[i-1][j-1];
                    if (prevPairRes.orthographic == 0 && prevBestRes.orthographic != 0) {
                        resIJ.orthographic = cConsecMatch * resIJ.orthographic;
                    }
                    if (prevPairRes.phonetic == 0 && prevBestRes.phonetic != 0) {
                        resIJ.phonetic = cConsecMatch * resIJ.phonetic;
                    }
                    if (prevPairRes.lexemic == 0 && prevBestRes.lexemic != 0) {
                        resIJ.lexemic = cConsecMatch * resIJ.lexemic;
                    }
                }
                // Each component separately takes the best of extending the diagonal with this
                // pair or skipping a char on either side, so matches count only in order.
                double resOrthographic = max3(resIJ2.orthographic + resIJ.orthographic, resI.orthographic, resJ.orthographic);
                double resPhonetic = max3(resIJ2.phonetic + resIJ.phonetic, resI.phonetic, resJ.phonetic);
                double resLexemic = max3(resIJ2.lexemic + resIJ.lexemic, resI.lexemic, resJ.lexemic);
                // The stored pair score is the one after halving, and it is what the next diagonal
                // step checks.
                resTable[i][j] = resIJ;
                table[i][j] = new SimilarityResults(0.0, resPhonetic, resOrthographic, resLexemic);
            }
        }
        // For "AB" vs "AB": 100 per component × 0.5 = 50 each, aggregate 100, score 1.0. For "AXB"
        // vs "AB": 75 × 0.4255 ≈ 31.9 each, aggregate ≈ 63.8.
        SimilarityResults ret = normalize(table[sourceData.size()][targetData.size()], sourceData.size(), targetData.size());
        // Table cells carry aggregate 0.0, so the total is rebuilt from the normalized parts.
        ret.aggregate = ret.lexemic + ret.orthographic + ret.phonetic;
        return ret;
    }

    private SimilarityResults normalize(SimilarityResults rawScores, int len1, int len2) {
        double smLen = Math.min(len1, len2);
        double avgFactor;
        // Equal lengths simply average over the length; unequal lengths use f, which gives a
        // factor below 1/shorter length.
        if (len1 != len2) {
            avgFactor = f(len1, len2);
            avgFactor /=  smLen;
        } else {
            avgFactor = 1.0 / smLen;
        }
        double aggregate = rawScores.aggregate * avgFactor;
        double orthographic = rawScores.orthographic * avgFactor;
        double phonetic = rawScores.phonetic * avgFactor;
        double lexemic = rawScores.lexemic * avgFactor;
        return new SimilarityResults(aggregate, phonetic, orthographic, lexemic);
    }

    private double f(int len1, int len2) {
        double ds;
        double dl;
        // ret = ds / ((0.1 + 0.2·dl)/ds + ds); for lengths 3 and 2 that is 2 / (0.35 + 2) ≈ 0.851,
        // then normalize divides by 2, giving ≈ 0.4255.
        if (len1 > len2) {
            ds = len2;
            dl = len1;
        } else {
            dl = len2;
            ds = len1;
        }
        double ret = MP_LONGER_MATCH_WEIGHT;
        ret += MP_LENGTH_DIFFERENCE_WEIGHT * dl;
        ret /= ds;
        ret += ds;
        if (ret > 1.0E-10) {
            ret = ds / ret;
        } else {
            ret = 0.0;
        }
        return ret;
    }

    private SimilarityResults scoreHanziData(HanziData c1, HanziData c2) throws Take5Exception {
        // Identical chars get the full 50 phonetic plus 50 lexemic without any dictionary lookups.
        if (c1.hanzi.equals(c2.hanzi)) {
            // 100; = 0 + 50 + 50
            double aggregate = 100.0;
            double phonetic = MP_PHONETIC_WEIGHT * 100.0;
            double orthographic = 0.0;
            double lexemic = MP_LEXEMIC_WEIGHT * 100.0;
            return new SimilarityResults(aggregate, phonetic, orthographic, lexemic);
        }
        // Phonetic match
        int phonoFeatures = 0;
        // Keeps the highest packed feature value over every pairing of the two chars' readings;
        // with no readings on either side it stays 0.
        for (String c1Reading : c1.readings) {
            for (String c2Reading : c2.readings) {
                phonoFeatures = Math.max(getPhonoFeatures(c1Reading, c2Reading), phonoFeatures);
            }
        }
        double orthographic = 0.0;
        double phonetic = getPhonoValue(phonoFeatures) * MP_PHONETIC_WEIGHT;

        // Lexemic match
        double lexemic = getLexemicValue(c1.hanzi, c2.hanzi) * 100.0 * MP_LEXEMIC_WEIGHT;
        double aggregate = orthographic + phonetic + lexemic;
        return new SimilarityResults(aggregate, phonetic, orthographic, lexemic);
    }

    private int getPhonoFeatures(String first, String second) throws Take5Exception {
        // Joining the two strings in sorted order makes the key the same whichever string comes
        // first, so the score is symmetric; a key not in the dictionary scores 0.
        String concat = first.compareTo(second) > 0 ? second + first : first + second;
        Take5Match match = ZhoZhoSingleton.getInstance().getPhonoDict().matchExact(concat);
        if (match != null) {
            return match.getIntValue();
        }
        return 0;
    }

    private double getLexemicValue(String c1, String c2) throws Take5Exception {
        String concat = c1.compareTo(c2) > 0 ? c2 + c1 : c1 + c2;
        Take5Match match = ZhoZhoSingleton.getInstance().getLexemicDict().matchExact(concat);
        if (match != null) {
            return match.getDoubleValue();
        }
        return 0.0;
    }

    /**
     * Bits 0–3 scale by tone, bits 4–7 by initials and bits 8–11 by finals, each times 10. For
     * 0x0A0: 10 × 10 × 0.4 = 40, which scoreHanziData halves to 20.
     */
    private double getPhonoValue(int phonoFeature) {
        if (phonoFeature == 0) {
            return 0.0;
        }
        return (phonoFeature & 0xf) * 10 * MP_MANDARIN_TONE +
                ((phonoFeature >> 4) & 0xf) * 10 * MP_MANDARIN_INITIALS +
                ((phonoFeature >> 8) & 0xf) * 10 * MP_MANDARIN_FINALS;
    }

    private List<String> getReadings(String hanzi) throws NameMatchingException {
        List<String> ret = new ArrayList<String>();
        List<CmaReadingSyllable> cmaReadings;
        try {
            cmaReadings = ZhoEngSingleton.getInstance().getCMAReading(hanzi, true, false, 0, false);
        } catch (RosetteException e) {
            throw new NameMatchingException(e);
        }
        // The variations of every returned syllable go into one list, so scoreHanziData compares
        // all of them.
        for (CmaReadingSyllable cmaReading : cmaReadings) {
            ret.addAll(cmaReading.getVariations());
        }
        return ret;
    }

    private List<HanziData> getHanziData(String data) throws NameMatchingException {
        List<HanziData> ret = new ArrayList<HanziData>();
        for (int i = 0; i < data.length(); i++) {
            String hanzi = String.valueOf(data.charAt(i));
            ret.add(new HanziData(hanzi, getReadings(hanzi)));
        }
        return ret;
    }
}
