package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rni.match.SpanMatch;

/**
 * Scorer that identifies Han abbreviation, such as AT&T versus "America Telephone and Telegraph" or 
 * the equivalent in different languages.
 */
public class HaniAbbreviationScorer implements SubNameScorer {
    private final Params param;
    /**
    * Parameters.
    */
    public static class Params extends ParameterSet {
        /**
         * A threshold value of the ratio of the higher number of characters to the lower number of characters.
         */
        double haniAbbreviationThreshold;
        /**
         * A multiplication factor applied to the fraction of tokens contributing to the abbreviation.
         */
        double haniAbbreviationScore;
         
        /** Set up by setUp as needed. */
        @Override
        protected void setUp() {
            haniAbbreviationThreshold = this.getDouble("haniAbbreviationThreshold", 0., 100.);
            haniAbbreviationScore = this.getDouble("haniAbbreviationScore", 0., 1.);
        }
    }
    /**
     * Constructs a scorer using the default parameter profile.
     */
    public HaniAbbreviationScorer() {
        this(ParameterProfile.defaultProfile());
    }
    /** 
     * @param pf The parameter profile.
     */
    public HaniAbbreviationScorer(ParameterProfile pf) {
        param = pf.getParameterSet(Params.class);
    }

    /** {@inheritDoc} */
    @Override
    public <T extends Token> AffixInfo info(T[] source, T[] target, int sourceIndex, int targetIndex, boolean calcBeta, ScoredTokenData bestSoFar) {

        // Checks whether the first character of either span's original text occurs anywhere in the
        // other; an empty originalData throws here.
        boolean plausibleStart = source[sourceIndex].originalData.indexOf(target[targetIndex].originalData.charAt(0)) != -1
            || target[targetIndex].originalData.indexOf(source[sourceIndex].originalData.charAt(0)) != -1;
        boolean plausibleEnd = source[sourceIndex].originalData.indexOf(target[targetIndex].originalData.charAt(target[targetIndex].originalData.length() - 1)) != -1
            || target[targetIndex].originalData.indexOf(source[sourceIndex].originalData.charAt(source[sourceIndex].originalData.length() - 1)) != -1;
        return AffixInfo.create(plausibleStart, plausibleEnd);
    }
    
    @Override
    public <T extends Token> ScoredTokenData score(T[] source, T[] target, AffixInfo[][] affixData, int sourceStart, int targetStart, int sourceEnd, int targetEnd, ScoredTokenData bestSoFar) {
        String s = "";
        String t = "";
        // Spans are inclusive at both ends.
        for ( int i = sourceStart; i <= sourceEnd; i++ ) {
            s += source[i].originalData; 
        }
        for ( int j = targetStart; j <= targetEnd; j++ ) {
            t += target[j].originalData; 
        }
        
        Token[] original;
        String originalString;
        String abbrev;

        // Fractional ratio: lengths 5 and 2 give 2.5, so fractional thresholds are compared
        // exactly. An empty span gives a non-finite ratio.
        if ( (double) t.length() / s.length() >= param.haniAbbreviationThreshold ) {
            original = target;
            originalString = t;
            abbrev = s;
            
            //This logic just makes it work w/the logic below.
            sourceStart = targetStart;
            // The bounds are reused for the loop below so that they always index the longer,
            // original side.
            sourceEnd = targetEnd;
            
        } else if ( (double) s.length() / t.length() >= param.haniAbbreviationThreshold ) {
            original = source;
            originalString = s;
            abbrev = t;            
        } else {
            return ScoredTokenData.NONE;
        }

        //Degenerate case in which the abbreviation is entirely contained in the full name 
        //So don't do abbreviation matching for such cases
        if ( originalString.contains(abbrev))
            return ScoredTokenData.NONE;
        
        int numTokensInAbbrev = 0;
        int abbrevIdx = 0;
        for (int i = sourceStart; i <= sourceEnd; i++ ) {
            boolean tokenInAbbrev = false;
            for ( int j = 0 ; j < original[i].originalData.length(); j++) {
                // Characters of the abbreviation must appear in the same order across the original
                // tokens; each token counts once however many characters it supplies.
                if ( abbrev.charAt(abbrevIdx) == original[i].originalData.charAt(j)) {
                    abbrevIdx++;
                    tokenInAbbrev = true;
                    if ( abbrevIdx ==abbrev.length())
                        break;
                }
            }
            if ( tokenInAbbrev) {
                numTokensInAbbrev++;
            }
            if ( abbrevIdx ==abbrev.length())
                break;            
        }
        
        if ( abbrevIdx !=abbrev.length())
            return ScoredTokenData.NONE;
        
        // Score is the share of original tokens that supply a character, times the factor: 2 of 3
        // tokens with factor 0.9 gives 0.6.
        double score = ( (double)numTokensInAbbrev/(sourceEnd - sourceStart + 1) ) * param.haniAbbreviationScore ;
        
        return new ScoredTokenData(score, SpanMatch.Reason.HANI_ABBREVIATION);
    }

}
