/*
 * Chooses a space segmentation for a Chinese or Japanese name. Every way of splitting the name is
 * scored against every non-empty token subset of the Latin-script names it is compared with.
 * generateSegmentations builds the unsplit name plus each split and translates every candidate
 * through translateName. generateEngDeletions builds the Latin subsets, and findBestSegmentation
 * keeps the candidate with the highest MatchScorer score. Any exception in the constructor, in
 * translation or in scoring ends the JVM with exit code 10.
 */
package com.dorrolia.rni;

import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.index.NormalizationResults;
import com.dorrolia.rni.match.MatchScorer;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rni.match.internal.CommonNameTranslators;
import com.dorrolia.rnt.BasicTranslator;
import com.dorrolia.rnt.BasicTranslatorFactory;
import com.dorrolia.rnt.RNTEnvironment;
import com.dorrolia.rnt.TranslationResult;
import com.dorrolia.rnt.options.SegmentOption;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks the segmentation of a Chinese or Japanese name that scores best against
 * token subsets of the given Latin-script names.
 */

public class SegmentationOracle {
    /** Logger. */
    private static final Logger LOG = LoggerFactory.getLogger(SegmentationOracle.class);
    
    /**
     * Shared by all findBestSegmentation calls; each score compares one Latin subset with one
     * candidate segmentation.
     */
    private MatchScorer ms;
    private CommonNameTranslators ct;
    private RNTEnvironment rntEnvironment;
    /**
     * Chinese-to-Latin translator with HYPY output, limited to six results and set with
     * SegmentOption false.
     */
    private BasicTranslator zhEng;
    /**
     * Japanese-to-Latin translator with HEBON output, limited to three results and set with
     * SegmentOption false.
     */
    private BasicTranslator jpEng;
    
    protected SegmentationOracle() {
        try {
	        ms = new MatchScorer();
	        ct = new CommonNameTranslators();
	        rntEnvironment = new RNTEnvironment();
	        RNTEnvironment.setLicenseXML("<s>  ^A^@IWe   </s>");
    	
	        zhEng = BasicTranslatorFactory.create(new TextDomain(ISO15924.Hani, LanguageCode.CHINESE, TransliterationScheme.NATIVE),
	            new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.HYPY));
	        zhEng.setOption(new SegmentOption(false));
	        zhEng.setMaximumResults(6);
	        jpEng = BasicTranslatorFactory.create(new TextDomain(ISO15924.Jpan, LanguageCode.JAPANESE, TransliterationScheme.NATIVE),
	            new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.HEBON));
	        jpEng.setOption(new SegmentOption(false));
	        jpEng.setMaximumResults(3);
        } catch (final Exception e) {
            SegmentationOracle.LOG.error("Error initializing SegmentationOracle", e);
            System.exit(10);
        }
    }
    
    /**
     * Stores normalized data on n if it has none, translates n, and passes n, the results and the
     * normalized form to ct.processTranslatorResults. normalizationResults stays null when n
     * already had normalized data.
     */
    private void translateName(final Name n) {
        NormalizationResults normalizationResults = null;
        final String normalized;

        if (n.haveNormalizedData()) {
            normalized = n.getNormalizedData();
        } else {
            normalizationResults = NameStringNormalizer.normalizationResults(n);
            normalized = normalizationResults.getNormalizedData();
            n.setNormalizedData(normalized);
        }

        List<TranslationResult> translatorResults = null;
        try {
            // Any language other than CHINESE takes the Japanese translator path.
            if (n.getLanguage() == LanguageCode.CHINESE) {
                translatorResults = zhEng.translate(n);
            } else {
                translatorResults = jpEng.translate(n);
                
                // For Japanese names, we're interested in translations as other languages.
                //   zho
                Name tempName = new Name(n);
                tempName.setLanguageOfOrigin(LanguageCode.CHINESE);
                // Each add(0, ...) puts a first result at the front. When all three are added, the
                // list runs jpn, kor, zho, then jpEng's own results.
                translatorResults.add(0, jpEng.translate(tempName).get(0));
                //   kor
                tempName.setLanguageOfOrigin(LanguageCode.KOREAN);
                translatorResults.add(0, jpEng.translate(tempName).get(0));
                //   jpn (if not Kanji input)
                if ( n.getScript() != ISO15924.Hani) {
                    tempName.setLanguageOfOrigin(LanguageCode.JAPANESE);
                    translatorResults.add(0, jpEng.translate(tempName).get(0));
                }
            }
        } catch (Exception e) {
            SegmentationOracle.LOG.error("Error translating name", e);
            System.exit(10);
        }
        ct.processTranslatorResults(n, translatorResults, null, normalizationResults, normalized);
    }
    
    private List<Name> generateSegmentations(final Name n) {
        final List<Name> segmentations = new ArrayList<>();
        
        // Include the original, unsegmented name
        final Name original = new Name(n);
        translateName(original);
        segmentations.add(original);
        
        // A name of length L has L-1 gaps. Each i from 1 to 2^(L-1)-1 chooses gaps by its bits,
        // with bit j putting a space after character j. For "ABC", i=1 gives "A BC", i=2 "AB C"
        // and i=3 "A B C". Inserting from the highest j down keeps the lower positions valid.
        // Every candidate is translated, so the work doubles with each added character.
        for (int i = 1; i < StrictMath.pow(2, n.getData().length()-1); i++) {
            final StringBuffer st = new StringBuffer(n.getData());
            for (int j = n.getData().length()-2; j >= 0; j--) {
                if ((((int)StrictMath.pow(2,j)) & i) != 0) {
                    st.insert(j+1," ");
                }
            }
            final Name seg = new Name(n);
            seg.setData(st.toString());
            translateName(seg);
            segmentations.add(seg);
        }
        return segmentations;
    }
    
    // Rather than generating individual subsets of tokens, we instead generate Names for all possible subsets.
    private List<Name> generateEngDeletions(final Name n) {
        // Tokens are split on single spaces or hyphens.
        final String[] tokens = n.getData().split(" |-");
        final List<Name> tokenDeletions = new ArrayList<>();
        
        final double numSubsets = StrictMath.pow(2, tokens.length);
        // Each i from 1 to 2^n-1 picks tokens by its bits, in their original order. For "John
        // Smith", i=1 gives " John", i=2 " Smith" and i=3 " John Smith"; each subset string starts
        // with a space from the concatenation.
        for (int i = 1; i < numSubsets; i++) {
            String st = "";
            for (int j = 0; j < tokens.length; j++) {
                if ((((int)StrictMath.pow(2,j)) & i) != 0) {
                    st = st + " " + tokens[j];
                }
            }
            
            // Each subset keeps the source name's language, script and entity type.
            final Name subset = NameBuilder.data(st).language(n.getLanguage()).script(n.getScript()).entityType(n.getEntityType()).build();
            tokenDeletions.add(subset);
        }
        return tokenDeletions;
    }
    
    protected Name findBestSegmentation(final Name n, final List<Name> list) {
        // n is returned unchanged when list is null or holds no Latin-script name.
        if (list == null) {
            return n;
        }
        
        final List<Name> engDeletions = new ArrayList<>();
        for (final Name eng : list) {
            if (eng.getScript() == ISO15924.Latn) {
                engDeletions.addAll(generateEngDeletions(eng));
            }
        }
        
        if ( engDeletions.isEmpty()) {
            // No Latin-script names to compare against
            return n;
        }
        
        final List<Name> segmentations = generateSegmentations(n);
        // Only a strictly greater score replaces topScore. So n is returned if no pair scores
        // above 0, and on ties the earliest candidate wins, the unsplit original being first.
        double topScore = 0;
        Name bestName = n;
        
        try {
            for (final Name seg : segmentations) {
                for (final Name eng : engDeletions) {
                    final double currentScore = ms.score(eng, seg);
                    if (currentScore > topScore) {
                        topScore = currentScore;
                        bestName = seg;
                    }
                }
            }
        } catch (final Exception e) {
            SegmentationOracle.LOG.error("Error finding best segmentation", e);
            System.exit(10);
        }

        return bestName;
    }

    public boolean shouldTryToSegment(final Name n) {
        // True only for Chinese or Japanese names whose data holds neither U+00B7 nor U+30FB, the
        // middle dot characters.
        if ((n.getLanguage() == LanguageCode.CHINESE
            || n.getLanguage() == LanguageCode.JAPANESE)
            && n.getData().indexOf("\u00b7") == -1
            && n.getData().indexOf("\u30fb") == -1) {
            return true;
        }
        return false;
    }
}
